/*
 * Logs a player in as a guest against the login server and reports the outcome through
 * ChannelLoginResultProcess or AccountManager. init resolves the base login URL once from the
 * domain config, falling back to a value supplied by another plugin. guestLogin picks a user (the
 * one passed in, the locally cached one, or a newly created one), posts it to the guestLogin.do
 * endpoint and branches on the response status. A success merges the server fields over the sent
 * user fields, and first-time non-bind logins are saved through UserManager. init must run before
 * guestLogin, because both the activity and the URL are set there.
 */
package com.melleria.sdk.plug;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.melleria.base.http.HttpNetHelper;
import com.melleria.base.utils.AesUtil;
import com.melleria.base.utils.ObjectUtil;
import com.melleria.base.utils.PreCheck;
import com.melleria.base.utils.ResUtil;
import com.melleria.base.utils.StringUtil;
import com.melleria.config.ConfigService;
import com.melleria.config.entity.SdkDomainConfig;
import com.melleria.sdk.base.account.AccountManager;
import com.melleria.sdk.base.account.ChannelLoginResultProcess;
import com.melleria.sdk.base.account.UserManager;
import com.melleria.sdk.bean.BaseBean;
import com.melleria.sdk.bean.UserBean;
import com.melleria.sdk.utils.CookieUtil;
import com.melleria.sdk.utils.PhoneUtil;
import com.melleria.sdk.utils.ProgressUtil;
import com.melleria.sdk.utils.SeaResUtil;
import com.melleria.sdk.utils.ShushuLogHelper;
import com.pellarix.framework.base.GsonUtil;
import com.pellarix.framework.callback.OptCallBack;
import com.pellarix.framework.callback.SingleCall;
import com.pellarix.framework.http.Enum.HttpThreadMode;
import com.pellarix.framework.http.HttpManager;
import com.pellarix.framework.http.callback.StringCallback;
import com.pellarix.framework.log.MLog;
import com.pellarix.framework.plug.Plug;
import com.pellarix.framework.plug.PlugRouter;
import com.pellarix.framework.plug.annotation.APlug;
import com.pellarix.framework.plug.annotation.APlugFunc;

import java.math.BigDecimal;
import java.util.Map;

/**
 * 海外个人版游客登录
 *
 */
@APlug(category = "LOGIN_CATEGORY", priority = 3)
public class OverseaGuestLoginPlugin extends Plug {

    /**
     * Base URL set in init; guestLogin appends the endpoint path to it, so it stays null if init
     * never ran or both lookups failed.
     */
    private String mLoginUrl;
    /**
     * Host activity taken from the init context and used for the progress dialog, resource strings
     * and the follow-up account flows.
     */
    private Activity activity;


    @Override
    public void init(Context context) {
        // Precondition: the context must be an Activity, because this cast sits before the try and
        // any other context throws out of init.
        activity = (Activity) context;
        try {
            SdkDomainConfig sdkDomainConfig = ConfigService.getService().getConfigInfo().getSdkDomainConfig();
            if (sdkDomainConfig != null) {
                mLoginUrl = sdkDomainConfig.getLoginUrl();
            }
            // The fallback lookup runs when the config is absent or its URL is blank; an exception
            // in either lookup is only logged, which leaves mLoginUrl as it was.
            if(PreCheck.isAnyBlankOrNull(mLoginUrl)){
                mLoginUrl = (String) PlugRouter.getRouter().executeSDKFuncSync("CompanyentityPlugin", "getLoginDefaultUrl");
            }
        } catch (Exception e) {
            MLog.e(e);
        }
    }


    /**
     * 无条件游客登录, 不需要传递任何参数，优先使用本地缓存的用户，否则去生成相关信息
     */
    @APlugFunc("guestLoginNoBean")
    public void guestLogin(OptCallBack callBack, boolean isBind) {
        // Delegates with a null user so that the overload below chooses a cached or a new one.
        guestLogin(callBack, null, isBind);
    }

    /**
     * 根据参数登录, 参数可以为空，为空时则会使用本地缓存中的用户，否则去生成相关信息
     */
    @APlugFunc
    public void guestLogin(OptCallBack callBack, UserBean info, boolean isBind) {
        // A user is chosen in this order: the caller's bean, then the locally stored user, then
        // freshly created registration info.
        if (null == info) {
            info = UserManager.getInstance().loadLocalUser();
        }
        if (null == info) {
            info = UserManager.getInstance().createRegisterInfo();
        }
        // onError and onResponse both dismiss this dialog first; its own dismiss listener does
        // nothing.
        ProgressUtil.show(activity, SeaResUtil.getString("lt_android_wait_login_msg"), dialog -> {
        });

        // The area is copied from the shared PhoneUtil value before serialisation, so the request
        // carries the current area.
        info.setArea(PhoneUtil.mArea);
        //记录下是不是第一次登录
        boolean isFirst = false;

        // A blank username marks a first login: no key is built, and later the success branch may
        // route through the area step and save the guest user.
        if (PreCheck.isAnyBlankOrNull(info.getUsername())){
            isFirst = true;
        }else {
            // The key is CookieUtil.encryptMsg applied to username|userpwd|game, keyed by
            // AesUtil.G1(); for user g1, password p1 and game 42 the plain text is "g1|p1|42".
            info.setKey(CookieUtil.encryptMsg(
                    info.getUsername() + "|" +
                    info.getUserpwd() + "|" +
                    info.getGame(), AesUtil.G1()));
        }
        // Effectively final copies, so that the anonymous callback can read them.
        UserBean finalInfo = info;
        boolean finalIsFirst = isFirst;
        // The bean is round-tripped through JSON into a Map so that each serialised field becomes
        // a request parameter.
        Map guest = GsonUtil.fromJson(ObjectUtil.getObjectToJsonString(info), Map.class);
        // A POST with a timeout of 15 and HttpThreadMode.MAIN delivery, wrapped by HttpNetHelper's
        // backup-domain request helper.
        HttpNetHelper.getInstance().supportBackupDomainsRequestForBusiness(
                HttpManager.getInstanse().httpRequest().post()
                        .url(mLoginUrl + "/login/guestLogin.do")
                        .addParams(guest)
                        .httpThreadMode(HttpThreadMode.MAIN)
                        .setTimeout(15), new StringCallback() {
                    @Override
                    public void onError(Throwable e, long id) {
                        ProgressUtil.dismiss();
                        String failTips = "";
                        // Bracketed codes tell failure points apart: -104 network error, -201
                        // unparsable body, -202 empty success payload, -203 empty 70024 payload,
                        // -204 an error while handling the answer.
                        failTips += SeaResUtil.getString("lt_android_data_format_msg") + "[-104]";
                        if (PreCheck.isAnyBlank(failTips)) {
                            failTips = ResUtil.getString(activity, "lt_data_format_msg");
                        }
                        // A network failure is reported with code -3 and the text tagged [-104].
                        ChannelLoginResultProcess.getInstance().loginFailNotify("-3", failTips, callBack);
                    }

                    @Override
                    public void onResponse(String resultStr, long id, double progress, double networkSpeed) {
                        try {
                            ProgressUtil.dismiss();
                            // A null parse result reports [-201].
                            BaseBean baseBean = GsonUtil.fromJson(resultStr, BaseBean.class);
                            if (baseBean == null) {
                                String failTips = "";
                                failTips += SeaResUtil.getString("lt_android_data_format_msg") + "[-201]";
                                if (PreCheck.isAnyBlank(failTips)) {
                                    failTips = ResUtil.getString(activity, "lt_data_format_msg");
                                }
                                ChannelLoginResultProcess.getInstance().loginFailNotify("-3", failTips, callBack);
                                return;
                            }

                            String status = baseBean.getStatus();
                            // Status 1: the message field holds a JSON object string of login
                            // fields.
                            if ("1".equals(status)) {
                                //  登录成功处理
                                String result = baseBean.getMessage();
                                Map resultMap = GsonUtil.gson().fromJson(result, Map.class);
                                if (null == resultMap) {
                                    ChannelLoginResultProcess.getInstance().loginFailNotify("-3", SeaResUtil.getString("lt_android_data_format_msg") + "[-202]", callBack);
                                } else {
                                    // isGuest is "0" for bind requests and "1" otherwise; it is
                                    // set before the merge so that it reaches both success paths.
                                    if (isBind){
                                        resultMap.put("isGuest", "0");
                                    }else {
                                        resultMap.put("isGuest", "1");
                                    }
                                    // Server fields override sent fields of the same name, so a
                                    // returned username replaces the local one.
                                    Map infoMap = GsonUtil.fromJson(GsonUtil.toJson(finalInfo), Map.class);
                                    infoMap.putAll(resultMap);
                                    // A first login whose area equals "0" (ignoring case) goes to
                                    // AccountManager.loginAreaStint instead of onLoginSuccess;
                                    // either way the merged map is passed on.
                                    if (finalIsFirst && PhoneUtil.mArea.equalsIgnoreCase("0")){
                                        //新注册用户走地区弹窗
                                        AccountManager.getInstance().loginAreaStint(activity, infoMap);
                                    }else {
                                        //登陆成功发送事件
                                        ChannelLoginResultProcess.getInstance().onLoginSuccess(activity, infoMap, callBack);
                                    }

                                    // The merged map is turned back into a bean, and only
                                    // first-time non-bind logins save it locally, so cached users
                                    // and bind flows are not overwritten.
                                    UserBean userBean = optMap(infoMap);
                                    if (finalIsFirst && !isBind){
                                        UserManager.getInstance().saveGuestUser(userBean);
                                    }
                                }
                                return;

                            } else if ("11000".equals(status)) {
                                //  帐号注销信息
                                String message = String.valueOf(baseBean.getData());
                                // Status 11000: data carries loginAccess and leftTime, and
                                // leftTime goes through BigDecimal.toPlainString so that a value
                                // given as 1.2E7 is passed as "12000000".
                                Map map = GsonUtil.gson().fromJson(message, Map.class);
                                String loginAccess = (String) map.get("loginAccess");

                                BigDecimal bigDecimal = new BigDecimal(StringUtil.getString(map.get("leftTime")));
                                String leftTime = bigDecimal.toPlainString();
                                AccountManager.getInstance().actionDeletingAccount(activity, loginAccess,
                                        leftTime, callBack, new SingleCall() {
                                    @Override
                                    public void call(Object data) {
                                        // When the account flow calls back, guest login starts
                                        // again through AccountManager without bind.
                                        AccountManager.getInstance().guestLogin(callBack, false);
                                    }
                                });
                                return;
                            } else if ("10001".equals(status)) {
                                //游客登录失败，需要先删除本地保存的游客用户, 然后重新创建游客登录
                                ShushuLogHelper.getInstance().doSdkLoginResultReport("游客登录失败，清空本地数据，无感切游客登录，status："+status);
                                // Status 10001: the stored user is cleared before the retried
                                // guest login, as the comment above describes.
                                UserManager.getInstance().clearLocalUserInfo();
                                AccountManager.getInstance().guestLogin(callBack, false);
                                return;
                            }else if ("70024".equals(status)) {
                                //  新注册用户并登录成功, 直接走个后登录
                                String message = baseBean.getMessage();
                                // Status 70024: the message is parsed as a JSON map, and a null
                                // result reports [-203].
                                Map newMap = GsonUtil.gson().fromJson(message, Map.class);

                                if (null == newMap) {
                                    ChannelLoginResultProcess.getInstance().loginFailNotify("-3",
                                            SeaResUtil.getString("lt_android_data_format_msg") + "[-203]", callBack);
                                    return;
                                }
                                UserBean userBean = optMap(newMap);
                                // Credentials are taken from the server only when the request had
                                // no username, and only non-bind requests then save this new
                                // guest.
                                if (PreCheck.isAnyBlankOrNull(finalInfo.getUsername())){
                                    userBean.setUsername(StringUtil.getString(newMap.get("username")));
                                    userBean.setUserpwd(StringUtil.getString(newMap.get("userpwd")));
                                    if (!isBind) {
                                        UserManager.getInstance().saveGuestUser(userBean);
                                    }
                                }
                                // The server map goes to the area step directly, without
                                // onLoginSuccess.
                                AccountManager.getInstance().loginAreaStint(activity, newMap);
                            }

                            // Unhandled statuses, and 70024 after its area step, reach this
                            // mapping; a status with no mapped text sends the server message
                            // unchanged.
                            String errorMsg = SeaResUtil.getErrorCodeString(status);
                            if (PreCheck.isAnyBlankOrNull(errorMsg)) {
                                ChannelLoginResultProcess.getInstance().loginFailNotify(status, baseBean.getMessage(), callBack);
                            } else {
                                String loginActText = "";
                                loginActText = SeaResUtil.getString("lt_android_login_login_text");
                                if (!PreCheck.isAnyBlank(loginActText)) {
                                    // Mapped text has its XXX placeholder replaced with the login
                                    // label and the server message appended, e.g. "XXX failed"
                                    // becomes "<label> failed(reason)".
                                    errorMsg = errorMsg.replace("XXX", loginActText);
                                }
                                errorMsg += "(" + baseBean.getMessage() + ")";
                                ChannelLoginResultProcess.getInstance().loginFailNotify(status, errorMsg, callBack);

                            }
                        } catch (Exception e) {
                            // Any exception while handling the answer, such as a leftTime that
                            // BigDecimal cannot parse, reports [-204].
                            MLog.e(e);
                            ChannelLoginResultProcess.getInstance().loginFailNotify("-3", SeaResUtil.getString("lt_android_data_format_msg") + "[-204]", callBack);
                        }
                    }
                });
    }

    /**
     * Builds a UserBean from a response map through JSON, fills game and channel from
     * ConfigService and copies sid into userId; returns null if any step throws.
     */
    private UserBean optMap(Map<String, String> map) {
        try {
            UserBean userBean = GsonUtil.fromJson(GsonUtil.toJson(map), UserBean.class);
            userBean.setGame(ConfigService.getService().getGameInfo().getGame());
            userBean.setChannelNo(ConfigService.getService().getGameInfo().getChannel());
            userBean.setUserId(StringUtil.getString(map.get("sid")));
            return userBean;
        } catch (Exception e) {
            MLog.e(e);
        }
        return null;
    }

    @APlugFunc
    public void doSdkLogout(OptCallBack callBack) {

    }




    @Override
    public void initOnApplication(Application application) {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }
}
