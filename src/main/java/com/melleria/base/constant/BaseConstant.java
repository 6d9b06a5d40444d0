package com.melleria.base.constant;

public class BaseConstant {

    /**
     * Not final, so it can be reassigned at runtime.
     */
    public static String HTTP_RESULT_KEY_STATUS = "status"; //返回的json中 是否成功失败的key
    public static final int ORIENTATION_LANDSCAPE  = 0x00;         // 横屏
    public static final int ORIENTATION_PORTRAIT   = 0x01;         // 竖屏
    public static final int ORIENTATION_LANDSCAPE_PORTRAIT = 0x02;  // 横竖都不锁定

    /*
      **拦截优先级
     */
    public final static int PRIORITY_PROXY_CONFIG = 0;//设置网络代理
    /**
     * Priorities for InterceptDepatch.register; MelleRiaSdk registers the proxy step at 0, log mode
     * at 2 and phone info at 5.
     */
    public final static int PRIORITY_SEA_CONFIG = 1; //初始化海外配置
    public final static int PRIORITY_SEA_LOG = 2; //初始化日志模式
    public final static int PRIORITY_SEA_LOCALIZATION = 3;//初始化国家信息
    public final static int PRIORITY_SEA_POLICY = 4;//初始化策略
    public final static int PRIORITY_SEA_PHONEUTIL=5;//初始化手机工具


}
