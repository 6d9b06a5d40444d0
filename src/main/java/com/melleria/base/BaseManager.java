/*
 * Process-wide singleton that starts and stops the framework pieces used by the SDK: M, MLog,
 * HttpManager and PlugRouter. initialize stores the Application, starts M, scans the given package
 * paths, registers ActivityLifecycle for Activity callbacks, configures MLog, builds HttpManager
 * with an MHttpAdapterFactory and starts the router, in that order. The Activity callbacks that
 * the host forwards go to the same ActivityLifecycle instance. release undoes the HTTP and
 * lifecycle setup using the Application kept from initialize.
 */
package com.melleria.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

import com.melleria.base.core.ActivityLifecycle;
import com.pellarix.framework.M;
import com.pellarix.framework.config.delegate.ConfigData;
import com.pellarix.framework.http.HttpManager;
import com.pellarix.framework.http.adapter.mhttp.MHttpAdapterFactory;
import com.pellarix.framework.log.Exporter;
import com.pellarix.framework.log.MLog;
import com.pellarix.framework.plug.IRouter;
import com.pellarix.framework.plug.PlugRouter;

import java.lang.ref.WeakReference;

/**
 * Manage sdk base frame
 */
public class BaseManager {

    /**
     * Null until initialize runs; release passes it to unRegisterActivityLifecycleCallbacks, so
     * release depends on an earlier initialize.
     */
    private Application mContext;
    /**
     * Weak reference, so holding it does not keep a finished Activity alive; get() returns null
     * once that Activity has been collected.
     */
    private WeakReference<Activity> mActivity;
    private String mFuncPaths;

    /**
     * Holder idiom: the JVM creates INSTANCE only on the first getInstance call, and class
     * initialization makes that creation thread-safe without locking.
     */
    private static class BaseManagerHolder {
        private static final BaseManager INSTANCE = new BaseManager();
    }

    private BaseManager() {
    }

    public static BaseManager getInstance() {
        return BaseManagerHolder.INSTANCE;
    }

    public void initialize(Application context, String[] funcPaths) {
        this.mContext = context;
        M.getInstance().initialize(context);

        //扫描路径
        M.getInstance().scanFuncOrPLugPathScope(funcPaths);

        /*注册生命周期*/
        M.getInstance().registerActivityLifecycleCallbacks(context, ActivityLifecycle.getInstance());

        /*注册日志管理*/
        try {
            // A failure while configuring MLog is caught and logged, so HTTP and router setup
            // below still run.
            MLog.init(context).showThreadInfo(true).logPriority(1)
                    .methodCount(5).simpleMode(false);
        } catch (Exception e) {
            MLog.e(e);
        }

        /*注册HTTP*/
        HttpManager.getInstanse().constructBuilder().addHttpAdapterFactory(new MHttpAdapterFactory(true)).build();

        //初始化路由
        PlugRouter.getRouter().initOnApplication(context);
    }


    /*-----------------------公共接口----------------------*/

    //中心调度器
    public IRouter getSDKFuncService() {
        return PlugRouter.getRouter();
    }

    //获取配置
    public <T> T getConfigInfo(Class<T> classType) {
        return M.getInstance().getConfig(classType);
    }

    //注册配置
    public void registerConfigData(ConfigData data) {
        M.getInstance().registerConfigData(data);
    }

    //调试相关,外部监听日志信息
    public void addLogMonitor(Exporter exporter) {
        MLog.addExporter(exporter);
    }


    //获取宿主上下文
    public Context getHostContext() {
        // Returns the Application, not an Activity, so it cannot be used where an Activity context
        // is needed; null before initialize.
        return mContext;
    }

    /*------------------生命周期------------*/

    public void registerActivity(Activity activity) {
        // Each call replaces the previously registered Activity.
        mActivity = new WeakReference<>(activity);
    }

    public Activity getMainActivity() {
        // Requires registerActivity to have run first, because mActivity starts out null.
        return mActivity.get();
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        ActivityLifecycle.getInstance().onActivityResult(activity, requestCode, resultCode, data);
    }

    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        ActivityLifecycle.getInstance().onConfigurationChanged(activity, newConfig);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        ActivityLifecycle.getInstance().onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }

    public void release() {
        // All three steps share one try: if releasing HTTP throws, the lifecycle callbacks are not
        // unregistered and M is not shut down, and the exception is only logged.
        try {
            Log.e("matl", "=============资源释放===========");
            HttpManager.getInstanse().release();
            M.getInstance().unRegisterActivityLifecycleCallbacks(mContext);
            M.getInstance().shutDownSystem();
        } catch (Exception e) {
            MLog.e(e);
        }
    }
}
