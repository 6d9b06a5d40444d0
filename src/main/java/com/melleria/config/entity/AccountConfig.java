/*
 * Plain bean holding one URL string with getter and setter; nothing parses it.
 */
package com.melleria.config.entity;

public class AccountConfig {
    private String cancelDestroyUrl;

    public String getCancelDestroyUrl() {
        return cancelDestroyUrl;
    }

    public void setCancelDestroyUrl(String cancelDestroyUrl) {
        this.cancelDestroyUrl = cancelDestroyUrl;
    }
}
