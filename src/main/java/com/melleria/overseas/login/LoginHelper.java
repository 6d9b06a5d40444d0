/*
 * A lazily created singleton that keeps the activity used for account-manager calls. setContext
 * must run before login, the account center or the account views, because those pass the stored
 * activity to the account manager. logout instead asks every plugin in the LOGIN_CATEGORY set to
 * sign out, and reports an error when that set is empty.
 */
package com.melleria.overseas.login;

import android.app.Activity;
import android.content.Context;

import com.melleria.sdk.base.account.AccountManager;
import com.pellarix.framework.callback.OptCallBack;
import com.pellarix.framework.log.MLog;
import com.pellarix.framework.plug.Plug;
import com.pellarix.framework.plug.PlugRouter;

import java.util.Set;

public class LoginHelper {

    public static LoginHelper getInstance() {
        // The holder class is loaded on the first getInstance call, so the instance is built once
        // under class-initialisation locking.
        return LoginHelper.LoginHolder.INSTANCE;
    }

    public void setContext(Context context) {
        try {
            // A context that is not an Activity makes the cast throw ClassCastException. That is
            // logged and leaves the previous activity in place.
            mActivity = (Activity) context;
        } catch (Exception e) {
            MLog.e(e);
        }
    }

    public void login(OptCallBack optCallBack) {
        AccountManager.getInstance().login(mActivity,optCallBack);
    }

    public void accountCenter() {
        AccountManager.getInstance().accountCenter(this.mActivity);
    }

    public void logout(OptCallBack optCallBack) {
        try{
            Set<Plug> loginPlugs = PlugRouter.getRouter().getPlugsByCategory("LOGIN_CATEGORY");
            // The same callback is passed to each plugin's doSdkLogout. With two login plugins,
            // two async calls share it.
            if(loginPlugs!=null && loginPlugs.size()>0){
                for(Plug plug : loginPlugs){
                    MLog.d("~~~~~~plug.getPlugName()~~~~~~ " + plug.getPlugName());
                    PlugRouter.getRouter().executeSDKFuncAsync(optCallBack,plug.getPlugName(), "doSdkLogout");
                }
            }else{
                // A null or empty plugin set is reported through onError, not logged.
                if(null != optCallBack){
                    optCallBack.onError(new Exception("logout没有支持的登录渠道"));
                }
            }
        }catch (Exception e){
            MLog.e(e);
            // Lookup or dispatch failures are both logged and passed to the callback.
            if(null != optCallBack){
                optCallBack.onError(e);
            }
        }
    }

    public void showSwitchAccountView() {
        AccountManager.getInstance().showSwitchAccountView(mActivity);
    }

    public void showBindAccountView() {
        AccountManager.getInstance().showBindAccountView(mActivity);
    }

    public void setBindCallback(OptCallBack bindCallback) {
        AccountManager.getInstance().setBindCallback(bindCallback);
    }

    /**
     * This stays null until setContext succeeds.
     */
    private Activity mActivity;

    private static class LoginHolder {
        private static final LoginHelper INSTANCE = new LoginHelper();
    }
}
