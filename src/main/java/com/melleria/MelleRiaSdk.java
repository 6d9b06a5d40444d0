/*
 * Static entry point for the host app, all backed by one BaseManager singleton. initApplication
 * records the start time, then has BaseManager start the framework and scan three package paths,
 * starts ConfigRequest, adds DataReportExporter to MLog and registers a PlugExecuteResult listener
 * on the plug router. It then registers three InterceptDepatch steps: apply proxy and logcat
 * settings from LogConfig, apply the log mode, and set up phone area and reporting. The other
 * methods forward to BaseManager; release depends on the Application stored during
 * initApplication.
 */
package com.melleria;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;

import com.melleria.base.BaseManager;
import com.melleria.base.constant.BaseConstant;
import com.melleria.config.ConfigService;
import com.melleria.config.entity.LogConfig;
import com.melleria.config.task.ConfigRequest;
import com.melleria.overseas.DataReportExporter;
import com.melleria.overseas.PlugExecuteResult;
import com.melleria.sdk.global.SdkConfigManager;
import com.melleria.sdk.utils.PhoneUtil;
import com.melleria.sdk.utils.ShushuLogHelper;
import com.pellarix.framework.http.HttpManager;
import com.pellarix.framework.intercept.InterceptDepatch;
import com.pellarix.framework.log.Exporter;
import com.pellarix.framework.log.MLog;
import com.pellarix.framework.plug.IRouter;
import com.pellarix.framework.plug.PlugRouter;

/**
 * SDK入口
 */
public class MelleRiaSdk {
    // 1. Application入口
    public static void initApplication(Application application) {
        //记录初始化时间
        SdkConfigManager.getInstance().setInitTime(System.currentTimeMillis());
        /*SDK初始化*/
        //1.1 sdk框架初始化
        BaseManager.getInstance().initialize(application,new String[]{
                "com.melleria.overseas.channel",
                "com.melleria.overseas.func",
                "com.melleria.sdk.plug"
        });

        /**1.2 配置拉取初始化*/
        ConfigRequest.getInstance().init();

        // 1.3注册日志上报导出器
        MLog.addExporter(new DataReportExporter());
        //注册插件执行结果监听
        PlugRouter.getRouter().registerPlugExecuteResultListener(new PlugExecuteResult());

        //初始化http设置代理
        InterceptDepatch.intercept().register(BaseConstant.PRIORITY_PROXY_CONFIG, false, (context, data, back) -> {
            // The try/finally makes onComplete(true) run even if reading the config throws, so
            // this step always reports success and never leaves the dispatch waiting.
            try {
                LogConfig config = ConfigService.getService().getConfigInfo().getLogConfig();
                if (config != null) {
                    // The proxy is changed only for a non-blank address; a null or whitespace-only
                    // value keeps the existing HttpManager proxy.
                    if (config.getProxyAddress() != null && config.getProxyAddress().trim().length() > 0) {
                        HttpManager.getInstanse().setProxy(config.getProxyAddress());
                    }
                    // Only a non-blank value changes logcat output: "1" turns it on and any other
                    // text, such as "0", turns it off.
                    if (config.getShowLogcat() != null && config.getShowLogcat().trim().length() > 0) {
                        MLog.getSetting().printToLogcat("1".equals(config.getShowLogcat()));
                    }

                }
            } finally {
                back.onComplete(true);
            }
        });
        //初始化配置可配置的日志模式
        InterceptDepatch.intercept().register(BaseConstant.PRIORITY_SEA_LOG, false, (context, data, back) -> {
            try {
                LogConfig config = ConfigService.getService().getConfigInfo().getLogConfig();
                if (config != null) {
                    // Only the exact string "1" enables simple mode; null or any other value
                    // disables it, which overrides the simpleMode(false) default set in
                    // BaseManager.initialize.
                    MLog.getSetting().simpleMode("1".equals(config.getSimpleMode()));
                    // Unlike the proxy step, this sets logcat output even when showLogcat is null
                    // or blank (both give false), so the two steps can leave different results
                    // depending on which runs last.
                    MLog.getSetting().printToLogcat("1".equals(config.getShowLogcat()));
                }
            } finally {
                // Same completion rule as the proxy step: success is reported whether or not a
                // LogConfig was found.
                back.onComplete(true);
            }

        });

        //初始化配置手机信息地区
        InterceptDepatch.intercept().register(BaseConstant.PRIORITY_SEA_PHONEUTIL, false, (context, data, back) -> {
            //初始化手机地域信息
            PhoneUtil.getArea();
            // The area lookup runs first, then the start report and the general report are
            // initialized, and completion is signalled only after all three calls return.
            ShushuLogHelper.getInstance().initStartReport();
            ShushuLogHelper.getInstance().initReport();
            back.onComplete(true);
        });
    }

    // 2. 资源释放
    public static void release() {
        // The framework teardown is delegated; exceptions during it are caught and logged there,
        // not passed to the caller.
        BaseManager.getInstance().release();
    }

    // 4. 增加日志监控
    public static void addSdkLogMonitor(Exporter exporter) {
        // The exporter is added to MLog alongside the DataReportExporter registered in
        // initApplication, so both receive the logs.
        BaseManager.getInstance().addLogMonitor(exporter);
    }

    // 5. 获取功能调度器
    public static IRouter getService() {
        // Returns PlugRouter.getRouter(), the router that initApplication gave the plug execute
        // result listener.
        return BaseManager.getInstance().getSDKFuncService();
    }

    // 6. onActivityResult
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // ActivityLifecycleCallbacks do not deliver activity results, so the host Activity has to
        // forward them here for ActivityLifecycle to receive them.
        BaseManager.getInstance().onActivityResult(activity, requestCode, resultCode, data);
    }

    // 7. onConfigurationChanged
    public static void onConfigurationChanged(Activity activity, Configuration newConfig) {
        // Configuration changes also reach ActivityLifecycle only when the host Activity forwards
        // them.
        BaseManager.getInstance().onConfigurationChanged(activity, newConfig);
    }

    // 8. onRequestPermissionsResult
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Permission results likewise come only from the host Activity's own override.
        BaseManager.getInstance().onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }

}
