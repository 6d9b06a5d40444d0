/*
 * Plain holder for one order's product, user and purchase data, with getters and setters only.
 */
package com.melleria.sdk.plug.pay.data;

/**
 * 本地缓存的订单信息（Gson 存为 ltSeaOrder 下的 <productId>.json）
 */
public class OrderBean {
    /**
     * consumeAllPurchases compares this with a purchase's productId to decide which purchase gets
     * this order.
     */
    private String productId;
    private String productType;
    private String leitingNo;
    private String userId;
    /** 谷歌订单原始数据 */
    private String googlePurchaseData;
    /** 谷歌订单签名 */
    private String googleDataSignature;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getLeitingNo() {
        return leitingNo;
    }

    public void setLeitingNo(String leitingNo) {
        this.leitingNo = leitingNo;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getGooglePurchaseData() {
        return googlePurchaseData;
    }

    public void setGooglePurchaseData(String googlePurchaseData) {
        this.googlePurchaseData = googlePurchaseData;
    }

    public String getGoogleDataSignature() {
        return googleDataSignature;
    }

    public void setGoogleDataSignature(String googleDataSignature) {
        this.googleDataSignature = googleDataSignature;
    }
}
