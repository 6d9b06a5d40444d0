/*
 * Holds the result of one payment as plain string fields, filled and read through matching setters
 * and getters, and turns itself into JSON through objToStr. Every field, including the amount,
 * ratio and state codes, stays text, so callers compare or parse the values themselves. Setters
 * store whatever they receive, null included, with no checks, and a new instance starts with every
 * field null.
 */
package com.melleria.sdk.bean;

import com.melleria.base.utils.ObjectUtil;

public class PayBackBean {
    private String status;
    /*支付渠道*/
    private String payChannel;
    /*支付结果*/
    private String resultCode;
    /*结果描述*/
    private String resultMsg;
    /*是否发货1成功,2失败，以正式环境为准*/
    private String provideState;
    /**
     * The amount is kept as a string, so no rounding or unit change happens here: text such as
     * "6.99" comes back exactly as it was set.
     */
    private String money;
    /*用户数据*/
    private String extendInfo;
    /*乐区流水号*/
    private String leitingNo;
    /*游戏方订单号*/
    private String gameOrder;
    /**
     * payNo is stored apart from leitingNo and gameOrder, and nothing here links the three, so
     * each one must be set on its own.
     */
    private String payNo;
    /*支付渠道名称*/
    private String payChannelName;
    /*1元=n钻石*/
    private String ratio;
    /*渠道类型*/
    private String channelType;
    /*交易货币单位*/
    private String currency;
    /**
     * productId is the only product field, so one bean describes the payment for a single product.
     */
    private String productId;


    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPayChannel() {
        return payChannel;
    }

    public void setPayChannel(String payChannel) {
        this.payChannel = payChannel;
    }

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getProvideState() {
        return provideState;
    }

    public void setProvideState(String provideState) {
        this.provideState = provideState;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }

    public String getExtendInfo() {
        return extendInfo;
    }

    public void setExtendInfo(String extendInfo) {
        this.extendInfo = extendInfo;
    }

    public String getLeitingNo() {
        return leitingNo;
    }

    public void setLeitingNo(String leitingNo) {
        this.leitingNo = leitingNo;
    }

    public String getPayNo() {
        return payNo;
    }

    public void setPayNo(String payNo) {
        this.payNo = payNo;
    }


    public String getPayChannelName() {
        return payChannelName;
    }

    public void setPayChannelName(String payChannelName) {
        this.payChannelName = payChannelName;
    }

    public String getRatio() {
        return ratio;
    }

    public void setRatio(String ratio) {
        this.ratio = ratio;
    }

    public String getChannelType() {
        return channelType;
    }

    public void setChannelType(String channelType) {
        this.channelType = channelType;
    }

    public String getGameOrder() {
        return gameOrder;
    }

    public void setGameOrder(String gameOrder) {
        this.gameOrder = gameOrder;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    /**
     * Hands this bean to ObjectUtil.getObjectToJsonString. The output reflects the field values at
     * the moment of the call, so call it only after every setter has run.
     */
    public String objToStr() {
        return ObjectUtil.getObjectToJsonString(this);
    }

}
