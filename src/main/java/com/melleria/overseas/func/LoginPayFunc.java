/*
 * Routes game calls for login, payment, product lookup, logout, account views, event reporting and
 * sharing. Each call goes either to the login helper or to a named plugin through the plugin
 * router. Payment and product queries choose a store plugin from the configured channel code and
 * fall back to GooglePlugin. View-showing calls are posted to the main looper. The
 * mainland-intercept and silent-login switches only store a flag in the global holder. Every entry
 * point takes a callback and variadic arguments, though several ignore both.
 */
package com.melleria.overseas.func;

import android.os.Handler;
import android.os.Looper;

import com.melleria.config.ConfigService;
import com.melleria.overseas.login.LoginHelper;
import com.melleria.sdk.constant.GlobalVariableHolder;
import com.pellarix.framework.base.GsonUtil;
import com.pellarix.framework.callback.OptCallBack;
import com.pellarix.framework.log.MLog;
import com.pellarix.framework.plug.PlugRouter;
import com.pellarix.framework.plug.annotation.AFunc;
import com.pellarix.framework.plug.annotation.AFuncMethod;

import java.util.HashMap;
import java.util.Map;

@AFunc
public class LoginPayFunc {

    @AFuncMethod
    public static void login(OptCallBack callBack, Object... args) {
        LoginHelper.getInstance().login(callBack);
    }

    @AFuncMethod
    public static void pay(OptCallBack callBack, Object... args) {
        // This is the store used when the channel matches none of the codes below, or when reading
        // the channel throws.
        String plugName = "GooglePlugin";

        // The three checks are independent ifs, but one channel value can equal only one code, so
        // at most one replaces the default. For example, channel "310012" leaves SamsungPayPlugin.
        try {
            if("310006".equals(ConfigService.getService().getGameInfo().getChannel())){
                plugName = "OnestorePayPlugin";
            }
            if("310012".equals(ConfigService.getService().getGameInfo().getChannel())){
                plugName = "SamsungPayPlugin";
            }
            if("310022".equals(ConfigService.getService().getGameInfo().getChannel())){
                plugName = "AptoidePayPlugin";
            }
        }catch (Exception e){
            MLog.e(e);
        }
        MLog.d("pay 充值渠道：" + plugName);
        // Dispatch is asynchronous. The callback is handed to the chosen plugin's pay function,
        // and the game's args are forwarded as given.
        PlugRouter.getRouter().executeSDKFuncAsync(callBack,plugName, "pay", args);
    }

    @AFuncMethod
    public static void getProductByIds(OptCallBack callBack, Object... args) {
        // This repeats pay's channel-to-plugin mapping, so a product lookup and the later payment
        // reach the same store plugin.
        String plugName = "GooglePlugin";

        try {
            if("310006".equals(ConfigService.getService().getGameInfo().getChannel())){
                plugName = "OnestorePayPlugin";
            }
            if("310012".equals(ConfigService.getService().getGameInfo().getChannel())){
                plugName = "SamsungPayPlugin";
            }
            if("310022".equals(ConfigService.getService().getGameInfo().getChannel())){
                plugName = "AptoidePayPlugin";
            }
        }catch (Exception e){
            MLog.e(e);
        }
        MLog.d("getProductByIds 查询商品详情渠道：" + plugName);
        // The plugin's getProductByIds is invoked with the same callback and the game's args.
        PlugRouter.getRouter().executeSDKFuncAsync(callBack,plugName, "getProductByIds", args);
    }

    /**
     * Logout method
     */
    @AFuncMethod
    public static void logout(OptCallBack callBack, Object... args) {
        // Logout is sent to every login-category plugin; see LoginHelper.logout for the no-plugin
        // case.
        LoginHelper.getInstance().logout(callBack);
    }

    @AFuncMethod
    public static void showAccountCenter(OptCallBack callBack, Object... args) {
        // The callback and args go unused; the account center is only opened on the UI thread.
        runOnUiThread(() -> LoginHelper.getInstance().accountCenter());
    }

    @AFuncMethod
    public static void setBindAccountListener(OptCallBack callBack, Object... args) {
        // The callback is handed to the account manager instead of being completed here.
        LoginHelper.getInstance().setBindCallback(callBack);
    }

    @AFuncMethod
    public static void showSwitchAccountView(OptCallBack callBack, Object... args) {
        runOnUiThread(() -> LoginHelper.getInstance().showSwitchAccountView());
    }

    @AFuncMethod
    public static void showBindAccountView(OptCallBack callBack, Object... args) {
        runOnUiThread(() -> LoginHelper.getInstance().showBindAccountView());
    }

    /**
     * args[0]: "1" 开启、"0" 关闭大陆拦截检测，下次登录生效
     */
    @AFuncMethod
    public static void switchMainlandIntercept(OptCallBack callBack, Object... args) {
        // String.valueOf turns a null argument into "null" rather than failing. An empty args
        // array throws ArrayIndexOutOfBoundsException. The stored value only takes effect on the
        // next login.
        GlobalVariableHolder.getInstance().setMainlandInterceptStatus(String.valueOf(args[0]));
    }

    /**
     * args[0]: "1" 开启、"0" 关闭无感知登录，下次登录生效
     */
    @AFuncMethod
    public static void switchSilentLogin(OptCallBack callBack, Object... args) {
        // Same conversion and empty-args behaviour as switchMainlandIntercept.
        GlobalVariableHolder.getInstance().setSilentLoginStatus(String.valueOf(args[0]));
    }

    /**
     * The game calls from Unity's thread; dialogs and toasts belong on the UI thread.
     */
    private static void runOnUiThread(Runnable runnable) {
        // Each call creates a Handler on the main looper. post only queues the runnable, so the
        // calling thread returns at once.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    @AFuncMethod
    public static void reportEvent(OptCallBack callBack, Object... args) {
        try {

            // At least three args are expected: channels, event key and event value. Fewer throw
            // inside the try and reach the callback with status "2".
            String channels = String.valueOf(args[0]);
            String eventKey = String.valueOf(args[1]);
            String eventValue = String.valueOf(args[2]);

            Map<String,String> params = new HashMap<>();
            // The channels value is stored under the key plugName.
            params.put("plugName",channels);
            params.put("eventKey",eventKey);
            params.put("eventValue",eventValue);

            // This text is used only in the callback message, not in the logged params.
            String msg = String.format("(游戏传入的上报参数)channels[%s] , eventKey[%s] , eventValue[%s]",channels,eventKey, String.valueOf(args[2]));

            /**
             * 日志打印
             */
            MLog.d("DATA-REPORT",GsonUtil.toJson(params));

            // Status "1" is sent once the params are logged. A null callback is skipped.
            if(null != callBack){
                Map<String,String> cbParams = new HashMap<>();
                cbParams.put("status","1");
                cbParams.put("message","已执行上报" + msg);
                String cbJson = GsonUtil.toJson(cbParams);
                callBack.onComplete(cbJson);
            }

        } catch (Exception e) {
            MLog.e(e);

            // Status "2" carries the exception message, which may be null for some exceptions.
            if(null != callBack){
                Map<String,String> cbParams = new HashMap<>();
                cbParams.put("status","2");
                cbParams.put("message","发生异常:"+e.getMessage());
                String cbJson = GsonUtil.toJson(cbParams);
                callBack.onComplete(cbJson);
            }
        }
    }

    @AFuncMethod
    public static void share(OptCallBack callBack, Object... args) {
        try {
            String platform = String.valueOf(args[0]);
            String shareParams = String.valueOf(args[1]);
            MLog.d("游戏调用分享接口 platform=" + platform + " ,shareParams=" + shareParams);
            // The match ignores case, so "facebook" and "FACEBOOK" both go to FacebookPlugin. Any
            // other platform goes to SystemSocialPlugin.
            String plugName = "FACEBOOK".equalsIgnoreCase(platform) ? "FacebookPlugin" : "SystemSocialPlugin";
            // Only the share params string is forwarded; the platform chooses the plugin.
            PlugRouter.getRouter().executeSDKFuncAsync(callBack, plugName, "share", shareParams);
        } catch (Exception ex) {
            // A failure here is only logged and the callback is not called.
            MLog.e(ex);
        }
    }
}
