/*
 * Plain holder for a payment report: event name, callback flag and price, all kept as strings, so
 * values pass through unparsed; each field stays null until set.
 */
package com.melleria.sdk.plug.bean;

public class FlyingPayReportBean {

    private String eventName;
    private String isCallback;
    private String price;

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getIsCallback() {
        return isCallback;
    }

    public void setIsCallback(String isCallback) {
        this.isCallback = isCallback;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
