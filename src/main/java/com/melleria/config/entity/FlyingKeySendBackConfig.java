/*
 * Holds three String settings for the flyingKeySendBack section: an on/off switch, a secret key
 * and a search URL, with plain getters and setters and no checks on null or format.
 */
package com.melleria.config.entity;

public class FlyingKeySendBackConfig {
    private String openSwitch;
    private String secretKey;
    private String searchUrl;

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

    public String getSearchUrl() {
        return searchUrl;
    }

    public void setSearchUrl(String searchUrl) {
        this.searchUrl = searchUrl;
    }
}
