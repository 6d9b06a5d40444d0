/*
 * Mutable event holder with plain getters and setters; no field is validated, so the receiver must
 * check actionType and any null fields itself.
 */
package com.melleria.sdk.plug.pay.data;

import android.os.Bundle;

/**
 * 充值流程内部通信的 MBus 事件
 * actionType："1" 拉起谷歌充值，"2" 外购商品发货，"4" 结果通知游戏
 */
public class PayCommunicateDataBean {
    private String actionType;
    private String status;
    private String message;
    /** 下单参数 JSON */
    private String params;
    /**
     * An Android Bundle for extra key-value data that does not fit the string fields.
     */
    private Bundle dataBundle;

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public Bundle getDataBundle() {
        return dataBundle;
    }

    public void setDataBundle(Bundle dataBundle) {
        this.dataBundle = dataBundle;
    }
}
