/*
 * Plain bean of three strings: a switch, a URL and an id. The switch is kept as text, so what
 * turns it on depends on how callers compare it.
 */
package com.melleria.config.entity;

public class CloudTranslateConfig {
    private String openSwitch;
    private String url;
    private String secretId;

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

    public String getSecretId() {
        return secretId;
    }

    public void setSecretId(String secretId) {
        this.secretId = secretId;
    }
}
