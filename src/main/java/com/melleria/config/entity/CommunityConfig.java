/*
 * Plain bean with a single switch stored as text, not as a boolean.
 */
package com.melleria.config.entity;

public class CommunityConfig {
    private String openSwitch;

    public String getOpenSwitch() {
        return openSwitch;
    }

    public void setOpenSwitch(String openSwitch) {
        this.openSwitch = openSwitch;
    }
}
