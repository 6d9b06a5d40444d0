/*
 * Plain bean with one wait time kept as text, which callers must parse into a number.
 */
package com.melleria.config.entity;

public class GooglePlayPayConfig {
    private String payWaitTime;

    public String getPayWaitTime() {
        return payWaitTime;
    }

    public void setPayWaitTime(String payWaitTime) {
        this.payWaitTime = payWaitTime;
    }
}
