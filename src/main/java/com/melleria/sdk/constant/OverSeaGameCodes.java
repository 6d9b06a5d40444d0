/*
 * Defines the string status codes sent back to the game for SDK calls, logins, payments, channel
 * binding, plugin state and product fetches, plus the field names used in notification data.
 * Values repeat across groups: "1" means success in every group, and "-3" appears under login,
 * payment and binding. A code therefore only has meaning together with the callback it arrives in.
 */
package com.melleria.sdk.constant;

/**
 * @Description 游戏方回调状态
 */
public class OverSeaGameCodes {

    /*******************游戏状态回调码**********************/
    public static final String STATUS_COMMON_SUCCESS = "1";//通用成功_SDK接口/插件
    public static final String STATUS_COMMON_FAIL = "2";   //通用失败_SDK接口/插件

    /******登录相关回调 BEGIN*******/
    public static final String LOGIN_SUCCESS = "1";                         //登录成功
    /**
     * Login failures run from -1 to -5, apart from the "1" success value, so among these codes a
     * leading minus sign alone marks a failed login.
     */
    public static final String LOGIN_AUTH_FAIL = "-1";                      //登录授权失败
    public static final String LOGIN_AUTH_CANCEL = "-2";                    //登录授权取消
    public static final String LOGIN_DATA_PARSE_EXCEPTION = "-3";           //登录数据解析异常
    public static final String LOGIN_RETURN_NULL = "-4";                    //登录返回数据为空
    public static final String LOGIN_ERROR = "-5";                          //登录错误(CP自定义失败)

    public static final String LOGOUT_SUCCESS = "1";                        //退出登录成功
    /******登录相关回调 END*******/
    /***********支付相关回调 BEGIN*************/
    public static final String PAY_SUCCESS = "1";                           //支付成功
    /**
     * Payment failure is "2", the same as STATUS_COMMON_FAIL. The parse and order errors below are
     * negative, like the login ones.
     */
    public static final String PAY_FAIL = "2";                              //支付失败
    public static final String PAY_DATA_PARSE_ERROR = "-3";                 //数据解析错误
    public static final String PAY_ORDER_FAIL = "-4";                       //游戏请求自己服务器获取订单失败
    /***********支付相关回调 END*************/


    /********渠道绑定相关 BEGIN**********/
    public static final String BIND_FAIL = "-1";                            //失败
    /**
     * The binding group declares only failures, with no success constant. Its -1 to -5 values
     * overlap the login failure codes, so the two groups cannot be told apart by value.
     */
    public static final String BIND_ACCOUNT_BOUND = "-2";                   //账号已绑定
    public static final String BIND_CHECK_EXCEPTION = "-3";                 //游戏方检查状态异常
    public static final String BIND_CHECK_DATA_ERROR = "-4";                //游戏方检查状态，返回数据错误
    public static final String BIND_DATA_PARSE_ERROR = "-5";                //数据解析错误

    /********渠道绑定相关 END**********/

    /**********************通知类信息回调*****************************/

    /**
     * 插件状态：成功
     */
    public static final String PLUG_STATUS_SUCCESS = "1";

    /**
     * 插件状态：失败
     */
    public static final String PLUG_STATUS_FAIL = "2";

    /**
     * 插件状态：关闭
     */
    public static final String PLUG_STATUS_CLOSE = "30";

    /******
     * 拉取商品状态
     * 1 成功
     * 2 失败
     *******/
    public static final String PRODUCT_INFO_SUCCESS = "1";
    /**
     * Plugin close uses "30", outside the 1 and 2 pair shared by the plugin and product status
     * codes.
     */
    public static final String PRODUCT_INFO_FAIL = "2";

    /*********通知数据的字段名*******/
    public static final String NOTIFY_KEY_STATUS = "status";
    public static final String NOTIFY_KEY_MESSAGE = "message";
    public static final String NOTIFY_KEY_DATA = "data";

}
