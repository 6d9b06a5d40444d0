/*
 * Runs the account-binding flow as one shared presenter. initView builds an AccountConnectDialog
 * from the login-category plugs and the current login user, and showBindAccountDialog pushes that
 * dialog onto the DialogStack. A channel picked in the dialog goes to startBind, where the plug
 * router runs the bind asynchronously and returns the result to mSDKBindCallback. That callback
 * notifies the game's listener and sends an analytics event through bindAccountReport. initView
 * must run before showBindAccountDialog, because the dialog is only created there.
 */
package com.melleria.sdk.presenter;

import android.app.Activity;
import android.widget.Toast;

import com.melleria.base.utils.PreCheck;
import com.melleria.sdk.base.account.UserManager;
import com.melleria.sdk.bean.UserBean;
import com.melleria.sdk.overseaui.base.DialogStack;
import com.melleria.sdk.overseaui.dialog.AccountConnectDialog;
import com.melleria.sdk.utils.LocalizationLanguageUtil;
import com.melleria.sdk.utils.ShushuLogHelper;
import com.pellarix.framework.base.GsonUtil;
import com.pellarix.framework.callback.OptCallBack;
import com.pellarix.framework.callback.SingleCall;
import com.pellarix.framework.log.MLog;
import com.pellarix.framework.plug.Plug;
import com.pellarix.framework.plug.PlugRouter;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BindAccountPresenter {


    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile BindAccountPresenter mInstance;
    private AccountConnectDialog mAccountConnectDialog;
    private Activity mActivity;
    /**
     * Listener set by the game; it may be null, and it is told of a bind only when the result
     * status is "1" or the call fails with an exception.
     */
    private OptCallBack mGameBindCallback;
    /**
     * Language code and version are cached by the first report that reads them, and the pair is
     * read again while the code is still blank.
     */
    private String mCurrentLanguageCode;
    private String mCurrentLanguageVersion;

    public static BindAccountPresenter getInstance() {
        if (mInstance == null) {
            synchronized (BindAccountPresenter.class) {
                if (mInstance == null) {
                    mInstance = new BindAccountPresenter();
                }
            }
        }
        return mInstance;
    }

    private BindAccountPresenter() {

    }
    /**
     * Each call replaces the dialog and the stored activity with a fresh snapshot of the login
     * plugs and login user, so it should be repeated when either may have changed; the close
     * listener pops the dialog stack for the activity passed here.
     */
    public void initView(Activity context) {
        mActivity = context;
        Set<Plug> loginPlugs = PlugRouter.getRouter().getPlugsByCategory("LOGIN_CATEGORY");
        UserBean loginUser = UserManager.getInstance().getLoginUser();
        mAccountConnectDialog = new AccountConnectDialog(mActivity, loginPlugs, loginUser, "DIALOG_TYPE_BIND");
        mAccountConnectDialog.setItemClick(new SingleCall<Object>() {
            @Override
            public void call(Object obj) {
                String channelName = String.valueOf(obj);
                startBind(channelName);
            }
        });
        mAccountConnectDialog.setCloseListener(new SingleCall() {
            @Override
            public void call(Object o) {
                DialogStack.getInstance().pop(context);
            }
        });
    }

    public void showBindAccountDialog() {
        DialogStack.getInstance().push(mAccountConnectDialog, mActivity);
    }

    public void startBind(String channelName) {
        // The result goes to mSDKBindCallback, which is the only path to the game listener.
        PlugRouter.getRouter().executeSDKFuncAsync(mSDKBindCallback, channelName, "doSdkBindAccount");
    }


    private OptCallBack mSDKBindCallback = new OptCallBack() {

        @Override
        public void onComplete(Object obj, Object... params) {
            MLog.d("绑定结果：" + obj);
            // A null map, or one without "status", ends the handling here with no report and no
            // game callback.
            Map map = GsonUtil.fromJson(String.valueOf(obj), Map.class);
            if (map != null && map.containsKey("status")) {
                String status = String.valueOf(map.get("status"));
                // Only the exact text "1" counts as success; any other status is a failure, and
                // its "message" is shown as a short toast when it is not blank.
                if("1".equals(status)) {
                    if (mGameBindCallback != null) {
                        mGameBindCallback.onComplete(String.valueOf(obj));
                    }
                    bindAccountReport("BindAccount_Success","绑定账号成功",map);
                } else {
                    String message = String.valueOf(map.get("message"));
                    if (!PreCheck.isAnyBlankOrNull(message))
                        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                    bindAccountReport("BindAccount_Fail","绑定账号失败",map);
                }
            }
        }

        @Override
        public void onError(Throwable throwable) {
            MLog.e("个人中心绑定账号失败", throwable);
            if (mGameBindCallback != null) {
                mGameBindCallback.onError(throwable);
            }
            // An exception brings no server map, so a new map carries a fixed error marker for the
            // failure event.
            Map map = new HashMap();
            map.put("errorMessage", "exception[-501]");
            bindAccountReport("BindAccount_Fail","绑定账号失败",map);
        }

    };

    public void setGameBindAccountCallback(OptCallBack callback) {
        mGameBindCallback = callback;
    }

    /**
     * Adds the language fields to the given map, which for results is the map parsed from the bind
     * response, and sends the event under the "BindAccount" group.
     */
    private void bindAccountReport(String action, String message, Map<String,Object> paramsMap) {
        try {
            if(PreCheck.isAnyBlankOrNull(mCurrentLanguageCode)) {
                mCurrentLanguageCode = LocalizationLanguageUtil.getInstance().getCurrentLanguage();
                mCurrentLanguageVersion = LocalizationLanguageUtil.getInstance().getCurrentVersion(mCurrentLanguageCode);
            }
        } catch (Exception e) {
            MLog.e(e);
        }
        if(paramsMap == null) {
            paramsMap = new HashMap<String,Object>();
        }
        paramsMap.put("languageCode", mCurrentLanguageCode);
        paramsMap.put("languageVer", mCurrentLanguageVersion);
        ShushuLogHelper.getInstance().bindAccountFuncReport("BindAccount",action,message,paramsMap);
    }

}
