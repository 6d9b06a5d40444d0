/*
 * Collects the string constants the overseas SDK shares: region and intercept flags, auto-login
 * and guest flags, event names, report ids and keys, and the file names and keys for locally
 * cached data. Nested classes group values that belong together, such as report event type ids,
 * cache file names with their keys, and login type codes. Every value is a plain string matched by
 * equality. Changing the text of one therefore changes what is written or compared wherever it is
 * used.
 */
package com.melleria.sdk.constant;

/**
 * @Description 常量定义
 */
public class OverseaBaseConstant {

    /************地区定义常量***************/
    public static final String AREA_MAINLAND = "0";
    /**
     * Area codes skip "2": mainland is "0", overseas "1" and unknown "3", so the value must not be
     * used as a dense index.
     */
    public static final String AREA_OVERSEAS = "1";
    public static final String AREA_UNKNOWN = "3";
    public static final String AREA_CHECK_URL = "https://zh.wikipedia.org";
    /************账号注销相关上报***************/
    public static final String OVERSEA_REPORT_PERSONAL_CENTER_DELETE_ACCOUNT_BTN = "PersonalCenter_deleteAccount_btn";                                            //账号注销点击
    /**
     * Event names for the account deletion flow, one per page or button of the deletion tips
     * dialog, each ending in _page or _btn to match its kind.
     */
    public static final String OVERSEA_REPORT_DELETETIPS_SHOW_PAGE = "DeleteTips_show_page";                                                           //提示注销弹窗显示
    public static final String OVERSEA_REPORT_DELETETIPS_CANCEL_BTN = "DeleteTips_cancel_btn";                         //点击tips注销提示弹窗中【取消】按钮的次数
    public static final String OVERSEA_REPORT_DELETETIPS_CUSTOMER_SERVICE_BTN = "DeleteTips_customerService_btn"; //点击tips注销提示弹窗中【联系客服】按钮的次数
    public static final String OVERSEA_REPORT_DELETETIPS_SWITCH_ACCOUNT_BTN = "DeleteTips_switchAccount_btn";          //点击tips注销提示弹窗中【换号登录】按钮的次数

    /**
     * Ends in an underscore, unlike the file name below, which marks it as a key prefix rather
     * than a complete key.
     */
    public static final String OVERSEA_BIRTH_YEAR_CHOOSE = "birth_year_";
    public static final String OVERSEA_BIRTH_YEAR_CHOOSE_FILE = "oversea_birth_year_choose_file";
    //地区拦截检测 默认关闭
    public static final String MAINLAND_INTERCEPT_CLOSE = "0";
    //地区拦截检测 开启
    public static final String MAINLAND_INTERCEPT_OPEN = "1";
    //地区拦截无效，白名单
    public static final String MAINLAND_INTERCEPT_INVALID = "2";
    //SDK自动登陆关闭
    public static final String SILENT_LOGIN_CLOSE = "0";
    //SDK自动登陆开启
    public static final String SILENT_LOGIN_OPEN = "1";
    //SDK自动登陆需要CP设置开启。游戏未设置
    public static final String SILENT_LOGIN_GAME_NOT_SET = "2";
    /**
     * CS状态关闭
     */
    public static final String CS_PLUGIN_CLOSE = "CS_PLUGIN_CLOSE";
    /**
     * SDK登陆成功事件
     */
    public static final String EVENT_LOGIN_SUCCESS = "Login_Success";
    /**
     * 退出登录的事件
     */
    public static final String EVENT_LOGIN_OUT = "Login_Out";
    /**
     * 地区限制事件
     */
    public static final String EVENT_AREA_STINT = "Event_Area_Stint";

    /**
     * 账号退出
     */
    public static final String ACCOUNT_ACTION_SWITCH = "switch";
    /**
     * 账号绑定
     */
    public static final String ACCOUNT_ACTION_BIND = "bind";
    /**
     * 自动登录标识
     */
    public static final String LOGIN_AUTO_YES="1";
    /**
     * 非自动登录标识
     */
    public static final String LOGIN_AUTO_NO="0";

    /**
     * 账号是游客账号
     */
    public static final String ACCOUNT_IS_GUEST = "1";
    /**
     * 账号不是游客账号
     */
    public static final String ACCOUNT_NOT_GUEST = "0";

    /*
     * @description SEA事件上报固定参数定义
     */
    public static class ReportEventType {
        /**
         * Game event ids are small numbers, while the ad revenue ids count down from 9999 next to
         * the 10000 recharge callback id.
         */
        public static final String GAME_LOGIN_LOGOUT = "4";   //游戏登录事件上报
        public static final String GAME_PURCHASE = "5";       //游戏购买事件上报
        public static final String FLYING_PURCHASE = "10000";   //slien接口充值回调上报事件

        /**
         * Each ad revenue source has its own id, so a new source needs an unused value and must
         * not reuse 9999, 9998 or 9997.
         */
        public static final String AD_REVENUE_TROAS = "9999"; //广告上报事件 Adjust平台广告变现troas事件id
        public static final String AD_REVENUE_TAICHI = "9998"; //广告上报事件 Taichi-SEA广告变现事件id
        public static final String AD_REVENUE_ARO = "9997"; //广告上报事件 AppShark广告变现事件id
    }

    /*
     * @description 广告上报相关数据持久化缓存的文件名和key声明
     */
    public static class ReportEventDataCache {
        /**
         * The cached ad revenue data is found by this file name and key together. Renaming either
         * one leaves earlier cached entries unread.
         */
        public static final String AD_REVENUE_TAICHI_FILE = "taichi_troas_file"; //广告上报事件 Taichi广告变现事件本地缓存文件名
        public static final String AD_REVENUE_TAICHI_KEY = "TaichiTroasCache"; //广告上报事件 Taichi广告变现事件本地缓存key
    }

    /*
     * @description 用户数据本地缓存Shared文件名和key声明
     */
    public static class SeaUserInfoFileNameType {
        /**
         * Auto-login and guest user data live in separate files, each paired with its own key in
         * SeaUserInfoType below.
         */
        public static final String SEA_AUTO_USERINFO_FILE_NAME = "melleria_user_info"; //自动登陆用户数据缓存的Shared文件名
        public static final String SEA_LOCAL_USERINFO_FILE_NAME ="melleria_guest_user_info";//游客临时用户数据缓存的Shared文件名
    }

    /*
     * @description 用户数据本地缓存Shared文件保持的字段key声明
     */
    public static class SeaUserInfoType {
        public static final String SEA_AUTO_USERINFO_SAVE_KEY = "user_info"; //自动登陆用户数据缓存的key值
        public static final String SEA_LOCAL_USERINFO_SAVE_KEY = "guest_user_info"; //游客临时用户数据缓存的key值
    }

    public static final String OVERSEA_FIRST_POLICY_IS_DIALOG_EXIST = "oversea_first_policy_is_dialog_exist";  //首次进入是否存在政策展示弹窗
    public static final String OVERSEA_POLICY_EXIST_KEY = "policy_exist_type_"; //政策版本是否存在的loaclShare保持key前缀
    /**
     * The agree and withdraw failure caches use different keys, so pending agree and withdraw
     * reports are stored apart.
     */
    public static final String OVERSEA_POLICY_AGREE_REPORT_FAIL_KEY = "fail_report_data"; //政策版本本地缓存key
    public static final String OVERSEA_POLICY_WITHDRAW_REPORT_FAIL_KEY = "fail_report_withdraw_data"; //政策版本撤回本地缓存key
    //政策弹窗展示类型
    public static final String POLICY_DIALOG_TYPE_FIRST = "DIALOG_TYPE_FIRST";
    public static final String POLICY_DIALOG_TYPE_AFTER_LOGIN = "DIALOG_TYPE_AFTER_LOGIN";
    public static final String POLICY_DIALOG_TYPE_ACCOUNT_CENTER = "DIALOG_TYPE_ACCOUNT_CENTER";

    //帳號中心政策資訊標籤本地缓存
    public static final String OVERSEA_POLICY_TAGS_FILE = "oversea_policy_tags_file";

    /**
     * 政策版本上报本地缓存前缀
     */
    public static final String OVERSEA_POLICY_REPORT_RECORD_PREFIX = "policyReport_";

    //樹數report annal -- Key 定義
    public static final String SHUSHU_SDK_REPORT_KEY_INIT = "init_ltsdk";                           //SDK初始化
    /**
     * SDK report keys here all end in _ltsdk, while the count keys from SwitchAccount on use
     * CamelCase names without that suffix. Keep each pattern when adding keys to its group.
     */
    public static final String SHUSHU_SDK_REPORT_KEY_LOGIN = "login_ltsdk";                         //SDK登錄
    public static final String SHUSHU_SDK_REPORT_KEY_LOG = "log_ltsdk";                             //SDK日誌調用
    public static final String SHUSHU_SDK_REPORT_KEY_VIEW = "view_ltsdk";                           //SDK窗口調用（聯登之外）
    public static final String SHUSHU_SDK_REPORT_KEY_CLICK = "click_ltsdk";                         //SDK調用（不含暫停）
    public static final String SHUSHU_SDK_REPORT_KEY_RECHARGE = "recharge_ltsdk";                   //SDK充值調用
    public static final String SHUSHU_SDK_REPORT_SWITCH_ACCOUNT = "switch_account_ltsdk";           //SDK切换账号
    public static final String SHUSHU_REPORT_KEY_SWITCH_ACCOUNT = "SwitchAccount";                  //切換賬號点击次数统计
    public static final String SHUSHU_REPORT_KEY_AGE_CONFIRM = "AgeConfirmation";                   //游戏内除首次登陆外所有实名认证行为次数
    public static final String SHUSHU_REPORT_KEY_AGE_RECONFIRM = "AgeSecondConfirmation";           //實名認證再次確認触发弹窗次数统计
    public static final String SHUSHU_REPORT_KEY_BIND_ACCOUNT = "BindAccount";                      //綁定賬號次数统计
    public static final String SHUSHU_REPORT_KEY_RECHARGE_AMOUNT_LIMIT = "RechargeLimit";           //触发充值限制次数统计
    public static final String SHUSHU_REPORT_KEY_TIP_SWITCH_ACCOUNT = "TipSwitchAccount";           //锁区点击切换弹窗“切換賬號”按钮次数统计


    public static class ShushuReportEventName {
        final public static String REPORT_FIREBASE = "ReportFirebase";  //数据上报公用事件id
    }

    public static class LoginType {
        /**
         * Login type codes skip "3": guest is "0", then "1", "2" and "4" for the three providers
         * named here, so the values do not form a contiguous range.
         */
        final public static String GUEST = "0"; //游客登录
        final public static String GOOGLE = "1";
        final public static String FACEBOOK = "2";
        final public static String TWITTER = "4";
    }
}
