/*
 * Plain bean holding a switch and an email address, both as unvalidated strings with getters and
 * setters.
 */
package com.melleria.config.entity;

public class CustomerServiceConfig {
    private String openSwitch;
    private String email;

    public String getOpenSwitch() {
        return openSwitch;
    }

    public void setOpenSwitch(String openSwitch) {
        this.openSwitch = openSwitch;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
