/*
 * Mutable holder for three URL strings (login, pay and language), with plain getters and setters.
 * No defaults are set, so each field stays null until it is assigned.
 */
package com.melleria.config.entity;

public class SdkDomainConfig {
    private String loginUrl;
    private String payUrl;
    private String languageUrl;

    public String getLoginUrl() {
        return loginUrl;
    }

    public void setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    public String getPayUrl() {
        return payUrl;
    }

    public void setPayUrl(String payUrl) {
        this.payUrl = payUrl;
    }

    public String getLanguageUrl() {
        return languageUrl;
    }

    public void setLanguageUrl(String languageUrl) {
        this.languageUrl = languageUrl;
    }
}
