/*
 * Holds logging options as Strings: whether to print to the console, whether to use a simple
 * format, and a proxy address.
 */
package com.melleria.config.entity;

public class LogConfig {
    /**
     * 是否输出日志到console
     */
    private String showLogcat;

    /**
     * 是否采用简单的日志格式
     */
    private String simpleMode;

    /**
     * Stored as raw text like the two flags above, with no format check here.
     */
    private String proxyAddress;

    public String getShowLogcat() {
        return showLogcat;
    }

    public void setShowLogcat(String showLogcat) {
        this.showLogcat = showLogcat;
    }

    public String getSimpleMode() {
        return simpleMode;
    }

    public void setSimpleMode(String simpleMode) {
        this.simpleMode = simpleMode;
    }

    public String getProxyAddress() {
        return proxyAddress;
    }

    public void setProxyAddress(String proxyAddress) {
        this.proxyAddress = proxyAddress;
    }
}
