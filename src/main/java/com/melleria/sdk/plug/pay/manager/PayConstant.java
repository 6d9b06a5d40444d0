/*
 * Holds the shared constants of the payment flow. These include action codes,
 * delivery-notification states, in-app versus out-of-app purchase flags, and cache keys and file
 * names for pending orders. It also holds the delivery-notify endpoint path with its wait time and
 * retry count, and the labels for each pay step. The class has no logic of its own except one
 * field, which AesUtil fills when the class is first initialised.
 */
package com.melleria.sdk.plug.pay.manager;

import com.melleria.base.utils.AesUtil;

public class PayConstant {
    /**
     * Action codes are strings and are compared as text, not as numbers.
     */
    public static final String ACTION_DO_CHANNEL_PAY = "1";
    public static final String ACTION_DO_OUT_APP_PAY = "2";
    public static final String ACTION_PAY_NOTIFY = "4";

    /**
     * 通知服务器发货状态：未完成
     */
    public static final String PAY_ACTION_NOTIFY_SERVER_NOT_DONE = "not_done";
    /**
     * 通知服务器发货状态：已完成
     */
    public static final String PAY_ACTION_NOTIFY_SERVER_DONE = "done";
    /**
     * 外购商品标记
     */
    public static final String PAY_GOOGLE_IS_OUT_APP = "1";
    /**
     * 内购商品标记
     */
    public static final String PAY_GOOGLE_IS_IN_APP = "0";
    /**
     * Computed once, during class initialisation, by AesUtil.G1(), so every reader sees the same
     * value. An exception thrown there would make loading the whole class fail.
     */
    public static final String G_1 = AesUtil.G1();
    /**
     * 缓存的处于等待发货的外购商品Json
     */
    public static final String OVERSEA_GOOGLE_OUTAPP_ORDER = "google_outapp_order_";
    /**
     * 缓存的google是否是外购商品的标记
     */
    public static final String OVERSEA_GOOGLE_OUTAPP_ORDER_FLAG = "isOutAppPay";
    /**
     * 发货通知API
     */
    public static final String GOOGLE_PAY_NOTIFY_API = "/pay/googleplayNotifyBack.do";
    /**
     * 通知发货的等待时间(毫秒)
     */
    public static final int GOOGLE_PAY_WAIT_TIME = 90000;
    /**
     * 重推的次数
     */
    public static final int GOOGLE_PAY_NOTIFY_REPUSH_TIMES = 3;

    /**处理流程：启动sdk的谷歌支付*/
    public static final String GOOGLE_PAY_PROCESS_LAUNCH = "1";

    /**谷歌内购订单缓存文件名*/
    public static final String GOOGLE_INAPP_LT_ORDER_FILE_NAME = "google_inapp_orders.txt";
    /**谷歌订单缓存父目录名*/
    public static final String ORDER_PARENT_PATH_NAME = "ltSeaOrder";

    /**接口-sdk支付*/
    public static final String ELEMENT_RECHARGE_GAME_LAUNCH_PAY = "GameLaunchSdkPay";
    /**接口-google支付*/
    public static final String ELEMENT_RECHARGE_LAUNCH_GOOGLE_PAY = "LaunchGooglePay";
    /**接口-google支付异常*/
    public static final String ELEMENT_RECHARGE_LAUNCH_GOOGLE_PAY_EXCEPTION = "LaunchGooglePayException";
    /**线程-消耗商品*/
    public static final String ELEMENT_RECHARGE_CONSUME_RESULT = "GoogleConsumeResult";
    /**线程-消耗商品*/
    public static final String ELEMENT_PURCHASES_CONSUME_COMPLEMENT_RESULT = "GoogleComplementConsumeResult";
    /**线程-消耗商品*/
    public static final String ELEMENT_PURCHASES_CONSUME_ALREADY_OWNED = "ConsumeResultItemAlreadyOwned";

    /**接口-商品信息*/
    public static final String ELEMENT_GET_PRODUCT_DETAILS = "GetProductDetails";
    /**结果-商品信息结果*/
    public static final String ELEMENT_GET_PRODUCT_DETAILS_RESULT = "GetProductDetailsResult";
    /**线程-通知服务器*/
    public static final String ELEMENT_PAY_NOTIFY_SERVER = "PayNotifyServer";
    /**
     * Result label paired with ELEMENT_PAY_NOTIFY_SERVER, in the same way as
     * GetProductDetailsResult pairs with GetProductDetails.
     */
    public static final String ELEMENT_PAY_NOTIFY_SERVER_RESULT = "PayNotifyServerResult";
    /**接口-支付失败*/
    public static final String ELEMENT_RECHARGE_PAY_FAIL = "PayFail";
    /**接口-支付返回结果*/
    public static final String ELEMENT_PURCHASES_UPDATED = "PurchasesUpdated";
    /**接口-onPurchasesUpdated处理异常*/
    public static final String ELEMENT_PURCHASES_UPDATED_EXCEPTION = "PurchasesUpdatedException";

}
