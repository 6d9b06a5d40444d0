/*
 * Performs the SDK's automatic login. doSdkLogin posts the saved user's credentials to the login
 * server's check_login endpoint. resultAnalysis turns the server status into one of several
 * outcomes: success, a silent switch to guest login, an account-deletion or ban dialog, or a
 * failure notice. init must run first, because it captures the Activity and resolves the game,
 * channel and login base URL that every request uses. Outcomes reach the caller's callback through
 * ChannelLoginResultProcess or AccountManager.
 */
package com.melleria.sdk.plug;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;

import com.melleria.base.http.HttpNetHelper;
import com.melleria.base.utils.AesUtil;
import com.melleria.base.utils.PreCheck;
import com.melleria.base.utils.StringUtil;
import com.melleria.config.ConfigService;
import com.melleria.config.entity.SdkDomainConfig;
import com.melleria.sdk.base.account.AccountManager;
import com.melleria.sdk.base.account.ChannelLoginResultProcess;
import com.melleria.sdk.base.account.UserManager;
import com.melleria.sdk.bean.BaseBean;
import com.melleria.sdk.bean.UserBean;
import com.melleria.sdk.global.SdkConfigManager;
import com.melleria.sdk.overseaui.view.OverseaShowTipDialogManager;
import com.melleria.sdk.utils.CookieUtil;
import com.melleria.sdk.utils.PhoneUtil;
import com.melleria.sdk.utils.ProgressUtil;
import com.melleria.sdk.utils.SeaResUtil;
import com.melleria.sdk.utils.ShushuLogHelper;
import com.pellarix.framework.base.GsonUtil;
import com.pellarix.framework.callback.OptCallBack;
import com.pellarix.framework.callback.SingleCall;
import com.pellarix.framework.http.HttpManager;
import com.pellarix.framework.http.callback.StringCallback;
import com.pellarix.framework.log.MLog;
import com.pellarix.framework.plug.Plug;
import com.pellarix.framework.plug.PlugRouter;
import com.pellarix.framework.plug.annotation.APlug;
import com.pellarix.framework.plug.annotation.APlugFunc;

import java.math.BigDecimal;
import java.util.Map;

@APlug
public class OverseaAutoLoginPlugin extends Plug {
    private Activity activity;
    private String mLoginUrl;
    private String mGame;
    private String mChannelNo;


    @Override
    public void initOnApplication(Application application) {

    }

    @Override
    public void init(Context context) {
        // The cast requires an Activity; the field is later used for the progress dialog and for
        // login result handling.
        activity = (Activity) context;

        mGame = ConfigService.getService().getGameInfo().getGame();
        mChannelNo = ConfigService.getService().getGameInfo().getChannel();

        SdkDomainConfig sdkDomainConfig = ConfigService.getService().getConfigInfo().getSdkDomainConfig();
        if (sdkDomainConfig != null) {
            mLoginUrl = sdkDomainConfig.getLoginUrl();
        }

        // When config gives no login URL, this falls back to the default that CompanyentityPlugin
        // returns through the plug router.
        if (PreCheck.isAnyBlankOrNull(mLoginUrl)) {
            mLoginUrl = (String) PlugRouter.getRouter().executeSDKFuncSync("CompanyentityPlugin", "getLoginDefaultUrl");
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    /**
     * Called with a null user to log in the stored auto-login user; resultAnalysis also calls it
     * again with the same user after the account-deletion dialog reports back.
     */
    @APlugFunc
    public void doSdkLogin(final OptCallBack callBack, UserBean userInfo) {
        /***
         * 设置登录是自动登录
         */
        SdkConfigManager.getInstance().setLoginIsAuto("1");

        if (userInfo == null) {
            userInfo = UserManager.getInstance().getAutoLoginUser();
        }

        // Marks the user as a guest only when the flag is still unset and UserManager recognises a
        // guest account, so an existing flag is never overwritten.
        if (PreCheck.isAnyBlankOrNull(userInfo.getIsGuest()) && UserManager.getInstance().isGuestUser(userInfo)) {
            userInfo.setIsGuest("1");
        }

        userInfo.setGame(mGame);
        userInfo.setChannelNo(mChannelNo);

        final UserBean finalUserInfo = userInfo;
        // Cancelling the progress dialog does not abort the request; the response still arrives
        // and dismisses it.
        ProgressUtil.show(activity, SeaResUtil.getString("lt_android_wait_login_msg"), new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // do nothing
            }
        });

        // The key parameter is derived from the user ID by CookieUtil.encryptMobileCookie.
        String key = CookieUtil.encryptMobileCookie(userInfo.getUserId(), AesUtil.G1());
        String url = mLoginUrl + "/login/sdk/check_login.do";
        // The tags -101, -102 and -103 in the failure texts tell apart a network error, an
        // unparsable response, and an exception while handling the response.
        HttpNetHelper.getInstance().supportBackupDomainsRequestForBusiness(HttpManager.getInstanse().httpRequest().post()
                .url(url).addParam("username", userInfo.getUserName())
                .addParam("timestamp", userInfo.getTimestamp())
                .addParam("token", userInfo.getToken())
                .addParam("sid", userInfo.getUserId())
                .addParam("game", mGame)
                .addParam("channelNo", mChannelNo)
                .addParam("key", key)
                .addParam("area", PhoneUtil.mArea)
                .setTimeout(15), new StringCallback() {
            @Override
            public void onError(Throwable throwable, long i) {
                ProgressUtil.dismiss();
                ChannelLoginResultProcess.getInstance().loginFailNotify("-3", SeaResUtil.getString("lt_android_data_format_msg") + "[-101]", callBack);
            }

            @Override
            public void onResponse(String response, long l, double v, double v1) {
                resultAnalysis(activity, response, finalUserInfo, callBack);
            }
        });
    }



    /**
     * Dismisses the progress dialog first, in its own try, so that a failure to dismiss cannot
     * stop the result being reported.
     */
    private void resultAnalysis(final Activity activity, String json, final UserBean userInfo, final OptCallBack callBack) {
        try {
            ProgressUtil.dismiss();
        } catch (Exception e) {
            MLog.e(e);
        }

        try {
            final BaseBean baseBean = GsonUtil.fromJson(json, BaseBean.class);
            if (null == baseBean) {
                ChannelLoginResultProcess.getInstance().loginFailNotify("-3", SeaResUtil.getString("lt_android_data_format_msg") + "[-102]", callBack);
                return;
            }

            String status = baseBean.getStatus();
            // Both "success" and "1" mean success; in that case the server's message field is
            // itself a JSON object.
            if ("success".equals(status) || "1".equals(status)) {
                Map<String, Object> resultMap = GsonUtil.fromJson(baseBean.getMessage(), Map.class);
                if (null == resultMap) {
                    ChannelLoginResultProcess.getInstance().loginFailNotify("-4", SeaResUtil.getString("lt_android_login_fail_msg"), callBack);
                } else {
                    // The user bean is converted through JSON into a map and the server fields are
                    // merged over it, so a key present in both takes the server's value.
                    Map<String, Object> userMap = GsonUtil.fromJson(GsonUtil.toJson(userInfo), Map.class);
                    userMap.putAll(resultMap);
                    ChannelLoginResultProcess.getInstance().onLoginSuccess(activity, (Map) userMap, callBack);
                }
                return;
            } else if ("20024".equals(status)) {
                /***
                 * 清除本地账号数据，并调用游客登录
                 */
                ShushuLogHelper.getInstance().doSdkLoginResultReport("自动登录失败，清空本地数据，无感切游客登录，status：" + status);
                // The same callback receives the guest login's outcome, so the caller gets a guest
                // session instead of a failure.
                UserManager.getInstance().userLogout();
                AccountManager.getInstance().guestLogin(callBack, false);
                return;
            } else if ("10001".equals(status)) {
                ShushuLogHelper.getInstance().doSdkLoginResultReport("自动登录失败，清空本地数据，无感切游客登录，status：" + status);
                // The stored user record is wiped only when it belongs to the user whose login
                // just failed; a different stored user is kept before the guest login.
                UserBean loginUserBean = UserManager.getInstance().loadLocalUser();
                if (null != loginUserBean) {
                    String userId = userInfo.getUserId();
                    if (null != userId && userId.equals(loginUserBean.getUserId())) {
                        /***
                         * 当前登录的用户，直接清空本地数据
                         */
                        UserManager.getInstance().clearLocalUserInfo();
                    }
                }

                UserManager.getInstance().userLogout();
                AccountManager.getInstance().guestLogin(callBack, false);
                return;
            } else if ("11000".equals(status)) {
                // Status 11000 carries its details in data rather than message. leftTime goes
                // through BigDecimal, so a value whose string form is in exponent notation, such
                // as "1.0E7", reaches the dialog as "10000000".
                String message = String.valueOf(baseBean.getData());
                Map<String, Object> resultMap = GsonUtil.gson().fromJson(message, Map.class);
                String loginAccess = (String) resultMap.get("loginAccess");
                String leftTime = new BigDecimal(StringUtil.getString(resultMap.get("leftTime"))).toPlainString();

                /***
                 * 账号删除中状态
                 */
                AccountManager.getInstance().actionDeletingAccount(activity, loginAccess, leftTime, callBack, new SingleCall() {
                    @Override
                    public void call(Object o) {
                        /***
                         * 重新进行登录请求
                         */
                        doSdkLogin(callBack, userInfo);
                    }
                });
                return;
            } else if ("10003".equals(status)) {
                // The callback is notified from the dialog's buttons only. There is no return
                // after the area check below, so the generic error mapping notifies it.
                OverseaShowTipDialogManager.getInstance().showBanLoginForViolationRecharge(activity, new OverseaShowTipDialogManager.DClickListener() {
                    // Both buttons report the ban with the server's status and message, and the
                    // left one also opens the service center through CSPlugin.
                    @Override
                    public boolean left() {
                        // 联系客服
                        ChannelLoginResultProcess.getInstance().loginFailNotify(status, baseBean.getMessage(), callBack);
                        PlugRouter.getRouter().executeSDKFuncSync("CSPlugin", "showServiceCenter");
                        return false;
                    }

                    @Override
                    public boolean right() {
                        ChannelLoginResultProcess.getInstance().loginFailNotify(status, baseBean.getMessage(), callBack);
                        return false;
                    }
                });
                return;
            } else if ("70024".equals(status)) {
                // The restriction details arrive as JSON in message, and sid is set to the user
                // name before AccountManager handles them.
                String message = baseBean.getMessage();
                Map<String, Object> resultMap = GsonUtil.gson().fromJson(message, Map.class);
                resultMap.put("sid", userInfo.getUserName());
                AccountManager.getInstance().loginAreaStint(activity, (Map) resultMap);
            }

            // A status with no localized text is passed through unchanged. Otherwise, for example,
            // the template "XXX failed" with login text "Login" and server message "m" gives
            // status "2" and "Login failed(m)".
            String errorCodeString = SeaResUtil.getErrorCodeString(status);
            if (PreCheck.isAnyBlankOrNull(errorCodeString)) {
                ChannelLoginResultProcess.getInstance().loginFailNotify(status, baseBean.getMessage(), callBack);
            } else {
                String loginText = SeaResUtil.getString("lt_android_login_login_text");
                if (!PreCheck.isAnyBlank(loginText)) {
                    errorCodeString = errorCodeString.replace("XXX", loginText);
                }
                errorCodeString = errorCodeString + "(" + baseBean.getMessage() + ")";
                ChannelLoginResultProcess.getInstance().loginFailNotify("2", errorCodeString, callBack);
            }
        } catch (Exception e) {
            MLog.e(e);
            // Any exception ends here as status "-3" with tag [-103], including a null map parsed
            // from an 11000 or 70024 payload.
            ChannelLoginResultProcess.getInstance().loginFailNotify("-3", SeaResUtil.getString("lt_android_data_format_msg") + "[-103]", callBack);
        }
    }
}
