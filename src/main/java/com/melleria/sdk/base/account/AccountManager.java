/*
 * Runs the SDK's account flows. These are login with an optional region check and a guest
 * fallback, the account center, the switch and bind entry points, and logout. It also shows
 * dialogs for banned accounts, failed auto-login, region limits and pending account deletion.
 * login may first call a check URL to settle PhoneUtil.mArea; toLogin then picks one path: a saved
 * auto-login user, a silent guest login, or a channel picker dialog pushed on DialogStack. Results
 * reach the game through the OptCallBack passed in, either directly, through plugins via
 * PlugRouter, or through ChannelLoginResultProcess.loginFailNotify. Shared state sits in other
 * singletons (SdkConfigManager's login channel type and auto flag, PhoneUtil.mArea) and in the
 * static mLastShowTime that throttles the switch and bind entries.
 */
package com.melleria.sdk.base.account;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.melleria.base.constant.HttpStatusCodes;
import com.melleria.base.utils.AesUtil;
import com.melleria.base.utils.PreCheck;
import com.melleria.config.ConfigService;
import com.melleria.config.entity.AccountConfig;
import com.melleria.config.entity.SilentLoginConfig;
import com.melleria.sdk.bean.LoginBackBean;
import com.melleria.sdk.bean.UserBean;
import com.melleria.sdk.constant.GlobalVariableHolder;
import com.melleria.sdk.global.SdkConfigManager;
import com.melleria.sdk.overseaui.base.DialogStack;
import com.melleria.sdk.overseaui.dialog.AccountCenterDialog;
import com.melleria.sdk.overseaui.dialog.AccountConnectDialog;
import com.melleria.sdk.overseaui.view.OverseaShowTipDialogManager;
import com.melleria.sdk.presenter.BindAccountPresenter;
import com.melleria.sdk.presenter.SwitchAccountPresenter;
import com.melleria.sdk.utils.PhoneUtil;
import com.melleria.sdk.utils.ProgressUtil;
import com.melleria.sdk.utils.SeaResUtil;
import com.melleria.sdk.utils.ShushuLogHelper;
import com.pellarix.framework.base.GsonUtil;
import com.pellarix.framework.base.Singleton;
import com.pellarix.framework.callback.OptCallBack;
import com.pellarix.framework.callback.SingleCall;
import com.pellarix.framework.eventbus.MBus;
import com.pellarix.framework.eventbus.MBusEvent;
import com.pellarix.framework.http.HttpManager;
import com.pellarix.framework.http.callback.StringCallback;
import com.pellarix.framework.log.MLog;
import com.pellarix.framework.plug.Plug;
import com.pellarix.framework.plug.PlugRouter;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class AccountManager {
    /**
     * The one shared AccountManager is held by this Singleton, whose create supplies the instance;
     * callers reach it only through getInstance.
     */
    private static final Singleton<AccountManager> AccountManagerSingleton = new Singleton<AccountManager>() {
        @Override
        public AccountManager create() {
            return new AccountManager();
        }
    };
    public static AccountManager getInstance(){
        return AccountManagerSingleton.get();
    }


    /**
     * 账号登录
     * @param activity
     * @param loginCallback
     */
    public void login(final Activity activity,final OptCallBack loginCallback){
        // A mainland intercept status of "0" forces mArea to "1" before the check below, so the
        // network check is skipped and toLogin runs at once.
        if ("0".equals(GlobalVariableHolder.getInstance().getMainlandInterceptStatus())){
            PhoneUtil.mArea = "1";
        }
        //上报登录行为
        ShushuLogHelper.getInstance().doSdkLoginReport();

        // Only an mArea of "3" waits on the check URL. A response of any content sets mArea to "1"
        // and an error sets it to "0", and both then continue to toLogin, so login always proceeds
        // and only the stored area differs. The response body is never read.
        if("3".equalsIgnoreCase(PhoneUtil.mArea)){
            ProgressUtil.showTip(activity, SeaResUtil.getString("lt_android_wait_verify_msg"));
            HttpManager.getInstanse().httpRequest().get().url(SdkConfigManager.getInstance().getMainlandCheckUrl()).execute(new StringCallback() {
                @Override
                public void onResponse(String response, long id, double progress, double total) {
                    ProgressUtil.dismiss();
                    PhoneUtil.mArea = "1";
                    toLogin(activity,loginCallback);
                }

                @Override
                public void onError(Throwable e, long id) {
                    ProgressUtil.dismiss();
                    PhoneUtil.mArea = "0";
                    toLogin(activity,loginCallback);
                }
            });
        }else {
            toLogin(activity,loginCallback);
        }
    }

    /**
     * The game's login callback is registered with SwitchAccountPresenter before any path is
     * chosen, so later switch flows report to the same callback that this login uses.
     */
    private void toLogin(final Activity activity,final OptCallBack loginCallback) {
        //注册登陆接口的回调接口
        SwitchAccountPresenter.setGameSwitchAccountCallback(loginCallback);

        //判断是否有默认登陆的用户
        UserBean userBean = UserManager.getInstance().getAutoLoginUser();
        if (userBean != null){
            // The channel type prefers the user's channelType, then bind, then the default "0".
            // Example: channelType blank and bind "2" gives "2". An exception keeps whatever value
            // was set before it.
            String bindType = "0";
            try {
                if(!PreCheck.isAnyBlankOrNull(userBean.getChannelType())){
                    bindType = userBean.getChannelType();
                }else if(!PreCheck.isAnyBlankOrNull(userBean.getBind())){
                    bindType = userBean.getBind();
                }
            }catch (Exception e){
                MLog.e(e);
            }
            SdkConfigManager.getInstance().setLoginChannelType(bindType);
            //自动登录已有账号
            Object[] objs = {userBean};
            // The saved user goes to the auto-login plugin asynchronously, and its result is
            // delivered straight to loginCallback without passing through this class.
            PlugRouter.getRouter().executeSDKFuncAsync(loginCallback,"OverseaAutoLoginPlugin","doSdkLogin", objs);
        }else {
            // The auto-login flag is cleared on every path that has no saved user, including the
            // silent guest paths below.
            SdkConfigManager.getInstance().setLoginIsAuto("0");
            try
            {
                // Silent status "1" always goes straight to guest login. Status "2" does so only
                // when the silent login config exists and its sdkSwitch is "1". Any exception
                // while reading status or config is logged and falls through to the picker dialog.
                if("1".equals(GlobalVariableHolder.getInstance().getSilentLoginStatus()))
                {
                    guestLogin(loginCallback, false);
                    return;
                }
                else if("2".equals(GlobalVariableHolder.getInstance().getSilentLoginStatus()))
                {
                    SilentLoginConfig silentLoginConfig = ConfigService.getService().getConfigInfo().getSilentLoginConfig();
                    if(silentLoginConfig!=null && "1".equals(silentLoginConfig.getSdkSwitch()))
                    {
                        guestLogin(loginCallback, false);
                        return;
                    }
                }
            }
            catch (Exception e)
            {
                MLog.e(e);
            }

            //无账号登陆
            Set<Plug> plugSet = PlugRouter.getRouter().getPlugsByCategory("LOGIN_CATEGORY");

            final AccountConnectDialog accountConnectDialog = new AccountConnectDialog(activity
                    , plugSet
                    , null, "DIALOG_TYPE_LOGIN");

            accountConnectDialog.setItemClick(new SingleCall<Object>() {
                @Override
                public void call(Object param) {
                    // The picker is popped before the channel login starts, so neither the channel
                    // UI nor a guest fallback is stacked on top of it.
                    DialogStack.getInstance().pop(activity);

                    // The channel is chosen by the lowercased prefix of the clicked value: "go"
                    // keeps type "1" and CHANNEL_NAME_GOOGLE, "fa" gives type "2" and
                    // CHANNEL_NAME_FACEBOOK, and anything else gives type "4" and
                    // CHANNEL_NAME_TWITTER. Example: a value starting "FA" lowercases to "fa" and
                    // gives type "2".
                    String type = String.valueOf(param).toLowerCase(Locale.ROOT);
                    SdkConfigManager.getInstance().setLoginChannelType("1");
                    String channelName = CHANNEL_NAME_GOOGLE;
                    try {
                        if(type.startsWith("go")){
                            channelName = CHANNEL_NAME_GOOGLE;
                        }else if(type.startsWith("fa")){
                            channelName = CHANNEL_NAME_FACEBOOK;
                            SdkConfigManager.getInstance().setLoginChannelType("2");
                        }else {
                            channelName = CHANNEL_NAME_TWITTER;
                            SdkConfigManager.getInstance().setLoginChannelType("4");
                        }
                    }catch (Exception e){
                        MLog.e(e);
                    }
                    // A final copy of the chosen display name, so the async callback below can put
                    // it into the failure tip.
                    final String name = channelName;
                    //执行登陆操作
                    PlugRouter.getRouter().executeSDKFuncAsync(new OptCallBack() {
                        @Override
                        public void onComplete(Object msg, Object... params) {
                            //渠道登录结果回调
                            String jsonStr = String.valueOf(msg);
                            if(PreCheck.isAnyBlankOrNull(jsonStr)){
                                MLog.e("账号登录回调数据异常(-101)");
                                // The -101, -102 and -103 cases go through this callback's own
                                // onError, which starts a guest login as a failed status does.
                                onError(new Exception("账号登录回调数据异常(-101)"));
                                return ;
                            }
                            // The channel result is parsed as a generic Map; only its "status" key
                            // is examined, and the raw msg and params are what the game receives
                            // on success.
                            Map resultMap = new Gson().fromJson(jsonStr,Map.class);
                            if(resultMap == null){
                                MLog.e("账号登录回调数据异常(-102)");
                                onError(new Exception("账号登录回调数据异常(-102)"));
                                return ;
                            }
                            if(resultMap.containsKey("status") ){
                                String status = String.valueOf(resultMap.get("status"));
                                // A status of "1" or the mainland intercept code is passed to the
                                // game unchanged. Any other status shows a tip and falls back to
                                // guest login, so a failed channel login still ends in a login
                                // result.
                                if("1".equals(status)  || HttpStatusCodes.MAINLAND_INTERCEPT.equals(status)){
                                    loginCallback.onComplete(msg,params);
                                }else {
                                    MLog.d("登录失败，调用游客登录");
                                    try {
                                        // The tip comes from the string resource, with its
                                        // CHANNEL_NAME_GOOGLE text replaced by the chosen name.
                                        // Example: for CHANNEL_NAME_FACEBOOK, the default name in
                                        // the resource text becomes the FACEBOOK constant. When
                                        // the resource is blank, a built-in English sentence with
                                        // the name is used instead.
                                        String tip = SeaResUtil.getString("lt_android_first_login_fail_msg");
                                        if(PreCheck.isAnyBlankOrNull(tip)){
                                            tip = "Failed to log in with " + name + ", you may enter the game as a Guest";
                                        }else {
                                            tip = tip.replace(CHANNEL_NAME_GOOGLE,name);
                                        }
                                        // A failure to show the toast is caught here, so the guest
                                        // login below still runs.
                                        Toast.makeText(activity, tip, Toast.LENGTH_SHORT).show();
                                    } catch (Exception e) {
                                        MLog.e(e);
                                    }
                                    guestLogin(loginCallback, false);
                                }
                            }else {
                                MLog.e("账号登录回调数据异常(-103)");
                                onError(new Exception("账号登录回调数据异常(-103)"));
                            }
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            // The error is only logged: the game receives the guest login result on
                            // this callback. The channel dialog was already popped on the click.
                            MLog.e(throwable);
                            MLog.d("账号登录失败，游客登录启动");
                            guestLogin(loginCallback,false);
                        }
                    },String.valueOf(param),"doSdkLogin");
                }
            });

            // Closing the picker without a choice also starts a guest login. Every way out of the
            // picker therefore ends in a channel result or a guest login on loginCallback.
            accountConnectDialog.setCloseListener(new SingleCall() {
                @Override
                public void call(Object param) {
                    MLog.d("关闭登录弹窗，游客登录启动");
                    DialogStack.getInstance().pop(activity);
                    guestLogin(loginCallback,false);
                }
            });
            // Not cancelable, so the picker cannot be dismissed around the two listeners above and
            // leave the game without a login result.
            accountConnectDialog.setCancelable(false);

            DialogStack.getInstance().push(accountConnectDialog,activity);
        }
    }

    /**
     * 账号中心
     * @param activity
     */
    public void accountCenter(final Activity activity){
        // The account center opens only for a logged-in user; otherwise a localized not-logged-in
        // toast is shown and nothing is pushed.
        if(UserManager.getInstance().isUserLogin()){
            AccountCenterDialog accountCenterDialog = new AccountCenterDialog(activity, UserManager.getInstance().getLoginUser(), new SingleCall() {
                @Override
                public void call(Object param) {
                    try {
                        String jsonStr = String.valueOf(param);
                        // The dialog reports a JSON object whose "type" picks the action. "switch"
                        // records the current user for reporting and then opens the switch dialog;
                        // "bind" gives the bind presenter this activity before showing its dialog.
                        // Other types are ignored, and parse errors are only logged.
                        String type = String.valueOf(GsonUtil.gson().fromJson(jsonStr, Map.class).get("type"));
                        if("switch".equals(type)){
                            ShushuLogHelper.getInstance().setBeforeSwitchUser(UserManager.getInstance().getLoginUser());
                            SwitchAccountPresenter switchAccountPresenter = new SwitchAccountPresenter(activity);
                            switchAccountPresenter.showSwitchAccountDialog();
                        }else if("bind".equals(type)){
                            BindAccountPresenter.getInstance().initView(activity);
                            BindAccountPresenter.getInstance().showBindAccountDialog();
                        }
                    }catch (Exception e){
                        MLog.e(e);
                    }
                }
            });
            accountCenterDialog.setCancelable(true);
            DialogStack.getInstance().push(accountCenterDialog,activity);
        }else {
            Toast.makeText(activity,SeaResUtil.getString("lt_android_no_login_msg"),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The local user is cleared before the result is built, so the logout happens even when
     * callBack is null. A null callback only logs the JSON.
     */
    public void logout(String status, String memo, OptCallBack callBack){
        UserManager.getInstance().userLogout();
        LoginBackBean loginBackBean = new LoginBackBean();
        // An empty status defaults to "1" and an empty memo to the localized logout-success text,
        // so the game always gets both fields.
        if(!TextUtils.isEmpty(status)){
            loginBackBean.setStatus(status);
        }else {
            loginBackBean.setStatus("1");
        }

        if(!TextUtils.isEmpty(memo)){
            loginBackBean.setMemo(memo);
        }else {
            loginBackBean.setMemo(SeaResUtil.getString("lt_android_logout_success_msg"));
        }

        String jsonStr = GsonUtil.toJson(loginBackBean);
        MLog.d(jsonStr);
        if(callBack != null){
            callBack.onComplete(jsonStr);
        }
    }

    //游客登录
    public void guestLogin( OptCallBack loginCallback,boolean showPrivacy){
        // The channel type is set to "0" before the guest plugin runs, so anything reading it
        // during the guest login sees the guest type. showPrivacy is passed through unchanged.
        SdkConfigManager.getInstance().setLoginChannelType("0");
        PlugRouter.getRouter().executeSDKFuncAsync(loginCallback,"OverseaGuestLoginPlugin","guestLoginNoBean",showPrivacy);
    }

    //异常封号
    public void accountStopUse(Activity context, OptCallBack callBack){
        // Both buttons of the ban dialog report the banned-account code with its localized message
        // to callBack; only the left one also opens the customer service center.
        OverseaShowTipDialogManager.getInstance().showBanLoginForViolationRecharge(context, new OverseaShowTipDialogManager.DClickListener() {
            @Override
            public boolean left() {
                ChannelLoginResultProcess.getInstance().loginFailNotify(HttpStatusCodes.LOGIN_ACCOUNT_BANNED
                        , SeaResUtil.getErrorCodeString(HttpStatusCodes.LOGIN_ACCOUNT_BANNED), callBack);
                PlugRouter.getRouter().executeSDKFuncSync("CSPlugin", "showServiceCenter");
                return false;
            }

            @Override
            public boolean right() {
                ChannelLoginResultProcess.getInstance().loginFailNotify(HttpStatusCodes.LOGIN_ACCOUNT_BANNED
                        , SeaResUtil.getErrorCodeString(HttpStatusCodes.LOGIN_ACCOUNT_BANNED), callBack);
                return false;
            }
        });
    }

    //登录游戏自动登录失败
    public void actionGuestLogin(final Activity context, final OptCallBack loginCallback){
        // Shown when auto-login fails. The left button drops the saved user and starts a guest
        // login. The right button and the close call both report status "2" with the localized
        // cancel text, and the close call also pops the dialog first.
        OverseaShowTipDialogManager.getInstance().showAutoLoginFail(context, new OverseaShowTipDialogManager.DClickListener() {
            @Override
            public boolean left() {
                UserManager.getInstance().userLogout();
                guestLogin(loginCallback,false);
                return false;
            }

            @Override
            public boolean right() {
                ChannelLoginResultProcess.getInstance().loginFailNotify("2"
                        , SeaResUtil.getString("lt_other_common_cancel"), loginCallback);
                return false;
            }
        }, new SingleCall() {
            @Override
            public void call(Object param) {
                DialogStack.getInstance().pop(context);
                ChannelLoginResultProcess.getInstance().loginFailNotify("2"
                        , SeaResUtil.getString("lt_other_common_cancel"), loginCallback);
            }
        });
    }

    //国内外用户禁止登录
    public void loginAreaStint(final Activity context, final Map<String,String> map, OverseaShowTipDialogManager.DClickListener dClickListener){
        // Shows the region-limit dialog with the caller's listener and posts MSG_AREA_STINT with
        // the map. The overload below posts a different message type, so a subscriber to one
        // message type does not receive the other. Any exception is only logged.
        try {
            OverseaShowTipDialogManager.getInstance().showNotOverseasUsersDialog(context,dClickListener);
            MBusEvent channelMsg = new MBusEvent<>();
            channelMsg.setMsgType("MSG_AREA_STINT");
            channelMsg.setData(map);
            MBus.getDefault().post(channelMsg);
        }catch (Exception e){
            MLog.e(e);
        }
    }

    public void loginAreaStint(final Activity context, final Map<String,String> map){
        try {
            // Both buttons behave the same: they pop the dialog and open the customer service
            // center.
            OverseaShowTipDialogManager.getInstance().showNotOverseasUsersDialog(context, new OverseaShowTipDialogManager.DClickListener() {
                @Override
                public boolean left() {
                    DialogStack.getInstance().pop(context);
                    PlugRouter.getRouter().executeSDKFuncSync("CSPlugin", "showServiceCenter");
                    return true;
                }

                @Override
                public boolean right() {
                    DialogStack.getInstance().pop(context);
                    PlugRouter.getRouter().executeSDKFuncSync("CSPlugin", "showServiceCenter");
                    return true;
                }
            });
            MBusEvent channelMsg = new MBusEvent<>();
            channelMsg.setMsgType("Event_Area_Stint");
            channelMsg.setData(map);
            MBus.getDefault().post(channelMsg);
        }catch (Exception e){
            MLog.e(e);
        }
    }


    /**
     * 游戏弹出切换账号的入口
     * @param activity
     */
    public void showSwitchAccountView(Activity activity){
        // The throttle runs before the login check. Even a call that ends in the not-logged-in
        // toast starts a new 1000 ms window, and that window also covers showBindAccountView.
        if(isRepeatShow()){
            return;
        }
        UserBean userBean = UserManager.getInstance().getLoginUser();
        MLog.d("切换账号，当前user:"+userBean);
        // A user with a blank userId counts as not logged in, just like a null user.
        if(userBean == null || PreCheck.isAnyBlank(userBean.getUserId())){
            Toast.makeText(activity,SeaResUtil.getString("lt_android_no_login_msg"),Toast.LENGTH_SHORT).show();
            return;
        }
        // The user from before the switch is recorded for reporting before the switch dialog
        // opens.
        ShushuLogHelper.getInstance().setBeforeSwitchUser(userBean);
        SwitchAccountPresenter switchAccountPresenter = new SwitchAccountPresenter(activity);
        switchAccountPresenter.showSwitchAccountDialog();
    }

    /**
     * 游戏弹出绑定账号的入口
     * @param activity
     */
    public void showBindAccountView(Activity activity){
        // The same throttle as the switch entry: a bind call within 1000 ms of an accepted switch
        // call, or of another accepted bind call, returns without showing anything.
        if(isRepeatShow()){
            return;
        }
        UserBean userBean = UserManager.getInstance().getLoginUser();
        MLog.d("绑定账号，当前user:"+userBean);
        if(userBean == null || PreCheck.isAnyBlank(userBean.getUserId())){
            Toast.makeText(activity,SeaResUtil.getString("lt_android_no_login_msg"),Toast.LENGTH_SHORT).show();
            return;
        }
        // The presenter is given this activity before its dialog is shown, as accountCenter also
        // does.
        BindAccountPresenter.getInstance().initView(activity);
        BindAccountPresenter.getInstance().showBindAccountDialog();
    }

    //设置游戏绑定账号的回调
    public void setBindCallback(OptCallBack optCallBack){
        MLog.d("游戏设置绑定回调");
        // The game's bind callback is stored on the shared BindAccountPresenter, so it applies to
        // bind dialogs opened from this class and from the account center.
        BindAccountPresenter.getInstance().setGameBindAccountCallback(optCallBack);
    }

    //当前上次显示的时间
    private static volatile long mLastShowTime = 0;
    //切换账号和绑定账号的入口 显示时间限制 单位：毫秒
    private int mShowTimeout = 1000;
    /**
     * Reports a repeat when less than mShowTimeout ms have passed since the last accepted show.
     * Example: last accepted at 10000 and now 10600 gives 600 < 1000, so it returns true and keeps
     * 10000. At 11000 the gap is 1000, which is not below 1000, so it records 11000 and returns
     * false. Because the time is static, every entry shares one window.
     */
    private boolean isRepeatShow(){
        try {
            long timeNow = new Date().getTime();
            if(timeNow - mLastShowTime < mShowTimeout){
                MLog.d("短时间重复显示");
                return true;
            }
            mLastShowTime = timeNow;
        }catch (Exception e){
            MLog.e(e);
        }
        return false;
    }
    /**
     * Display names used in the login failure tip. The GOOGLE one is the default choice and is
     * also the text replaced inside the localized tip.
     */
    private final String CHANNEL_NAME_GOOGLE = "Google Play";
    private final String CHANNEL_NAME_FACEBOOK = "Facebook";
    private final String CHANNEL_NAME_TWITTER = "Twitter";

    /**
     * 显示账号删除dialog
     *
     */
    public void actionDeletingAccount(final Activity activity, final String loginAccess, final String leftTime, final OptCallBack optCallBack, final SingleCall cancelListener) {
        // Without an activity no dialog can be shown, so the call reports status "2" with the
        // localized error text at once. Otherwise the deletion dialog and its reporting are run on
        // the UI thread.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ShushuLogHelper.getInstance().showViewReport("DeleteTips_show_page", null, null);
                    // leftTime is passed to the dialog for display. The left button opens the
                    // switch dialog, the right one tries to cancel the pending deletion, and the
                    // extra call opens customer service; each action is reported first.
                    OverseaShowTipDialogManager.getInstance().showDeleteAccount(activity, leftTime, new OverseaShowTipDialogManager.DClickListener() {
                        @Override
                        public boolean left() {
                            ShushuLogHelper.getInstance().clickReport("DeleteTips_switchAccount_btn", null, null);
                            SwitchAccountPresenter switchAccountPresenter = new SwitchAccountPresenter(activity);
                            switchAccountPresenter.showSwitchAccountDialog();
                            return true;
                        }

                        @Override
                        public boolean right() {
                            ShushuLogHelper.getInstance().clickReport("DeleteTips_cancel_btn", null, null);
                            cancelDeleteAccount(activity, loginAccess, optCallBack, cancelListener);
                            return true;
                        }
                    }, new SingleCall() {
                        @Override
                        public void call(Object param) {
                            ShushuLogHelper.getInstance().clickReport("DeleteTips_customerService_btn", null, null);
                            PlugRouter.getRouter().executeSDKFuncSync("CSPlugin", "showServiceCenter");
                        }
                    });
                }
            });
        } else {
            ChannelLoginResultProcess.getInstance().loginFailNotify("2"
                    , SeaResUtil.getString("lt_android_login_error_msg")+"（exception）", optCallBack);
        }
    }

    /**
     * Asks the server to cancel a pending deletion for loginAccess. Success goes to
     * cancelListener, and failures go to optCallBack as status "2" or through onError.
     */
    private void cancelDeleteAccount(Activity activity, String loginAccess, OptCallBack optCallBack, SingleCall cancelListener) {
        try {
            if (activity == null) {
                ChannelLoginResultProcess.getInstance().loginFailNotify("2"
                        , SeaResUtil.getString("lt_android_login_error_msg")+"（exception）", optCallBack);
                return;
            }
            // The progress tip is posted to the UI thread because this method may run elsewhere;
            // every outcome below dismisses it.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ProgressUtil.showTip(activity, null);
                }
            });
            // The cancel URL comes from the account config. When it is blank, it is built from the
            // company plugin's base URL plus the fixed sdk_cancel path.
            AccountConfig accountConfig = ConfigService.getService().getConfigInfo().getAccountConfig();
            String url = "";
            if (accountConfig != null) {
                url = accountConfig.getCancelDestroyUrl();
            }
            if (PreCheck.isAnyBlankOrNull(url)) {
                String companyBaseUrl = (String) PlugRouter.getRouter().executeSDKFuncSync("CompanyentityPlugin", "getCancelDestroyAccountUrl");
                url = companyBaseUrl + "/user_apply_destroy/sdk_cancel";
            }
            // The body is the JSON {"loginAccess": value}, encrypted as a whole by AesUtil before
            // it is posted as the JSON string.
            Map<String, Object> interfaceParams = new HashMap<>();
            interfaceParams.put("loginAccess", loginAccess);
            String jsonString = GsonUtil.toJson(interfaceParams);
            jsonString = AesUtil.encrypt(jsonString);
            HttpManager.getInstanse().httpRequest().postJson().url(url).addJsonStr(jsonString).execute(new StringCallback() {
                @Override
                public void onResponse(String response, long id, double progress, double total) {
                    ProgressUtil.dismiss();
                    try{
                        // A blank response only dismisses the progress and notifies no one. Status
                        // 0 calls cancelListener with null. Any other status shows the server
                        // message as a toast and reports it as status "2". A parse failure reports
                        // the localized error text.
                        if (!PreCheck.isAnyBlankOrNull(response)) {
                            JSONObject jsonObject = new JSONObject(response);
                            int stateCode = jsonObject.getInt("status");
                            if (stateCode == 0) {
                                cancelListener.call(null);
                            }else {
                                String message = jsonObject.getString("message");
                                MLog.e(message);
                                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                                ChannelLoginResultProcess.getInstance().loginFailNotify("2", message, optCallBack);

                            }
                        }
                    }catch (Exception ex){
                        MLog.e(ex);
                        ChannelLoginResultProcess.getInstance().loginFailNotify("2"
                                , SeaResUtil.getString("lt_android_login_error_msg")+"（exception）", optCallBack);
                    }
                }

                @Override
                public void onError(Throwable e, long id) {
                    MLog.e(e);
                    ProgressUtil.dismiss();
                    if (optCallBack != null ){
                        optCallBack.onError(e);
                    }
                }
            });
        }catch (Exception e){
            MLog.e(e);
            ChannelLoginResultProcess.getInstance().loginFailNotify("2"
                    , SeaResUtil.getString("lt_android_login_error_msg")+"（exception）", optCallBack);
            ProgressUtil.dismiss();
        }
    }
}
