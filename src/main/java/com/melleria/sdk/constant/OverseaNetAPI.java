/*
 * Lists the relative request paths the SDK calls for third-party login checks, store payment
 * notices, order creation, guest and auto login, channel binding, age checks and cancelling an
 * account deletion request. Each is a path only, starting with a slash, and must be joined to a
 * base address before use.
 */
package com.melleria.sdk.constant;

/**
 * @Description 网络请求接口
 */
public class OverseaNetAPI {


    /****接口请求相关 begin***/
    /**************FACEBOOK**************/
    public static final String FACEBOOK_LOGIN_VERIFY_API = "/login/phoneLoginVerify/facebook.do";

    /**************TWITTER**************/
    public static final String TWITTER_LOGIN_VERIFY_API = "/login/phoneLoginVerify/twitter.do";

    /**************GOOGLE**************/
    public static final String GOOGLE_LOGIN_VERIFY_API = "/login/phoneLoginVerify/googleplayVerifySession.do";
    /**************支付通知相关**************/
    public static final String SAMSUNG_PAY_NOTIFY_API = "/pay/samsungNotifyBack.do";
    /**
     * Notify paths differ by store, and one carries a version in its name, so each store keeps its
     * own constant.
     */
    public static final String ONESTORE_PAY_NOTIFY_API = "/pay/oneStoreClientNotifyV7.do";

    /**************订单相关 **************/
    public static final String COMMON_PAY_ORDER_API = "/sdk/pay/v2/create_order.do";

    /**************用户登录信息相关**************/
    public static final String MELLERIA_GUEST_LOGIN_API = "/login/guestLogin.do";//游客登录接口
    public static final String MELLERIA_AUTO_LOGIN_API = "/login/sdk/check_login.do";//自动登录接口
    public static final String MELLERIA_CHECK_CHANNEL_BIND_API = "/login/checkChannelBindStatus.do";//检查渠道绑定接口
    public static final String MELLERIA_BIND_THIRD_API = "/login/bindAccount.do";   //绑定第三方账号接口
    /**
     * Two age paths exist, the japan one and the general addBirth one. Which one is used is
     * decided by the caller, not here.
     */
    public static final String JAPAN_ADD_BIRTH_API = "/login/japan/add_birth.do";   //日本年龄认证接口
    public static final String MELLERIA_ADD_BIRTH_API = "/login/addBirth.do";//年龄认证

    /**************乐盒删除账号申请相关 **************/
    public static final String MELLERIA_CANCEL_DELETE_ACCOUNT_API = "/user_apply_destroy/sdk_cancel";

}
