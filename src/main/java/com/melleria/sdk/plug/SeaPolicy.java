/*
 * Runs the overseas privacy-policy flow. At application start it registers an interceptor that
 * loads game info and shows the first-run policy dialog. The dialog's result is passed back to the
 * interceptor's callback. showPolicyDialog chooses one of three dialogs from the dialogType
 * string. It pushes the dialog onto DialogStack, and the dialog's listeners pop it, report, clear
 * flags, log out or end the process. The shared mContext is set by beforeInit and
 * showPolicyDialog, and mUserId is set by showPolicyDialog and the login event. Dialogs, links and
 * reports all read these two fields.
 */
package com.melleria.sdk.plug;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.widget.Toast;

import com.melleria.base.constant.BaseConstant;
import com.melleria.base.utils.KVUtil;
import com.melleria.base.utils.PreCheck;
import com.melleria.config.ConfigService;
import com.melleria.sdk.base.account.UserManager;
import com.melleria.sdk.bean.LoginBean;
import com.melleria.sdk.bean.UserBean;
import com.melleria.sdk.global.SdkConfigManager;
import com.melleria.sdk.overseaui.base.DialogStack;
import com.melleria.sdk.plug.utils.PolicyUtil;
import com.melleria.sdk.plug.utils.ReportPolicyUtil;
import com.melleria.sdk.plug.view.AccountCenterPrivacyDialog;
import com.melleria.sdk.plug.view.SeaLoginPrivacyProtocolDialog;
import com.melleria.sdk.plug.view.SeaPolicyProtocolsDialog;
import com.melleria.sdk.utils.BusinessUtil;
import com.melleria.sdk.utils.LocalizationLanguageUtil;
import com.melleria.sdk.utils.SeaResUtil;
import com.melleria.sdk.utils.ShushuLogHelper;
import com.pellarix.framework.callback.OptCallBack;
import com.pellarix.framework.callback.SingleCall;
import com.pellarix.framework.eventbus.MBusEvent;
import com.pellarix.framework.eventbus.Subscribe;
import com.pellarix.framework.eventbus.ThreadMode;
import com.pellarix.framework.intercept.InterceptDepatch;
import com.pellarix.framework.log.MLog;
import com.pellarix.framework.plug.Plug;
import com.pellarix.framework.plug.annotation.APlug;
import com.pellarix.framework.plug.annotation.APlugFunc;

/**
 * @Description: 海外隐私政策
 **/

@APlug(name = "PolicyPlugin")
public class SeaPolicy extends Plug {
    /**
     * Must be an Activity whenever a dialog is shown, because each dialog branch casts it.
     */
    private Context mContext;
    /**
     * Starts empty so the account-center check treats "no login yet" as blank. It is cleared again
     * on Login_Out.
     */
    private String mUserId = "";
    private String mUserName = "";
    private String mGameName;
    private String mGame;
    private String mChannelNo;
    private String mSdkVersion;
    private UserBean mUserBean = new UserBean();

    @Override
    public void initOnApplication(Application application) {
        // When the interceptor runs, it first fills mContext and the game info, then shows the
        // first-run dialog. The dialog's code and data are forwarded unchanged to the
        // interceptor's callBack, so that callBack sees "1" on agreement or an error.
        InterceptDepatch.intercept().register(BaseConstant.PRIORITY_SEA_POLICY, false, (context, data, callBack) -> {
            beforeInit(context);
            showPolicyDialog(new OptCallBack() {
                @Override
                public void onComplete(Object code, Object... datas) {
                    callBack.onComplete(code, datas);
                }

                @Override
                public void onError(Throwable errorInfo) {
                    callBack.onError(errorInfo);
                }
            }, context, null, "DIALOG_TYPE_FIRST");
        });
    }

    /**
     * Stores the context and reads four game-info values from ConfigService. Any failure is only
     * logged, so those fields may stay null.
     */
    public void beforeInit(Context context) {
        mContext = context;
        try {
            mGameName = ConfigService.getService().getGameInfo().getGameName();
            mGame = ConfigService.getService().getGameInfo().getGame();
            mChannelNo = ConfigService.getService().getGameInfo().getChannel();
            mSdkVersion = ConfigService.getService().getGameInfo().getSdkVer();
        } catch (Exception e) {
            MLog.e("SeaPolicy_beforeInit:", e);
        }
    }

    /**
     * Delivered on the main thread. Any exception, for example null event data, is logged and
     * swallowed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MBusEvent<LoginBean> event) {
        try{
            if ("Login_Success".equals(event.getMsgType())) {
                mUserId = event.getData().getUserBean().getUserId();
                // After a successful login, reportFailSeaPolicy runs for "agree" and then for
                // "withdraw".
                ReportPolicyUtil.getInstance().reportFailSeaPolicy("agree");
                ReportPolicyUtil.getInstance().reportFailSeaPolicy("withdraw");
            }
            if ("Login_Out".equals(event.getMsgType())) {
                mUserName = "";
                mUserId = "";
            }
        }catch (Exception e){
            MLog.e(e);
        }
    }

    /**
     * 显示策略
     *
     * @param callBack   结果回调
     * @param context    弹窗所用的context，必须是activity
     * @param userBean   账号
     * @param dialogType DIALOG_TYPE_FIRST -- 首次 / DIALOG_TYPE_AFTER_LOGIN -- 登录后 / DIALOG_TYPE_ACCOUNT_CENTER -- 账号中心
     */
    @APlugFunc("showDialog")
    public void showPolicyDialog(final OptCallBack callBack, Context context, UserBean userBean, String dialogType) {
        // Any exception, including a ClassCastException when mContext is not an Activity, ends in
        // the catch below and reaches callBack.onError. An unrecognised dialogType does nothing
        // and never calls the callback.
        try {
            if (userBean != null) {
                mUserBean = userBean;
                mUserId = userBean.getUserId();
            }
            if (context != null) {
                mContext = context;
            }
            if ("DIALOG_TYPE_FIRST".equals(dialogType)) {
                // The dialog appears only while UserManager reports that the first policy does not
                // exist yet. Otherwise the else branch completes with "1" straight away.
                if (!UserManager.getInstance().isSeaFirstPolicyExist((Activity) mContext)) {
                    SeaPolicyProtocolsDialog dialog = new SeaPolicyProtocolsDialog((Activity) mContext);
                    dialog.setConfirmListener(new SingleCall() {
                        @Override
                        public void call(Object params) {
                            // On agreement, the flag oversea_first_policy_is_dialog_exist is saved
                            // in oversea_policy_tags_file. The caller then gets "1" before the
                            // dialog is popped.
                            SdkConfigManager.getInstance().setThisTimeShowSeaPolicy(true);
                            KVUtil.getKVService().getCustomizeKV("oversea_policy_tags_file").putBoolean("oversea_first_policy_is_dialog_exist", true);
                            if (callBack != null) {
                                callBack.onComplete("1");
                            }
                            DialogStack.getInstance().pop(mContext);
                        }
                    });
                    dialog.setCancelListener(new SingleCall() {
                        @Override
                        public void call(Object params) {
                            DialogStack.getInstance().pop(mContext);
                            // Declining the first-run policy finishes the activity and terminates
                            // the process. Pressing back does the same.
                            killProcessAndExit((Activity) mContext);
                        }
                    });
                    dialog.setCancelable(true);
                    dialog.setBackListener(new SingleCall() {
                        @Override
                        public void call(Object params) {
                            DialogStack.getInstance().pop(mContext);
                            killProcessAndExit((Activity) mContext);
                        }
                    });
                    DialogStack.getInstance().push(dialog, mContext);

                    //记录首次隐私协议展示时的语言与版本
                    String currentLanguage = LocalizationLanguageUtil.getInstance().getCurrentLanguage();
                    String currentVersion = LocalizationLanguageUtil.getInstance().getCurrentVersion(currentLanguage);
                    LocalizationLanguageUtil.getInstance().setFirstPrivacyLanguageVersion(currentVersion);
                    LocalizationLanguageUtil.getInstance().setFirstPrivacyLanguageCode(currentLanguage);
                    String readPrivacyProtocol = SeaResUtil.getString("lt_privacy_common_read_protocol");
                    LocalizationLanguageUtil.getInstance().setFirstPrivacyInfo(readPrivacyProtocol);

                    //数数日志上报
                    ShushuLogHelper.getInstance().showFirstPolicyDialogReport();
                } else {
                    if (callBack != null) {
                        callBack.onComplete("1");
                    }
                }
            } else if ("DIALOG_TYPE_AFTER_LOGIN".equals(dialogType)) {
                // In the post-login dialog, confirm calls reportSeaPolicy with mUserId and false,
                // pops the dialog and completes with null.
                SeaLoginPrivacyProtocolDialog dialog = new SeaLoginPrivacyProtocolDialog((Activity) mContext);
                dialog.setConfirmListener(new SingleCall() {
                    @Override
                    public void call(Object params) {
                        ReportPolicyUtil.getInstance().reportSeaPolicy(mUserId, false);
                        DialogStack.getInstance().pop(mContext);
                        if (callBack != null) {
                            callBack.onComplete(null);
                        }
                    }
                });
                dialog.setCancelListener(new SingleCall() {
                    @Override
                    public void call(Object params) {
                        // Cancel and back only call reportDisagreeSeaPolicy. They do not pop the
                        // dialog or notify callBack.
                        ReportPolicyUtil.getInstance().reportDisagreeSeaPolicy(mUserId, (Activity) mContext, "不同意相关政策");
                    }
                });
                dialog.setCancelable(true);
                dialog.setBackListener(new SingleCall() {
                    @Override
                    public void call(Object params) {
                        ReportPolicyUtil.getInstance().reportDisagreeSeaPolicy(mUserId, (Activity) mContext, "不同意相关政策");
                    }
                });
                DialogStack.getInstance().push(dialog,mContext);
            } else if ("DIALOG_TYPE_ACCOUNT_CENTER".equals(dialogType)) {
                // This dialog is not cancelable, so the cancel listener is its only exit path
                // written here.
                AccountCenterPrivacyDialog dialog = new AccountCenterPrivacyDialog((Activity) mContext);
                dialog.setCancelListener(new SingleCall() {
                    @Override
                    public void call(Object params) {
                        // With a non-blank user id, the listener clears the stored policy flags,
                        // logs out and reports. With no id, for example before login, it shows a
                        // toast instead.
                        if (!PreCheck.isAnyBlankOrNull(mUserId)) {
                            disagreePrivacyPolicy(mUserId);
                            UserManager.getInstance().userLogout();
                            ReportPolicyUtil.getInstance().reportDisagreeSeaPolicy(mUserId, (Activity) mContext, "取消授权并退出");
                        } else {
                            Toast.makeText(mContext, SeaResUtil.getString("lt_android_data_format_msg"), Toast.LENGTH_LONG).show();
                        }
                    }
                });
                dialog.setCancelable(false);
                DialogStack.getInstance().push(dialog, mContext);
            }
        } catch (Exception e) {
            MLog.e("SeaPolicy_showPolicyDialog:", e);
            if (callBack != null) {
                callBack.onError(e);
            }
        }
    }

    @APlugFunc
    public void showLicense() {
        // Reads mContext, which has to be set earlier by beforeInit or showPolicyDialog. Type 2 is
        // passed here, and showPrivacy passes type 1.
        String licenseUrl = PolicyUtil.getPrivacyProtocolUrl(mContext,2);
        BusinessUtil.openSDKActivity(mContext, licenseUrl);
    }

    @APlugFunc
    public void showPrivacy() {
        String privacyUrl = PolicyUtil.getPrivacyProtocolUrl(mContext,1);
        BusinessUtil.openSDKActivity(mContext, privacyUrl);
    }

    /**
     * 上报隐私政策状态
     * @param accountId      账号id
     * @param isAgreePrivacy 是否同意隐私政策
     */
    @APlugFunc("reportPolicy")
    public void reportPolicy(String accountId, boolean isAgreePrivacy) {
        // Forwards both arguments unchanged to ReportPolicyUtil.reportSeaPolicy.
        ReportPolicyUtil.getInstance().reportSeaPolicy(accountId,isAgreePrivacy);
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
    public void init(Context context) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * Writes false to a key in the default store and to the per-account key, for example
     * policyReport_42 for account 42.
     */
    private void disagreePrivacyPolicy(String accountId) {
        // 清除隐私政策同意标记
        KVUtil.getKVService().getDefaultKV().putBoolean("policy_exist_type_", false);
        // 清除该账号的上报标记
        KVUtil.getKVService().getCustomizeKV("oversea_policy_tags_file").putBoolean("policyReport_" + accountId, false);
    }

    /**
     * finish runs only for a non-null activity. System.exit(0) runs in every case and ends the
     * whole process.
     */
    private void killProcessAndExit(final Activity activity) {
        if (activity != null) {
            activity.finish();
        }
        System.exit(0);
    }
}
