/*
 * Plain holder of device and install identifiers: MAC, serial number, Android id, OS version,
 * terminInfo, IP address, appsFlyerId and gaid. All are nullable strings with no validation or
 * derived values.
 */
package com.melleria.sdk.bean;

/**
 * 设备信息，DeviceAccessPlugin 首次采集后缓存在 SdkConfigManager
 */
public class DeviceInfoBean {

    /**
     * Every field starts as null and nothing here fills or checks it. A bean that is only partly
     * populated therefore carries nulls, and each consumer has to handle them field by field.
     */
    private String mac;
    private String serialNo;
    private String androidId;
    private String osVer;
    private String terminInfo;
    private String ip;
    private String appsFlyerId;
    private String gaid;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getAndroidId() {
        return androidId;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public String getOsVer() {
        return osVer;
    }

    public void setOsVer(String osVer) {
        this.osVer = osVer;
    }

    public String getTerminInfo() {
        return terminInfo;
    }

    public void setTerminInfo(String terminInfo) {
        this.terminInfo = terminInfo;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getAppsFlyerId() {
        return appsFlyerId;
    }

    public void setAppsFlyerId(String appsFlyerId) {
        this.appsFlyerId = appsFlyerId;
    }

    public String getGaid() {
        return gaid;
    }

    public void setGaid(String gaid) {
        this.gaid = gaid;
    }
}
