/*
 * Plain bean of a switch, an app id and a URL, all strings with getters and setters; nothing here
 * checks that the URL is well formed.
 */
package com.melleria.config.entity;

public class GameShuShuConfig {
    private String openSwitch;
    private String appId;
    private String url;

    public String getOpenSwitch() {
        return openSwitch;
    }

    public void setOpenSwitch(String openSwitch) {
        this.openSwitch = openSwitch;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
