/*
 * Plain bean of three strings: a switch, a key and a check URL, each with getter and setter. None
 * is validated, and the switch is text rather than a boolean.
 */
package com.melleria.config.entity;

public class FlyingPayPerfConfig {
    private String openSwitch;
    private String secretKey;
    private String checkUrl;

    public String getOpenSwitch() {
        return openSwitch;
    }

    public void setOpenSwitch(String openSwitch) {
        this.openSwitch = openSwitch;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getCheckUrl() {
        return checkUrl;
    }

    public void setCheckUrl(String checkUrl) {
        this.checkUrl = checkUrl;
    }
}
