/*
 * Provides Google sign-in login, account switching, binding and logout, and forwards purchases and
 * product queries to GooglePlayPay. init casts the context to an Activity and builds a
 * GoogleApiClient that requests an ID token and email for a client id read from resources.
 * doSdkLogin launches the sign-in intent, and onActivityResult passes the result to
 * handleSignInResult. Depending on mIsBind, that method either checks the bind status or sends the
 * ID token for server login verification, and reports failures through the matching callback. The
 * client connects in onStart and disconnects in onStop. The pay object receives destroy and
 * configuration changes.
 */
package com.melleria.sdk.plug;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.melleria.base.utils.ResUtil;
import com.melleria.sdk.base.account.AccountManager;
import com.melleria.sdk.base.account.ChannelBindAccountProcess;
import com.melleria.sdk.base.account.ChannelLoginResultProcess;
import com.melleria.sdk.plug.pay.GooglePlayPay;
import com.melleria.sdk.utils.ProgressUtil;
import com.melleria.sdk.utils.SeaResUtil;
import com.pellarix.framework.callback.OptCallBack;
import com.pellarix.framework.log.MLog;
import com.pellarix.framework.plug.Plug;
import com.pellarix.framework.plug.annotation.APlug;
import com.pellarix.framework.plug.annotation.APlugFunc;

import java.util.HashMap;
import java.util.Map;

@APlug(category = "LOGIN_CATEGORY", name = "GooglePlugin", priority = 1)
public class GooglePlugin extends Plug {
    /**
     * Request code for the sign-in intent. onActivityResult ignores any other code.
     */
    private static int RC_SIGN_IN = 2;
    private Activity mActivity;
    private String mCid;
    private String mNick;
    private String mToken;
    /**
     * Chooses between bind and login handling for the next sign-in result. handleSignInResult
     * resets it only in its bind branches.
     */
    private boolean mIsBind;
    /**
     * Login and bind use separate callbacks, so starting a bind does not replace the pending login
     * callback.
     */
    private OptCallBack mLoginCallBack;
    private OptCallBack mBindCallBack;
    private GoogleApiClient mGoogleApiClient;
    private GooglePlayPay mGooglePlayPay;

    public GooglePlugin() {
        mIsBind = false;
    }

    @APlugFunc
    public void doSdkLogin(OptCallBack callBack) {
        doSdkLogin(callBack, false);
    }

    /**
     * 登录（或绑定）
     */
    private void doSdkLogin(OptCallBack callBack, boolean isBinding) {
        try {
            this.mIsBind = isBinding;
            if (callBack != null) {
                if (isBinding) {
                    this.mBindCallBack = callBack;
                } else {
                    this.mLoginCallBack = callBack;
                }
            }
            // Needs init to have set mActivity and built the client. Otherwise the exception is
            // only logged.
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
            mActivity.startActivityForResult(signInIntent, RC_SIGN_IN);
            // The tip is dismissed in onActivityResult when the sign-in result arrives.
            ProgressUtil.showTip(mActivity, SeaResUtil.getString("lt_android_wait_login_msg"));
        } catch (Exception e) {
            MLog.e(e);
        }
    }

    /**
     * 注销
     */
    @APlugFunc
    public void doSdkLogout(final OptCallBack callBack) {
        if (this.mGoogleApiClient == null) {
            Exception obj = new Exception("mGoogleApiClient is null(-101)");
            MLog.e(obj);
            if (callBack != null) {
                callBack.onError(obj);
            }
            return;
        }
        this.mGoogleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                if (GooglePlugin.this.mGoogleApiClient == null) {
                    Exception obj = new Exception("mGoogleApiClient is null(-102)");
                    MLog.e(obj);
                    if (callBack != null) {
                        callBack.onError(obj);
                    }
                    return;
                }
                GooglePlugin.this.mGoogleApiClient.unregisterConnectionCallbacks(this);
                if (GooglePlugin.this.mGoogleApiClient.isConnected()) {
                    Auth.GoogleSignInApi.signOut(GooglePlugin.this.mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            // Switch and bind sign out of Google only (no callback): the SDK user
                            // stays logged in, since binding sends that user to the server.
                            if (callBack != null) {
                                AccountManager.getInstance().logout("1", "注销成功", callBack);
                            }
                        }
                    });
                    // Disconnect is requested right after the sign-out call, not from its result
                    // callback.
                    GooglePlugin.this.mGoogleApiClient.disconnect();
                }
            }

            @Override
            public void onConnectionSuspended(int i) {
                if (GooglePlugin.this.mGoogleApiClient != null) {
                    GooglePlugin.this.mGoogleApiClient.unregisterConnectionCallbacks(this);
                }
            }
        });
        this.mGoogleApiClient.connect();
    }

    /**
     * 退出
     */
    @APlugFunc
    public void doSdkQuit(OptCallBack callBack) {
        if (callBack == null) {
            MLog.e("调用退出接口传入回调为空");
        }
    }

    /**
     * 切换账号
     */
    @APlugFunc
    public void doSdkSwitchAccount(OptCallBack callBack) {
        // Logout completes asynchronously on connection, so the sign-in intent is launched without
        // waiting for it.
        doSdkLogout(null);
        doSdkLogin(callBack);
    }

    /**
     * 绑定账号
     */
    @APlugFunc
    public void doSdkBindAccount(OptCallBack callBack) {
        doSdkLogout(null);
        // Same as switching, but the result is handled as a bind through mBindCallBack.
        doSdkLogin(callBack, true);
    }

    @Override
    public void init(Context context) {
        if(null != context) {
            try {
                // A non-Activity context fails this cast. mActivity then stays null and the
                // builders below throw into the catch.
                mActivity = (Activity) context;
            } catch (Exception e) {
                MLog.e(e);
            }
        }
        try {
            // The client id comes from the string resource google_sign_client_id. requestIdToken
            // makes the account carry the ID token that handleSignInResult sends to the server.
            String clientId = ResUtil.getString(mActivity, "google_sign_client_id");
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(clientId).requestEmail().build();
            this.mGoogleApiClient = new GoogleApiClient.Builder(mActivity).addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();
            // Created once here. pay and getProductDetails create it on demand if init did not.
            if(null == this.mGooglePlayPay){
                this.mGooglePlayPay = new GooglePlayPay(mActivity);
            }
        } catch (Exception e) {
            MLog.e(e);
        }
    }

    /**
     * Delegates directly to GooglePlayPay with the game's callback and data string.
     */
    @APlugFunc(value = "pay")
    public void pay(OptCallBack callBack, String data) {
        if(null == this.mGooglePlayPay){
            this.mGooglePlayPay = new GooglePlayPay(mActivity);
        }
        this.mGooglePlayPay.pay(callBack,data);
    }

    @APlugFunc(value = "getProductByIds")
    public void getProductDetails(OptCallBack callBack, String data) {
        if(null == this.mGooglePlayPay){
            this.mGooglePlayPay = new GooglePlayPay(mActivity);
        }
        this.mGooglePlayPay.getProductDetails(callBack,data);
    }

    /**
     * There are three outcomes. A successful result with an account goes to bind checking or login
     * verification. A successful result without an account fails with code -101. A null or failed
     * result fails with code -102. Each failure goes to the bind or login callback according to
     * mIsBind.
     */
    private void handleSignInResult(GoogleSignInResult googleSignInResult) {
        //如果登录成功
        if ((googleSignInResult != null) && googleSignInResult.isSuccess()) {
            GoogleSignInAccount acct = googleSignInResult.getSignInAccount();
            if (acct != null) {
                //登录成功后的unique identifier
                this.mCid = acct.getId();
                //登录成功后的Google ID token
                this.mToken = acct.getIdToken();
                //登录成功后显示用户的名字
                this.mNick = acct.getDisplayName();
                if(this.mIsBind) {
                    this.mIsBind = false;
                    ChannelBindAccountProcess.getInstance().checkBindStatus(mActivity,this.mCid,this.mNick,"1","",this.mBindCallBack);
                }else {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", mToken);
                    // The ID token is posted to the verify endpoint, with the nick and account id
                    // passed separately.
                    ChannelLoginResultProcess.getInstance().loginVerify(mActivity, "/login/phoneLoginVerify/googleplayVerifySession.do", params, mNick, mCid, "1", "", this.mLoginCallBack);
                }
            }else {
                if (mIsBind) {
                    this.mIsBind = false;
                    ChannelBindAccountProcess.getInstance().bindResultNotify("-1",SeaResUtil.getString("lt_server_common_status_10016")+"(google)[-101]","","1",this.mBindCallBack);
                }else {
                    ChannelLoginResultProcess.getInstance().loginFailNotify("1", "-1", SeaResUtil.getString("lt_android_login_auth_fail_msg")+"(google -101)", this.mLoginCallBack);
                }
            }
        } else {
            if (mIsBind) {
                this.mIsBind = false;
                ChannelBindAccountProcess.getInstance().bindResultNotify("-1",SeaResUtil.getString("lt_server_common_status_10016")+"(google)[-102]","","1",this.mBindCallBack);
            }else {
                ChannelLoginResultProcess.getInstance().loginFailNotify("1", "-1", SeaResUtil.getString("lt_android_login_auth_fail_msg")+"(google -102)", this.mLoginCallBack);
            }
        }
    }

    /**
     * Connects the client whenever the activity starts, so the logout listener usually finds it
     * connected.
     */
    @Override
    public void onStart() {
        if (this.mGoogleApiClient != null) {
            this.mGoogleApiClient.connect();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the sign-in request code is handled here. The progress tip is dismissed before the
        // result is processed.
        if (requestCode == RC_SIGN_IN) {
            ProgressUtil.dismiss();
            handleSignInResult(Auth.GoogleSignInApi.getSignInResultFromIntent(data));
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onStop() {
        // Disconnects only if connected. The client is rebuilt by nothing, and onStart reconnects
        // it.
        if ((this.mGoogleApiClient != null) && this.mGoogleApiClient.isConnected()) {
            this.mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onDestroy() {
        // GooglePlayPay is released only if it was ever created.
        if(null != this.mGooglePlayPay){
            this.mGooglePlayPay.onDestroy();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if(null != this.mGooglePlayPay){
            this.mGooglePlayPay.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void initOnApplication(Application application) {

    }
}
