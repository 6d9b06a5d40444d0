/*
 * String constants for reading server responses: the status flag values "1" and "2", the response
 * words success and error, and five-digit error codes grouped as the comments mark them. The
 * groups are 700xx codes for request and payment errors, 1xxxx for login and account state, 2xxxx
 * for orders, user checks, token and game server, and 30001 for a system exception.
 */
package com.melleria.base.constant;

/**
 * Http状态码
 */
public class HttpStatusCodes {
    //代表TRUE
    public static final String STATUS_SUCCESS = "1";
    //代表false
    public static final String STATUS_FAIL = "2";
    //响应值
    public static final String SUCCESS = "success";
    /**
     * The codes below are strings, so they must be compared with equals against the string the
     * server returns, not as numbers.
     */
    public static final String ERROR = "error";
    // MTL错误码
    //参数缺失
    public final static String PARAM_LACK = "70001";
    //支付接口使用非法
    public final static String PAY_ILLEGAL = "70002";
    //验签失败
    public final static String SIGN_VERIFY_FAIL = "70003";
    // 渠道标识未配置
    public final static String CHANNEL_NOT_CONFIG = "70007";
    //记录已存在
    public final static String RECORD_ALREADY_EXISTS = "70013";
    // 支付单已被处理
    public final static String PAY_ORDER_PROCESSED = "70018";
    //来自中国大陆的请求被拦截
    public final static String MAINLAND_INTERCEPT = "70024";

    //登录相关错误码
    //账号不存在
    public final static String ACCOUNT_NOT_EXIST = "10001";
    // 登录账号被封
    public final static String LOGIN_ACCOUNT_BANNED = "10003";
    // 账号未激活
    public final static String ACCOUNT_NOT_ACTIVATED = "10012";
    // 账号注销中
    public final static String ACCOUNT_DELETING = "11000";
    // 渠道订单号不存在
    public final static String ORDER_NUM_INEXISTENCE = "20007";
    //查询或操作用户ID验证失败
    public final static String USERID_VERIFY_FAIL = "20008";

    //token验证失败
    public final static String TOKEN_VERIFY_FAIL = "20024";
    // 连接游戏服失败
    public final static String SERVER_CONNECT_GAME_FAIL = "20015";
    // 需要先选择出生日期
    public final static String ORDER_NEED_BIRTH_CHOOSE = "20037";
    // 充值达到限额
    public final static String ORDER_AMOUNT_LIMIT = "20038";
    //系统异常
    public final static String SERVER_SYSTEM_EXCEPTION = "30001";
}
