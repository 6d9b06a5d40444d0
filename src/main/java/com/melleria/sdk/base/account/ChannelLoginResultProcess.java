/*
 * Turns the result of a third-party channel login into an SDK session. loginVerify posts the
 * channel credentials to the login server, and handlerChannelLoginResult branches on the returned
 * status. A successful result then passes through onLoginSuccess, the company-entity check, the
 * optional birth-year dialog and the guest bind prompt, and finishLoginSuccess hands the user JSON
 * to the caller's OptCallBack. Failures go through loginFailNotify, which reports the error and
 * delivers a status and memo JSON through that same callback's onComplete. Game, channel number
 * and login domain are read once, when the singleton is built, and every request shares them, the
 * birth-year report included.
 */
package com.melleria.sdk.base.account;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.melleria.base.constant.HttpStatusCodes;
import com.melleria.base.http.HttpNetHelper;
import com.melleria.base.utils.AesUtil;
import com.melleria.base.utils.KVUtil;
import com.melleria.base.utils.PreCheck;
import com.melleria.base.utils.SignUtil;
import com.melleria.base.utils.StringUtil;
import com.melleria.config.ConfigService;
import com.melleria.config.entity.BirthyearConfig;
import com.melleria.config.entity.GameConfig;
import com.melleria.config.entity.SdkDomainConfig;
import com.melleria.config.entity.SilentLoginConfig;
import com.melleria.sdk.base.filter.CommonFilter;
import com.melleria.sdk.bean.LoginBackBean;
import com.melleria.sdk.bean.LoginBean;
import com.melleria.sdk.bean.UserBean;
import com.melleria.sdk.constant.GlobalVariableHolder;
import com.melleria.sdk.global.SdkConfigManager;
import com.melleria.sdk.overseaui.base.DialogStack;
import com.melleria.sdk.overseaui.dialog.UserBirthYearChooseDialog;
import com.melleria.sdk.overseaui.dialog.WelcomeBar;
import com.melleria.sdk.overseaui.view.OverseaShowTipDialogManager;
import com.melleria.sdk.presenter.BindAccountPresenter;
import com.melleria.sdk.utils.AddBirthReportUtils;
import com.melleria.sdk.utils.LocalizationLanguageUtil;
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
import com.pellarix.framework.plug.PlugRouter;

import java.math.BigDecimal;
import java.util.Map;

public class ChannelLoginResultProcess {
    /**
     * The holder's create() runs the private constructor, so the configuration values below are
     * the ones present when the instance is first built by the holder.
     */
    private static final Singleton<ChannelLoginResultProcess> ChannelLoginResultProcessSingleton = new Singleton<ChannelLoginResultProcess>() {
        @Override
        public ChannelLoginResultProcess create() {
            return new ChannelLoginResultProcess();
        }
    };

    public static ChannelLoginResultProcess getInstance() {
        return ChannelLoginResultProcessSingleton.get();
    }

    /**
     * Game id, channel number and login server base URL, set by the constructor and reused by
     * every request and by the birth-year report; each stays null if its config source is absent
     * or the reads throw.
     */
    private String mGame, mChannelNo, mLoginDomain;

    private ChannelLoginResultProcess() {
        // Any exception here, such as getConfigInfo() returning null, is only logged, and fields
        // not yet assigned stay null.
        try {
            GameConfig gameConfig = ConfigService.getService().getGameInfo();
            if (gameConfig != null) {
                mGame = gameConfig.getGame();
                mChannelNo = gameConfig.getChannel();
            }

            SdkDomainConfig sdkDomainConfig = ConfigService.getService().getConfigInfo().getSdkDomainConfig();
            if (sdkDomainConfig != null) {
                mLoginDomain = sdkDomainConfig.getLoginUrl();
            }
            // When the domain config has no login URL, the CompanyentityPlugin is asked
            // synchronously for a default base URL, and its result is cast to String.
            if (PreCheck.isAnyBlankOrNull(mLoginDomain)) {
                mLoginDomain = (String) PlugRouter.getRouter().executeSDKFuncSync("CompanyentityPlugin", "getLoginDefaultUrl");
            }
        } catch (Exception e) {
            MLog.e(e);
        }
    }

    /**
     * Sends the channel login data to the login server and routes the reply to
     * handlerChannelLoginResult. url is a path appended to mLoginDomain. param is the caller's own
     * map, modified in place, and the same map object is kept for a possible retry from the
     * account-deletion branch.
     */
    public void loginVerify(final Activity activity, final String url, Map<String, String> param,
                            final String nickName, final String cid, final String channelType, String
                                    pic, final OptCallBack callBack) {
        MLog.d("登录校验" + param);
        try {
            // The channel type is recorded before any request; if storing it fails, the login
            // still goes ahead.
            SdkConfigManager.getInstance().setLoginChannelType(channelType);
        } catch (Exception e) {
            MLog.e(e);
        }

        // A null map is rejected before anything is added, with code -3 and the [-701] marker
        // appended to the memo.
        if (param == null) {
            loginFailNotify("-3", SeaResUtil.getString("lt_android_data_format_msg") +
                    "[-701]", callBack);
            return;
        }
        // These entries are added after the null check and replace any caller values under the
        // same keys.
        param.put("area", PhoneUtil.mArea);
        param.put("game", mGame);
        param.put("channelNo", mChannelNo);
        param.put("serial", PhoneUtil.getUniqueSerial(activity));
        String media = ConfigService.getService().getGameInfo().getMedia();
        param.put("media", media);
        // Plain concatenation, so url must supply its own leading separator.
        final String totalUrl = mLoginDomain + url;
        String isNew = String.valueOf(param.get("isNew"));
        // isNew equal to "1" selects the signed postJson request; any other value, including a
        // missing entry, uses the plain post() request with no sign.
        if ("1".equals(isNew)) {
            String token = String.valueOf(param.get("token"));
            // A blank token or secret is replaced by an empty string for signing only; the map
            // entries themselves are left unchanged.
            if (PreCheck.isAnyBlankOrNull(token)) {
                token = "";
            }

            String secret = String.valueOf(param.get("secret"));
            if (PreCheck.isAnyBlankOrNull(secret)) {
                secret = "";
            }

            // The sign is built from the AesUtil.G1() value, area, channel number, game, secret
            // and token, and is sent as the sign entry.
            String sign = SignUtil.getLoginAuthSign(AesUtil.G1(), PhoneUtil.mArea, mChannelNo, mGame, secret, token);
            param.put("sign", sign);
            HttpNetHelper.getInstance().supportBackupDomainsRequestForBusiness(HttpManager.getInstanse().httpRequest().postJson()
                    .url(totalUrl).setTimeout(15).addParams(param), new StringCallback() {
                        @Override
                        public void onError(Throwable throwable, long code) {
                            // A network failure reports -3 with the [-702] marker followed by the
                            // code; the unsigned path uses [-703], so the marker shows which
                            // request kind failed.
                            loginFailNotify("-3", SeaResUtil.getString("lt_android_network_abnormal_msg")
                                    + "[-702]" + code, callBack);
                        }

                        @Override
                        public void onResponse(String response, long code, double downloadBytes,
                                               double totalBytes) {
                            // The original url and param are passed on unchanged so the deletion
                            // branch can repeat this same request.
                            handlerChannelLoginResult(activity, url, param, response, nickName, cid,
                                    channelType, pic, callBack);
                        }
                    });
        } else {
            HttpNetHelper.getInstance().supportBackupDomainsRequestForBusiness(HttpManager.getInstanse().httpRequest().post()
                    .url(totalUrl).setTimeout(15).addParams(param), new StringCallback() {

                        @Override
                        public void onError(Throwable throwable, long code) {
                            loginFailNotify("-3", SeaResUtil.getString("lt_android_network_abnormal_msg")
                                    + "[-703]" + code, callBack);
                        }

                        @Override
                        public void onResponse(String response, long code, double downloadBytes,
                                               double totalBytes) {
                            handlerChannelLoginResult(activity, url, param, response, nickName, cid, channelType, pic, callBack);
                        }
                    });
        }
    }

    /**
     * Parses the server reply and dispatches on its status field. "1" means success, the
     * HttpStatusCodes constants select deletion, guest mode, ban and region interception, and any
     * other status becomes a failure. An exception anywhere in the handling ends as code 2 with an
     * exception suffix.
     */
    public void handlerChannelLoginResult(final Activity activity, final String url, final
    Map<String, String> param, String result, final String nickName, final String cid, final String channelType, final String pic, final OptCallBack callBack) {

        Map<String, String> map;
        String status = "";
        try {
            // An empty body is reported as a network problem, and a null parse result as a
            // data-format problem, both with code -3.
            if (PreCheck.isAnyBlank(result)) {
                loginFailNotify("-3", SeaResUtil.getString("lt_android_network_abnormal_msg"), callBack);
                return;
            }
            map = GsonUtil.fromJson(result, Map.class);
            if (map == null) {
                loginFailNotify("-3", SeaResUtil.getString("lt_android_data_format_msg"), callBack);
                return;
            }

            status = map.get("status");
            if ("1".equals(status)) {//登录成功
                // On success the message field holds a second JSON document as a string. It must
                // parse and contain non-blank sid and token, or the login fails with -4.
                String messageStr = map.get("message");
                if (TextUtils.isEmpty(messageStr)) {
                    loginFailNotify("-4", SeaResUtil.getString("lt_android_login_error_msg"), callBack);
                    return;
                }

                Map<String, String> messageMap = GsonUtil.fromJson(messageStr, Map.class);

                if (messageMap == null) {
                    loginFailNotify("-4", SeaResUtil.getString("lt_android_login_error_msg"), callBack);
                    return;
                }

                if (PreCheck.isAnyBlankOrNull(messageMap.get("sid"), messageMap.get("token"))) {
                    loginFailNotify("-4", SeaResUtil.getString("lt_android_login_error_msg"), callBack);
                    return;
                }

                messageMap.put("nickName", nickName);
                String token = messageMap.get("token");
                // A non-blank cookie replaces the token; for example token "a" with cookie "b"
                // leaves token "b". nickName and pic come from the caller, not the server.
                if (PreCheck.isAnyBlankOrNull(messageMap.get("cookie"))) {
                    token = messageMap.get("token");
                } else {
                    token = messageMap.get("cookie");
                }
                messageMap.put("token", token);
                messageMap.put("thirdImageUrl", pic);
                onLoginSuccess(activity, messageMap, callBack);
            } else if (HttpStatusCodes.ACCOUNT_DELETING.equals(status)) {//账号已被申请注销
                try {
                    // The deletion payload is read from the data field: loginAccess is passed on,
                    // and leftTime gives the deadline.
                    String messageStr = String.valueOf(map.get("data"));
                    Gson gson = GsonUtil.gson();
                    Map<String, String> messageMap = gson.fromJson(messageStr, Map.class);
                    String data = messageMap.get("loginAccess");
                    // 使用 BigDecimal 直接转换为字符串，避免科学计数法
                    String timeString = StringUtil.getString(messageMap.get("leftTime"));
                    BigDecimal bigDecimal = new BigDecimal(timeString);
                    String deadline = bigDecimal.toPlainString();
                    String content = map.get("message");
                    // The SingleCall re-runs loginVerify with the same url, param and callback, so
                    // the whole verification repeats when actionDeletingAccount invokes it.
                    AccountManager.getInstance().actionDeletingAccount(activity, data,
                            deadline, callBack, new SingleCall() {
                                @Override
                                public void call(Object o) {
                                    loginVerify(activity, url, param, nickName, cid, channelType, pic, callBack);
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                    loginFailNotify(status, map.get("message"), callBack);
                }

            } else if (HttpStatusCodes.ACCOUNT_NOT_ACTIVATED.equals(status)) {//进入游客模式
                // The cid, nickname and channel type are copied onto a fresh guest record, and the
                // caller's callBack goes to OverseaGuestLoginPlugin, which then delivers the
                // result. When createRegisterInfo returns null, this branch invokes no callback.
                UserBean guestUser = UserManager.getInstance().createRegisterInfo();
                if (guestUser != null) {
                    guestUser.setCid(cid);
                    guestUser.setNickName(nickName);
                    guestUser.setChannelType(channelType);
                    //海外游客模式单独处理
                    PlugRouter.getRouter().executeSDKFuncAsync(callBack, "OverseaGuestLoginPlugin", "guestLogin", guestUser, true);
                }
            } else if (HttpStatusCodes.LOGIN_ACCOUNT_BANNED.equals(status)) {
                //账号被限制下载登录
                AccountManager.getInstance().accountStopUse(activity, callBack);
            } else if (HttpStatusCodes.MAINLAND_INTERCEPT.equals(status)) {
                // The interception message is parsed like a success message. sid falls back to
                // userId, and the chosen value is written back as userId for loginAreaStint. The
                // caller is notified of the failure, with the raw message as memo, before the area
                // handling runs.
                String messageStr = map.get("message");
                Map<String, String> messageMap = GsonUtil.fromJson(messageStr, Map.class);

                if (messageMap == null) {
                    loginFailNotify(status, messageStr, callBack);
                    return;
                }
                String sid = StringUtil.getString(messageMap.get("sid"));
                if (PreCheck.isAnyBlank(sid)) {
                    sid = StringUtil.getString(messageMap.get("userId"));
                }
                messageMap.put("userId", sid);
                loginFailNotify(status, messageStr, callBack);
                //登录地区限制的特殊处理
                AccountManager.getInstance().loginAreaStint(activity, messageMap);
            } else {
                // A status with no mapped error text passes the server status and message through
                // unchanged. Mapped statuses become code 2 with the verify text plus the message
                // in parentheses, or plus the status when the message is empty; for example status
                // X with no message gives "<verify text>(X)".
                String errString = SeaResUtil.getErrorCodeString(status);
                if (TextUtils.isEmpty(errString)) {
                    loginFailNotify(status, map.get("message"), callBack);
                    return;
                }
                String errMsg = SeaResUtil.getString("lt_android_login_verify_text");
                if (TextUtils.isEmpty(map.get("message"))) {
                    loginFailNotify("2", errMsg + "(" + map.get("status") + ")", callBack);
                } else {
                    loginFailNotify("2", errMsg + "(" + map.get("message") + ")", callBack);
                }
            }
        } catch (Exception e) {
            MLog.e(e);
            loginFailNotify("2", SeaResUtil.getString("lt_android_login_error_msg") + "（exception）", callBack);
        }
    }

    /**
     * Builds the logged-in UserBean from the server message and stores it as the current user. It
     * then settles the privacy-policy report before moving on to specialLogicOfCompanyEntities.
     * Aliases are resolved here: sid or userId, token or cookie, username or userName.
     */
    public void onLoginSuccess(final Activity activity, Map<String, String> messageMap, final OptCallBack callBack) {
        try {
            final UserBean loginUser = new UserBean();
            loginUser.setGame(mGame);
            loginUser.setChannelNo(mChannelNo);
            loginUser.setStatus("1");
            loginUser.setUserId(messageMap.get("sid"));
            if (PreCheck.isAnyBlankOrNull(loginUser.getUserId())) {
                loginUser.setUserId(messageMap.get("userId"));
            }

            loginUser.setToken(messageMap.get("token"));
            if (PreCheck.isAnyBlankOrNull(loginUser.getToken())) {
                loginUser.setToken(StringUtil.getString(messageMap.get("cookie")));
            }
            String userName = messageMap.get("username");
            if (PreCheck.isAnyBlankOrNull(messageMap.get("username"))) {
                userName = messageMap.get("userName");
            }
            loginUser.setUserName(userName);
            //userName和username都需要支持
            loginUser.setUsername(loginUser.getUserName());
            loginUser.setUserpwd(messageMap.get("userpwd"));
            loginUser.setBind(messageMap.get("bind"));
            loginUser.setTimestamp(messageMap.get("timestamp"));
            // A blank age or cmtBirth becomes an empty string. cmtBirth later decides whether the
            // birth-year dialog is skipped.
            String age = String.valueOf(messageMap.get("age"));
            if (PreCheck.isAnyBlankOrNull(age)) {
                age = "";
            }
            loginUser.setAge(age);

            String cmtBirth = String.valueOf(messageMap.get("cmtBirth"));
            if (PreCheck.isAnyBlankOrNull(cmtBirth)) {
                cmtBirth = "";
            }
            loginUser.setCmtBirth(cmtBirth);
            loginUser.setPriority(String.valueOf(messageMap.get("priority")));
            loginUser.setThirdImageUrl(messageMap.get("thirdImageUrl"));
            // A missing abTest is replaced by an empty Object rather than left null.
            Object abTest = messageMap.get("abTest");
            if (abTest != null) {
                loginUser.setAbTest(abTest);
            } else {
                loginUser.setAbTest(new Object());
            }

            String priority = String.valueOf(messageMap.get("priority"));
            if (PreCheck.isAnyBlankOrNull(priority)) {
                priority = "";
            }

            loginUser.setMemo(SeaResUtil.getString("lt_android_login_success_msg"));
            loginUser.setNickName(messageMap.get("nickName"));
            loginUser.setIsGuest(String.valueOf(messageMap.get("isGuest")));
            // channelType is read from the message map. When the map comes from
            // handlerChannelLoginResult it holds the server message plus nickName, token and
            // thirdImageUrl, so the value comes from the server reply.
            String channelType = String.valueOf(messageMap.get("channelType"));
            loginUser.setChannelType(channelType);
            loginUser.setPriority(priority);

            // isGuest is derived only when the server left it blank. No priority gives "0".
            // Priority "0" gives "1" if channelType is also "0", and "0" otherwise. Any other
            // priority leaves isGuest as it was. For example, priority "0" with channelType "0"
            // marks a guest, which later triggers the bind prompt.
            if (PreCheck.isAnyBlankOrNull(loginUser.getIsGuest())) {
                if (PreCheck.isAnyBlankOrNull(priority)) {
                    loginUser.setIsGuest("0");
                } else {
                    if ("0".equals(priority)) {
                        if ("0".equals(channelType)) {
                            loginUser.setIsGuest("1");
                        } else {
                            loginUser.setIsGuest("0");
                        }
                    }
                }
            }

            // The user is saved and made the current login before the policy and dialog steps, so
            // it stays the active user even if a later step fails.
            UserManager.getInstance().saveNewUser(loginUser);//保存到本地缓存
            UserManager.getInstance().setLoginUser(loginUser);
            final String sendAccount = loginUser.getUserId();
            //隐私协议判断逻辑
            boolean isPolicyNotReportYet = !UserManager.getInstance().isSeaPolicyAgreementReport(sendAccount);
            if (isPolicyNotReportYet) {
                MLog.d("sid=" + sendAccount + "隐私协议同意未上报");
                if (SdkConfigManager.getInstance().isThisTimeShowSeaPolicy()) {
                    MLog.d("进行首次弹窗同意的上报");
                    PlugRouter.getRouter().executeSDKFuncSync("PolicyPlugin", "reportPolicy", sendAccount, true);
                    SdkConfigManager.getInstance().setThisTimeShowSeaPolicy(false);
                    specialLogicOfCompanyEntities(activity, loginUser, false, callBack);
                } else {
                    PlugRouter.getRouter().executeSDKFuncAsync(new OptCallBack() {
                        @Override
                        public void onComplete(Object jsonResponse, Object... objects) {
                            specialLogicOfCompanyEntities(activity, loginUser, false, callBack);
                        }

                        @Override
                        public void onError(Throwable error) {
                            // If the dialog cannot be shown, the login ends with code 2, although
                            // the user was already saved above.
                            loginFailNotify("2", "拉起协议弹窗失败", callBack);
                        }
                    }, "PolicyPlugin", "showDialog", activity, loginUser, "DIALOG_TYPE_AFTER_LOGIN");
                }
            } else {
                specialLogicOfCompanyEntities(activity, loginUser, false, callBack);
            }
        } catch (Exception e) {
            MLog.e(e);
            loginFailNotify("2", SeaResUtil.getString("lt_android_data_format_msg"), callBack);
        }
    }

    /**
     * Runs a company-entity check before the birth-year step. For the gzone entity,
     * GzoneLoginPlugin must answer "1", and any other answer fails with -1 and the [-501] marker.
     * A plugin error, or any Throwable here, lets the login continue.
     */
    public void specialLogicOfCompanyEntities(final Activity activity, final UserBean loginUser,
                                              final boolean isRegister, final OptCallBack callBack) {
        try {
            // String.valueOf turns a null plugin result into the text "null", which simply fails
            // the gzone comparison.
            String corporateName = String.valueOf(PlugRouter.getRouter().executeSDKFuncSync("CompanyentityPlugin", "getCorporateName"));
            MLog.d(String.format("是【%s】主体", corporateName));
            if ("gzone".equalsIgnoreCase(corporateName)) {
                PlugRouter.getRouter().executeSDKFuncAsync(new OptCallBack() {
                    @Override
                    public void onComplete(Object jsonResponse, Object... objects) {
                        if ("1".equals(String.valueOf(jsonResponse))) {
                            showAgeDialogAfterPrivacy(activity, loginUser, false, callBack);
                        } else {
                            loginFailNotify("-1", SeaResUtil.getString("lt_android_login_auth_fail_msg") + "[-501]", callBack);
                        }
                    }

                    @Override
                    public void onError(Throwable error) {
                        showAgeDialogAfterPrivacy(activity, loginUser, false, callBack);
                    }

                }, "GzoneLoginPlugin", "dealGzoneLogic", loginUser);
            } else {
                showAgeDialogAfterPrivacy(activity, loginUser, false, callBack);
            }
        } catch (Throwable e) {
            showAgeDialogAfterPrivacy(activity, loginUser, false, callBack);
        }
    }

    /**
     * Shows the birth-year dialog only when no shown flag is stored for this user id and
     * isNeedOpenBirthYearView returns true; otherwise it goes straight to finalAfterLoginSuccess.
     * The flag is written right after the push, so closing the dialog without choosing still
     * counts as shown.
     */
    public void showAgeDialogAfterPrivacy(Activity activity, UserBean loginUser, boolean isRegister, OptCallBack callBack) {
        ShushuLogHelper.getInstance().setUser(loginUser);
        if (!isBirthYearChooseExist(loginUser.getUserId()) && isNeedOpenBirthYearView(loginUser.getCmtBirth())) {
            //显示年龄选择的弹框后，存储值为true
            UserBirthYearChooseDialog userBirthYearChooseDialog = new UserBirthYearChooseDialog(activity, new SingleCall() {
                @Override
                public void call(Object o) {
                    // Only an Integer result is reported as the birth year; the dialog is popped
                    // and login continues either way. Back and close share a listener that
                    // continues without any report.
                    if (o instanceof Integer) {
                        addBirthReport(activity, (Integer) o, loginUser);
                    }
                    DialogStack.getInstance().pop(activity);
                    finalAfterLoginSuccess(activity, loginUser, isRegister, callBack);
                }
            });
            SingleCall singleCall = new SingleCall() {
                @Override
                public void call(Object o) {
                    finalAfterLoginSuccess(activity, loginUser, isRegister, callBack);
                }
            };
            userBirthYearChooseDialog.setBackListener(singleCall);
            userBirthYearChooseDialog.setCloseListener(singleCall);
            DialogStack.getInstance().push(userBirthYearChooseDialog, activity);
            KVUtil.getKVService().getDefaultKV().putBoolean("birth_year_" + loginUser.getUserId(), true);
        } else {
            finalAfterLoginSuccess(activity, loginUser, isRegister, callBack);
        }
    }

    /**
     * 每个主体的登录成功的收尾处理
     *
     * @param activity
     * @param loginUser
     */
    public void finalAfterLoginSuccess(Activity activity, UserBean loginUser,
                                       boolean isRegister, OptCallBack callBack) {
        // A guest skips the bind prompt when silent login status is "1", or "2" with the
        // silent-login config switch at "1". Otherwise the guest bind guide is shown, and each of
        // its four exits calls finishLoginSuccess. Non-guests finish directly.
        if ("1".equals(loginUser.getIsGuest())) {
            if ("1".equals(GlobalVariableHolder.getInstance().getSilentLoginStatus())) {
                DialogStack.getInstance().pop(activity);
                finishLoginSuccess(activity, loginUser, callBack);
                return;
            } else if ("2".equals(GlobalVariableHolder.getInstance().getSilentLoginStatus())) {
                SilentLoginConfig config = ConfigService.getService().getConfigInfo().getSilentLoginConfig();
                if (config != null) {
                    if ("1".equals(config.getSdkSwitch())) {
                        DialogStack.getInstance().pop(activity);
                        finishLoginSuccess(activity, loginUser, callBack);
                        return;
                    }
                }
            }
            //游客登录显示游客绑定引导页
            OverseaShowTipDialogManager.getInstance().showGuestGotoBind(activity, new OverseaShowTipDialogManager.DClickListener() {
                @Override
                public boolean left() {
                    finishLoginSuccess(activity, loginUser, callBack);
                    return false;
                }

                @Override
                public boolean right() {
                    // The right-hand choice completes the login first, then opens the bind dialog
                    // if a user is logged in or shows a not-logged-in toast. It returns true to
                    // the dialog manager, where the left choice returns false.
                    finishLoginSuccess(activity, loginUser, callBack);

                    //跳转绑定界面
                    if (UserManager.getInstance().isUserLogin()) {
                        BindAccountPresenter.getInstance().initView(activity);
                        BindAccountPresenter.getInstance().showBindAccountDialog();
                    } else {
                        Toast.makeText(activity, SeaResUtil.getString("lt_android_no_login_msg"), Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
            }, new SingleCall() {
                @Override
                public void call(Object o) {
                    finishLoginSuccess(activity, loginUser, callBack);
                }
            }, new SingleCall() {
                @Override
                public void call(Object o) {
                    finishLoginSuccess(activity, loginUser, callBack);
                }
            });
            return;
        }
        finishLoginSuccess(activity, loginUser, callBack);
    }

    /**
     * Delivers the successful result. The user is serialized, passed through CommonFilter and
     * given to callBack.onComplete. The login is then reported, a Login_Success event carrying a
     * LoginBean is posted on MBus, and the welcome bar is shown. completed records whether
     * onComplete already ran.
     */
    private void finishLoginSuccess(Activity activity, UserBean loginUser, OptCallBack callBack) {
        boolean completed = false;
        try {
            //清除所有的弹窗，这个地方还是要进行一次弹窗栈清除的（保底的），防止出现同时弹多个弹窗的情况
            DialogStack.getInstance().clear();
            if (callBack != null) {
                String loginCallBackJson = GsonUtil.toJson(loginUser);
                String filterJsonData = CommonFilter.getInstance().loginCallBackFilter(loginCallBackJson);
                callBack.onComplete(filterJsonData);
                completed = true;
                MLog.d(filterJsonData);
            }
            //埋点上报sdk登录
            ShushuLogHelper.getInstance().doSdkLoginResultReport("成功");
            ShushuLogHelper.getInstance().doSwitchAccountChangeReport();
            LoginBean loginBean = new LoginBean();
            loginBean.setUserBean(loginUser);
            MBusEvent<LoginBean> event = new MBusEvent<LoginBean>();
            event.setMsgType("Login_Success");
            event.setData(loginBean);
            MBus.getDefault().post(event);
            // The welcome name falls back from nickname to the localized guest label for guests,
            // or to the user id for others; the log line below prints the raw nickname, which may
            // be empty.
            String tmpName = loginUser.getNickName();
            if (TextUtils.isEmpty(tmpName)) {
                if ("1".equals(loginUser.getIsGuest())) {
                    tmpName = SeaResUtil.getString("lt_login_common_account_center_guest");
                } else {
                    tmpName = loginUser.getUserId();
                }
            }
            MLog.d("ChannelLoginResultProcess_finishLoginSuccess_welcomeBar: " + loginUser.getNickName());
            WelcomeBar welcomeBar = new WelcomeBar(activity);
            welcomeBar.show(tmpName);

        } catch (Exception e) {
            MLog.e(e);
            // A failure after onComplete, e.g. in the welcome bar, is only logged.
            if (callBack != null && !completed) {
                callBack.onError(e);
            }
        }
    }


    /**
     * 登录校验 , 登录失败 , 正式业务通知
     *
     * @param type    状态码
     * @param memo    具体描述
     * @param callBack 回调
     */
    public void loginFailNotify(String type, String memo, OptCallBack callBack) {
        // Passes an empty channel type, so this form never changes the recorded login channel
        // type.
        loginFailNotify("", type, memo, callBack);
    }

    /**
     * Reports a failed login. It closes the progress indicator, records the channel type when one
     * is given and logs the result. It then gives callBack a LoginBackBean JSON through
     * onComplete, not onError; for example type "-3" and memo M give status "-3" and memo M. With
     * a null callBack, only the dismissal and the report happen.
     */
    public void loginFailNotify(String channeltype, String type, String memo, OptCallBack callBack) {
        ProgressUtil.dismiss();
        try {
            if (!PreCheck.isAnyBlankOrNull(channeltype)) {
                SdkConfigManager.getInstance().setLoginChannelType(channeltype);
            }
        } catch (Exception e) {
            MLog.e(e);
        }
        ShushuLogHelper.getInstance().doSdkLoginResultReport("登录失败:" + memo + " , " + type);
        if (callBack == null) {
            return;
        }
        // If onComplete itself throws, the same callback also receives onError, so a caller can
        // see both calls for one failure.
        try {
            LoginBackBean loginBackBean = new LoginBackBean();
            loginBackBean.setStatus(String.valueOf(type));
            loginBackBean.setMemo(memo);

            String jsonValue = GsonUtil.toJson(loginBackBean);
            MLog.d(jsonValue);
            callBack.onComplete(jsonValue);
        } catch (Exception e) {
            //callBack时出现异常,则回调onError
            callBack.onError(e);
            MLog.e(e);
        }
    }

    /**
     * 判断该用户是否已显示过生日年份选择弹框
     *
     * @param userId 用户id
     * @return
     */
    private boolean isBirthYearChooseExist(String userId) {
        // Reads the flag that showAgeDialogAfterPrivacy writes under birth_year_ plus the user id.
        // A read error returns false, which lets the dialog be shown again.
        try {
            return KVUtil.getKVService().getDefaultKV().getBoolean("birth_year_" + userId);
        } catch (Exception exception) {
            MLog.e(exception);
            return false;
        }
    }

    /**
     * 生日年龄的填写弹框显示配置：设置时，请严格遵守统一配置的语言代码：例子：en,ja或者en（如果需要显示多种语言版本，则中间用英文的","逗号分隔；需要全部语言统一匹配，则"all"代表所有的语言，此处的语言根据LocalizationLanguageUtil文件中的定义获取的语言代码标识
     *
     * @param cmtBirth 当服务器返回不为空，且一定为“1”的时候，代表不用弹后继的“填写年龄”的弹框
     * @return true 需要弹框
     */
    private boolean isNeedOpenBirthYearView(String cmtBirth) {
        //这个地方处理逻辑：当服务器返回不为空，且一定为“1”的时候，代表不用弹后继的“填写年龄”的弹框
        if (!PreCheck.isAnyBlank(cmtBirth)) {
            // A cmtBirth of exactly "1" skips the dialog; a blank or any other value falls through
            // to the language config.
            if ("1".equals(cmtBirth)) {
                return false;
            }
        }
        // A missing config, a blank language list or any exception keeps the dialog off.
        try {
            BirthyearConfig config = ConfigService.getService().getConfigInfo().getBirthyearConfig();
            if (config == null) {
                MLog.d("birthyear 配置为空，暂不开启");
                return false;
            }
            String languages = config.getLanguage();
            if (PreCheck.isAnyBlank(languages)) {
                return false;
            }
            // The list is split on commas without trimming, so "en,ja" matches a current language
            // of "ja", while "en, ja" compares " ja" and does not match. An "all" entry enables
            // every language.
            String[] languageArray = languages.split(",");
            String currentLanguage = LocalizationLanguageUtil.getInstance().getCurrentLanguage();
            if (languageArray != null && languageArray.length > 0 && !PreCheck.isAnyBlank(currentLanguage)) {
                for (String language : languageArray) {
                    if ("all".equals(language)) {
                        //"all"代表所有语言都开启
                        return true;
                    } else if (currentLanguage.equals(language)) {
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            MLog.e(ex);
        }
        return false;
    }

    /**
     * Posts the chosen birth year to the addBirth path on the login domain. A blank reply, or one
     * without "success", stores the parameter JSON through saveFailData for a later push. A null
     * parameter map is only logged.
     */
    private void addBirthReport(final Activity activity, int year, final UserBean userBean) {
        try {
            String url = mLoginDomain + "/login/addBirth.do";
            String birthYear = year + "";
            final Map<String, String> params = AddBirthReportUtils.getAddBirthReportParams(activity, birthYear, userBean);
            if (params != null) {
                // The JSON is built before the request so that the exact parameters sent can be
                // stored if the reply counts as a failure.
                final String paramJson = new Gson().toJson(params);
                AddBirthReportUtils.getInstance().report(url, params, new SingleCall<String>() {
                    @Override
                    public void call(String response) {
                        if (PreCheck.isAnyBlank(response) || !response.contains("success")) {
                            // 存入本地，待下次推送
                            AddBirthReportUtils.getInstance().saveFailData(paramJson);
                        } else {
                            MLog.d("年龄上报推送成功");
                        }
                    }
                });
            } else {
                MLog.d("上报addBirth失败，params=null");
            }
        } catch (Exception e) {
            MLog.e(e);
        }
    }
}
