/*
 * Holds the entity-account settings read from the viConfig section: an on/off switch, a privacy
 * policy URL, the app key and secret for the registration endpoint, a timeout, and three values
 * used for appsflyer event lookup and single-event upload. Every value, the switch and the timeout
 * included, is a String with no parsing or validation here, and a field that was never set stays
 * null.
 */
package com.melleria.config.entity;

public class GzoneEntityConfig {
    /**
     * 实体账号开关
     */
    private String openSwitch;
    /**
     * 实体账号隐私协议
     */
    private String privacyUrl;

    // 注册接口app_key
    private String registAppKey;
    // 注册接口app_secret
    private String registAppSecret;
    // 超时时长
    private String registTimeout;

    //实体账号appsflyer 事件tableName
    private String registTableUrl;
    //实体账号appsflyer查询 url
    private String registQueryUrl;
    //实体账号appsflyer单个上报url
    private String registUploadUrl;

    public String getOpenSwitch() {
        return openSwitch;
    }

    public void setOpenSwitch(String openSwitch) {
        this.openSwitch = openSwitch;
    }

    public String getPrivacyUrl() {
        return privacyUrl;
    }

    public void setPrivacyUrl(String privacyUrl) {
        this.privacyUrl = privacyUrl;
    }

    public String getRegistAppKey() {
        return registAppKey;
    }

    public void setRegistAppKey(String registAppKey) {
        this.registAppKey = registAppKey;
    }

    public String getRegistAppSecret() {
        return registAppSecret;
    }

    public void setRegistAppSecret(String registAppSecret) {
        this.registAppSecret = registAppSecret;
    }

    /**
     * Returned as raw text; a caller turning it into a number must handle null and non-numeric
     * values itself.
     */
    public String getRegistTimeout() {
        return registTimeout;
    }

    public void setRegistTimeout(String registTimeout) {
        this.registTimeout = registTimeout;
    }

    public String getRegistTableUrl() {
        return registTableUrl;
    }

    public void setRegistTableUrl(String registTableUrl) {
        this.registTableUrl = registTableUrl;
    }

    public String getRegistQueryUrl() {
        return registQueryUrl;
    }

    public void setRegistQueryUrl(String registQueryUrl) {
        this.registQueryUrl = registQueryUrl;
    }

    public String getRegistUploadUrl() {
        return registUploadUrl;
    }

    public void setRegistUploadUrl(String registUploadUrl) {
        this.registUploadUrl = registUploadUrl;
    }
}
