/*
 * Runs the switch-account flow for one activity. The constructor builds an AccountConnectDialog
 * from the login-category plugs and the current login user, and captures the language code and
 * version that every report from this instance uses. showSwitchAccountDialog pushes the dialog and
 * logs its display. A channel pick goes to dealAccountSwitch, which for a guest first shows a tip
 * offering to bind the account instead, and otherwise starts the switch through the plug router.
 * The game's result callback is static, so all instances share it, and it must be set before a
 * switch starts to receive that outcome.
 */
package com.melleria.sdk.presenter;

import android.app.Activity;

import com.melleria.sdk.base.account.UserManager;
import com.melleria.sdk.bean.UserBean;
import com.melleria.sdk.global.SdkConfigManager;
import com.melleria.sdk.overseaui.base.DialogStack;
import com.melleria.sdk.overseaui.dialog.AccountConnectDialog;
import com.melleria.sdk.overseaui.view.OverseaShowTipDialogManager;
import com.melleria.sdk.utils.LocalizationLanguageUtil;
import com.melleria.sdk.utils.ShushuLogHelper;
import com.pellarix.framework.callback.OptCallBack;
import com.pellarix.framework.callback.SingleCall;
import com.pellarix.framework.log.MLog;
import com.pellarix.framework.plug.Plug;
import com.pellarix.framework.plug.PlugRouter;

import java.util.Set;

public class SwitchAccountPresenter {

    private Activity mActivity;
    private AccountConnectDialog mAccountConnectDialog;
    private String mCurrentLanguageCode;
    private String mCurrentLanguageVersion;

    /**
     * Static so that one game listener serves every presenter instance; its value is read at the
     * moment a switch is launched.
     */
    private static OptCallBack mGameSwitchCallback;



    public SwitchAccountPresenter(Activity context) {
        mActivity = context;
        Set<Plug> loginPlugs = PlugRouter.getRouter().getPlugsByCategory("LOGIN_CATEGORY");
        UserBean loginUser = UserManager.getInstance().getLoginUser();
        // Read only once, so a language change after construction does not appear in this
        // instance's reports.
        mCurrentLanguageCode = LocalizationLanguageUtil.getInstance().getCurrentLanguage();
        mCurrentLanguageVersion = LocalizationLanguageUtil.getInstance().getCurrentVersion(mCurrentLanguageCode);
        mAccountConnectDialog = new AccountConnectDialog(context, loginPlugs,loginUser, "DIALOG_TYPE_SWITCH");

        mAccountConnectDialog.setItemClick(new SingleCall<Object>() {
            @Override
            public void call(Object obj) {
                String channelName = String.valueOf(obj);
                MLog.d("切换账号用户点击渠道:" + channelName);
                dealAccountSwitch(context,channelName);
            }
        });

        // Closing logs the close click before it pops the dialog stack for the constructor's
        // activity.
        mAccountConnectDialog.setCloseListener(new SingleCall() {
            @Override
            public void call(Object o) {
                switchAccountReport("SwitchAccount_close_btn","点击关闭按钮");
                DialogStack.getInstance().pop(context);
            }
        });
    }

    public static void setGameSwitchAccountCallback(OptCallBack callback) {
        mGameSwitchCallback = callback;
    }

    public static OptCallBack getGameSwitchAccountCallback(OptCallBack callback) {
        return mGameSwitchCallback;
    }

    public void showSwitchAccountDialog() {
        DialogStack.getInstance().push(mAccountConnectDialog, mActivity);
        switchAccountReport("SwitchAccount_show_page", "切换账号弹窗展示");
    }

    /**
     * Only GooglePlugin and FacebookPlugin, compared ignoring case, get a click report; any other
     * channel name goes ahead with no click event.
     */
    private void dealAccountSwitch(Activity activity, String channelName) {
        if(channelName.equalsIgnoreCase("GooglePlugin")) {
            switchAccountReport("SwitchAccount_switchGoogle_btn","点击谷歌渠道切换按钮");
        } else if(channelName.equalsIgnoreCase("FacebookPlugin")) {
            switchAccountReport("SwitchAccount_switchFacebook_btn","点击FB渠道切换按钮");
        }

        // Needs a non-null login user, because it is dereferenced here; only the guest flag "1"
        // brings up the tip, and any other value switches at once.
        if ("1".equals(UserManager.getInstance().getLoginUser().getIsGuest())) {
            tipSwitchAccountReport("TipSwitchAccount_show_page","切换账号提示弹窗展示页面");
            OverseaShowTipDialogManager.getInstance().showGuestSwitchTipsDialog(activity, new OverseaShowTipDialogManager.DClickListener() {
                @Override
                public boolean left() {
                    tipSwitchAccountReport("TipSwitchAccount_bindAccount_btn","点击绑定账号");
                    BindAccountPresenter.getInstance().initView(activity);
                    BindAccountPresenter.getInstance().showBindAccountDialog();
                    return true;
                }

                @Override
                public boolean right() {
                    tipSwitchAccountReport("TipSwitchAccount_confirmSwitch_btn","点击确认");
                    doAccountSwitch(channelName);
                    return true;
                }
            }, null, new SingleCall() {
                @Override
                public void call(Object o) {
                    tipSwitchAccountReport("TipSwitchAccount_back_btn","点击关闭按钮");
                    DialogStack.getInstance().pop(activity);
                }
            });
        } else {
            doAccountSwitch(channelName);
        }
    }

    /**
     * The auto-login flag is set to "0" first, so it has already changed when the asynchronous
     * switch begins; the result goes to whatever static callback is set at this moment.
     */
    private void doAccountSwitch(String channelName) {
        SdkConfigManager.getInstance().setLoginIsAuto("0");
        PlugRouter.getRouter().executeSDKFuncAsync(mGameSwitchCallback, channelName, "doSdkSwitchAccount");
    }

    private void switchAccountReport(String action, String message) {
        ShushuLogHelper.getInstance().switchAccountFuncReport("SwitchAccount",action,message,mCurrentLanguageCode,mCurrentLanguageVersion);
    }

    /**
     * Works like switchAccountReport but files the event under the "TipSwitchAccount" group, which
     * the guest tip dialog uses.
     */
    private void tipSwitchAccountReport(String action, String message) {
        ShushuLogHelper.getInstance().switchAccountFuncReport("TipSwitchAccount",action,message,mCurrentLanguageCode,mCurrentLanguageVersion);
    }
}
