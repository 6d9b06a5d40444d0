/*
 * Plain bean of four strings: two switches kept as text, an HTML URL and a language check value,
 * each with getter and setter. Nothing parses or validates them, so callers decide which values
 * turn a switch on.
 */
package com.melleria.config.entity;

public class PrivacyConfig {
    private String showLocalSwitch;
    private String htmlUrl;
    private String refuseSwitch;
    private String checkLanguage;

    public String getShowLocalSwitch() {
        return showLocalSwitch;
    }

    public void setShowLocalSwitch(String showLocalSwitch) {
        this.showLocalSwitch = showLocalSwitch;
    }

    public String getHtmlUrl() {
        return htmlUrl;
    }

    public void setHtmlUrl(String htmlUrl) {
        this.htmlUrl = htmlUrl;
    }

    public String getRefuseSwitch() {
        return refuseSwitch;
    }

    public void setRefuseSwitch(String refuseSwitch) {
        this.refuseSwitch = refuseSwitch;
    }

    public String getCheckLanguage() {
        return checkLanguage;
    }

    public void setCheckLanguage(String checkLanguage) {
        this.checkLanguage = checkLanguage;
    }
}
