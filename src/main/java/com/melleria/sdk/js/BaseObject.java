/*
 * JavaScript bridge that keeps the activity, web view and user it was built with. Its one exposed
 * method reloads the URL held in the static reloadUrl, a single value shared by every instance.
 */
package com.melleria.sdk.js;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.melleria.base.utils.PreCheck;
import com.melleria.sdk.bean.UserBean;

/**
 * SdkActivity网页的JS桥(window.jsObject)
 */
public class BaseObject {
    /**
     * 加载失败的地址，SdkActivity在打开本地错误页前记下，错误页的重试按钮重新加载它
     */
    public static String reloadUrl;

    protected Activity mActivity;
    protected WebView mWebView;
    protected UserBean mUserBean;

    public BaseObject(Activity activity, WebView webView, UserBean userBean) {
        mActivity = activity;
        mWebView = webView;
        mUserBean = userBean;
    }

    /**
     * 错误页的重试：重新加载失败的地址
     */
    @JavascriptInterface
    public void reload() {
        // A null or blank reloadUrl makes reload do nothing.
        if (PreCheck.isAnyBlankOrNull(reloadUrl)) {
            return;
        }
        // Bridge methods run on a background thread, while WebView calls belong on the UI thread,
        // so the load is posted there. reloadUrl is read when the runnable runs, not when reload
        // is called.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(reloadUrl);
            }
        });
    }
}
