/*
 * Acts only for the activity whose class name equals the game info's main activity; the guarded
 * lifecycle callbacks ignore every other activity. When that activity is created, it registers the
 * activity and runs the interception chain on a new thread. When the chain completes or fails, it
 * calls init on every plug on the UI thread. Later lifecycle events, plus the result,
 * configuration and permission calls the host passes in, reach every plug through forward. The
 * mStopped flag, shared by the start and stop callbacks, turns a start after a stop into an extra
 * onRestart.
 */
package com.melleria.base.core;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.melleria.base.BaseManager;
import com.melleria.config.ConfigService;
import com.melleria.config.entity.GameConfig;
import com.melleria.overseas.login.LoginHelper;
import com.pellarix.framework.callback.OptCallBack;
import com.pellarix.framework.intercept.InterceptDepatch;
import com.pellarix.framework.log.MLog;
import com.pellarix.framework.plug.Plug;
import com.pellarix.framework.plug.PlugRouter;

/**
 * 游戏主Activity的生命周期：创建时跑初始化拦截链并初始化插件，其余生命周期转发给全部插件
 */
public class ActivityLifecycle implements Application.ActivityLifecycleCallbacks {

    private interface PlugCall {
        void call(Plug plug);
    }

    /**
     * Holder idiom: the JVM builds INSTANCE once, on the first getInstance call, and class loading
     * makes that thread-safe.
     */
    private static class ActivityLifecycleHolder {
        private static final ActivityLifecycle INSTANCE = new ActivityLifecycle();
    }

    public static ActivityLifecycle getInstance() {
        return ActivityLifecycleHolder.INSTANCE;
    }

    /**
     * Android reports no restart: a start that follows a stop is one.
     */
    private boolean mStopped = false;

    private ActivityLifecycle() {
    }

    /**
     * The game activity is the one the manifest names in MELLERIA_MAIN_ACTIVITY.
     */
    private boolean isGameActivity(Activity activity) {
        // Any exception while reading the game info counts as "not the game activity", so the
        // lifecycle event is skipped instead of thrown out of the callback.
        try {
            GameConfig gameInfo = ConfigService.getService().getGameInfo();
            // A fully qualified class name is compared, e.g. com.example.GameActivity, so a simple
            // name or a subclass never matches.
            return gameInfo != null && activity.getClass().getName().equals(gameInfo.getMainactivity());
        } catch (Exception e) {
            MLog.e(e);
            return false;
        }
    }

    /**
     * Every plug in priority order; a failing plug is logged and the others still get the call.
     */
    private void forward(String what, PlugCall call) {
        for (Plug plug : PlugRouter.getRouter().getPlugs()) {
            try {
                call.call(plug);
            } catch (Exception e) {
                // The log line names the plug and the event, e.g. "<plugName> onPause", to tell
                // which call failed.
                MLog.e(plug.getPlugName() + " " + what, e);
            }
        }
    }

    @Override
    public void onActivityCreated(final Activity activity, Bundle savedInstanceState) {
        if (!isGameActivity(activity)) {
            return;
        }
        // Clearing the flag keeps a new instance of the game activity from inheriting an earlier
        // stop and sending onRestart on its first start.
        mStopped = false;
        // Registered before the chain thread starts, so the activity is already known to
        // BaseManager when any chain step runs.
        BaseManager.getInstance().registerActivity(activity);
        LoginHelper.getInstance().setContext(activity);
        // The chain starts on a worker thread: the config update step (priority 1) downloads
        // synchronously. Localization (3) answers through runOnUiThread, so policy's dialog (4)
        // and the steps after it run on the UI thread.
        new Thread(() -> InterceptDepatch.intercept().depatch(activity, new OptCallBack() {
            @Override
            public void onComplete(Object data, Object... args) {
                initPlugs(activity);
            }

            @Override
            public void onError(Throwable e) {
                MLog.e("init intercept chain ended with an error", e);
                // An error does not stop startup: plugs are initialised the same way as on
                // success.
                initPlugs(activity);
            }
        }), "melleria-intercept").start();
    }

    private void initPlugs(final Activity activity) {
        // The chain may answer on the worker thread or the UI thread, so init is always posted to
        // the UI thread; runOnUiThread runs it at once when already there.
        activity.runOnUiThread(() -> forward("init", plug -> plug.init(activity)));
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (!isGameActivity(activity)) {
            return;
        }
        // The flag is cleared before forwarding, so a second start without a stop does not repeat
        // onRestart; onRestart goes out before onStart, as in Activity.
        if (mStopped) {
            mStopped = false;
            forward("onRestart", Plug::onRestart);
        }
        forward("onStart", Plug::onStart);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (isGameActivity(activity)) {
            forward("onResume", Plug::onResume);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (isGameActivity(activity)) {
            forward("onPause", Plug::onPause);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (isGameActivity(activity)) {
            // Set before forwarding, so the next start sends onRestart even if a plug's onStop
            // throws.
            mStopped = true;
            forward("onStop", Plug::onStop);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (isGameActivity(activity)) {
            forward("onDestroy", Plug::onDestroy);
        }
    }

    /**
     * Unlike the lifecycle callbacks, these three do no game-activity check, and the activity
     * argument reaches no plug.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        forward("onActivityResult", plug -> plug.onActivityResult(requestCode, resultCode, data));
    }

    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        forward("onConfigurationChanged", plug -> plug.onConfigurationChanged(newConfig));
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        forward("onRequestPermissionsResult", plug -> plug.onRequestPermissionsResult(requestCode, permissions, grantResults));
    }
}
