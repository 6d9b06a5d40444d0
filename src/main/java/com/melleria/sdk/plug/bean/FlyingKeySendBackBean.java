/*
 * Gson model of a server reply about sending events back: integer flags for callback and polling,
 * a polling interval and a list of events, each with a name, channel and value. Absent integers
 * stay 0 and an absent list stays null, so getList can return null.
 */
package com.melleria.sdk.plug.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FlyingKeySendBackBean {

    private int isCallback;
    private int isNeedPolling;
    private int pollingInterval;
    @SerializedName("list")
    private List<ListBean> list;

    public int getIsCallback() {
        return isCallback;
    }

    public void setIsCallback(int isCallback) {
        this.isCallback = isCallback;
    }

    public int getIsNeedPolling() {
        return isNeedPolling;
    }

    public void setIsNeedPolling(int isNeedPolling) {
        this.isNeedPolling = isNeedPolling;
    }

    public int getPollingInterval() {
        return pollingInterval;
    }

    public void setPollingInterval(int pollingInterval) {
        this.pollingInterval = pollingInterval;
    }

    public List<ListBean> getList() {
        return list;
    }

    public void setList(List<ListBean> list) {
        this.list = list;
    }

    public static class ListBean {

        private String eventName;
        private int channel;
        /**
         * Maps JSON key "value"; typed Object, so Gson yields a String, Double for any number
         * (even 3), Boolean, List or map, depending on the JSON.
         */
        @SerializedName("value")
        private Object eventValue;

        public String getEventName() {
            return eventName;
        }

        public void setEventName(String eventName) {
            this.eventName = eventName;
        }

        public int getChannel() {
            return channel;
        }

        public void setChannel(int channel) {
            this.channel = channel;
        }

        public Object getEventValue() {
            return eventValue;
        }

        public void setEventValue(Object eventValue) {
            this.eventValue = eventValue;
        }
    }
}
