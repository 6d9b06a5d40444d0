/*
 * Pairs a notification type, cType, with its payload text in data. Both are plain strings that are
 * null until assigned; the accessors keep the lowercase c as getcType and setcType.
 */
package com.melleria.sdk.bean;

/**
 * 全局通知：cType 为通知类型，data 为通知内容
 */
public class GlobalNotifyBean {

    private String cType;
    private String data;

    public String getcType() {
        return cType;
    }

    public void setcType(String cType) {
        this.cType = cType;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
