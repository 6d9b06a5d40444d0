/*
 * Holds one string switch, sdkSwitch, with plain accessors; it is null until set.
 */
package com.melleria.config.entity;

public class SilentLoginConfig {
    private String sdkSwitch;

    public String getSdkSwitch() {
        return sdkSwitch;
    }

    public void setSdkSwitch(String sdkSwitch) {
        this.sdkSwitch = sdkSwitch;
    }
}
