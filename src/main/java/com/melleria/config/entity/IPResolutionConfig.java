/*
 * Plain bean of a switch, a URL and a key, all strings with getters and setters and no validation;
 * the switch is text, not a boolean.
 */
package com.melleria.config.entity;

public class IPResolutionConfig {
    private String openSwitch;
    private String url;
    private String key;

    public String getOpenSwitch() {
        return openSwitch;
    }

    public void setOpenSwitch(String openSwitch) {
        this.openSwitch = openSwitch;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
