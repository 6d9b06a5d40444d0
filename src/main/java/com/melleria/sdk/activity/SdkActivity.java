/*
 * Hosts a WebView page whose URL, layout, orientation, JavaScript bridge class and user JSON come
 * from intent extras. onCreate shows a loading tip, chooses the layout, requests an orientation
 * and parses the user. initWebView then applies the settings, registers the bridge as jsObject and
 * loads the URL; onPageFinished hides the tip. A load error stores the failing URL in
 * BaseObject.reloadUrl and shows a bundled error page. File-chooser callbacks wait in two fields
 * until onActivityResult answers and clears them. onDestroy detaches and destroys the WebView.
 */
package com.melleria.sdk.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melleria.base.constant.ResId;
import com.melleria.base.utils.KVUtil;
import com.melleria.base.utils.PreCheck;
import com.melleria.base.utils.ResUtil;
import com.melleria.config.ConfigService;
import com.melleria.sdk.bean.UserBean;
import com.melleria.sdk.js.BaseObject;
import com.melleria.sdk.utils.PhoneUtil;
import com.melleria.sdk.utils.ProgressUtil;
import com.melleria.sdk.utils.SeaResUtil;
import com.pellarix.framework.base.GsonUtil;
import com.pellarix.framework.log.MLog;

import java.lang.reflect.Constructor;
import java.util.Locale;

public class SdkActivity extends Activity {
    /**
     * Page scripts reach the bridge object under this name.
     */
    public static final String JS_OBJECT = "jsObject";
    /**
     * These codes are compared with both the config and the intent orientation strings.
     */
    private final String SCREEN_ORIENTATION_PORTRAIT = "1";
    private final String SCREEN_ORIENTATION_LANDSCAPE = "0";

    /**
     * Only one pending callback is answered per result. This one takes single Uris and is set by
     * the legacy openFileChooser overloads.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * This pending callback takes a Uri array and is set by onShowFileChooser. When both are set,
     * it is answered first.
     */
    private ValueCallback<Uri[]> mUploadMessageAboveL;

    /**
     * This is the config orientation only. It chooses the error page and is not overridden by the
     * intent extra.
     */
    private String mScreenOrientation;
    private WebView mWebView = null;
    private UserBean mLoginUser = null;
    /**
     * Request code that onActivityResult matches to deliver chosen files.
     */
    private final static int FILE_CHOOSER_RESULT_CODE = 10000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Priority is given to displaying the Loading dialog bar
        setFinishOnTouchOutside(false);

        String loadingMsg = SeaResUtil.getString("lt_android_wait_page_load_msg");
        // The localized text from SeaResUtil is preferred. When it is blank, the packaged string
        // resource is shown instead.
        ProgressUtil.showTip(SdkActivity.this, PreCheck.isAnyBlank(loadingMsg) ? ResUtil.getString(SdkActivity.this, ResId.string.lt_wait_page_load_msg) : loadingMsg);

        // Portrait is kept if reading the config throws.
        mScreenOrientation = SCREEN_ORIENTATION_PORTRAIT;
        try {
            mScreenOrientation = ConfigService.getService().getGameInfo().getScreenOrientation();
        } catch (Exception e) {
            MLog.e(e);
        }
        Bundle bundle = getIntent().getExtras();
        String layout = "";
        String objectName = "";
        String url = "";
        String userInfo = "";
        String screenOrientation = "";
        // Without extras, every value stays an empty string. Missing keys inside a bundle can
        // still give null.
        if (bundle != null) {
            layout = bundle.getString("layout");
            screenOrientation = bundle.getString("screenOrientation");
            url = bundle.getString("url");
            objectName = bundle.getString("objectName");
            userInfo = bundle.getString("userInfo");
        }

        // With no layout extra, a bare WebView becomes the content. Otherwise the named layout
        // must contain a view with the webview id.
        if (TextUtils.isEmpty(layout)) {
            mWebView = new WebView(this);
            setContentView(mWebView);
        } else {
            setContentView(ResUtil.getResId(SdkActivity.this, "layout", layout));
            mWebView = findViewById(ResUtil.getResId(SdkActivity.this, "id", ResId.id.webview));
        }

        // An intent orientation overrides the config one. A blank intent value falls back to the
        // config value.
        if (PreCheck.isAnyBlankOrNull(screenOrientation)) {
            screenOrientation = mScreenOrientation;
        }

        // No orientation is requested on API 26. On other versions "1" gives sensor portrait and
        // any other value, including null, gives sensor landscape.
        if (android.os.Build.VERSION.SDK_INT != android.os.Build.VERSION_CODES.O) {
            if (SCREEN_ORIENTATION_PORTRAIT.equals(screenOrientation)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        }

        try {
            // This must run before initWebView, because getJsObject passes mLoginUser to the
            // bridge constructor. A parse failure is logged and leaves it null.
            mLoginUser = GsonUtil.fromJson(userInfo, UserBean.class);
        } catch (Exception e) {
            MLog.e(e);
        }
        initWebView(url, objectName);
    }

    //webView初始化
    private void initWebView(String url, String objectName) {
        // JavaScript is enabled for the bridge, text is fixed at 100 percent, and zoom controls
        // are off.
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);// 设置是否启用JavaScript
        settings.setBuiltInZoomControls(false); // 设置是否出现缩放工具
        settings.setTextZoom(100);//设置文本缩放百分比
        settings.setSupportZoom(false);//不支持缩放
        settings.setDisplayZoomControls(false);//隐藏webview缩放按钮

        // File access and file-URL cross access are turned off. The latter only on API 16 and
        // above, where those setters exist.
        settings.setAllowFileAccess(false);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and above, HTTP resources on an HTTPS page are not loaded.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); // 不加载混合内容
        }
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // The bridge is registered before loadUrl so page scripts can find it on first load.
        // getJsObject returns null when the class cannot be built.
        mWebView.addJavascriptInterface(getJsObject(objectName), JS_OBJECT);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        try {
            // Any interfaces under these three names are removed. The try keeps a failure from
            // stopping the rest of setup.
            mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
            mWebView.removeJavascriptInterface("accessibility");
            mWebView.removeJavascriptInterface("accessibilityTraversal");
        } catch (Exception e) {
            MLog.e(e);
        }
        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                MLog.d("mWebView WebChromeClient" + consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }

            // These openFileChooser overloads only store the single-Uri callback for
            // onActivityResult.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                mUploadMessage = uploadMsg;
            }

            public void openFileChooser(ValueCallback valueCallback, String acceptType) {
                mUploadMessage = valueCallback;
            }

            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                mUploadMessage = valueCallback;
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // Returning true tells the WebView this callback will be answered later. It is
                // held until onActivityResult delivers the results.
                mUploadMessageAboveL = filePathCallback;

                return true;
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                MLog.d("===========onPageStarted========");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                MLog.d("===========onPageFinished========");
                // Hiding the loading tip here ends the wait begun in onCreate.
                ProgressUtil.dismiss();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                MLog.e("onReceivedError errorCode:" + errorCode + " , description:" + description + " , failingUrl=" + failingUrl);
                // Remember the failed URL and show the local error page
                BaseObject.reloadUrl = failingUrl;
                // The landscape error page is used only when the config orientation is exactly
                // "0". A landscape set only by the intent extra still gets the portrait page.
                if (SCREEN_ORIENTATION_LANDSCAPE.equals(mScreenOrientation)) {
                    view.loadUrl("file:///android_asset/html/error303.html");
                } else {
                    view.loadUrl("file:///android_asset/html/error303_portrait.html");
                }
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                // Cancelling stops loading of any page with a certificate error.
                sslErrorHandler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }

        });
        mWebView.loadUrl(url);

    }

    //获取webview交互对象
    private Object getJsObject(String objectName) {
        try {
            // objectName must be a fully qualified class with a public (Activity, WebView,
            // UserBean) constructor. mWebView is already set when this runs. Any reflection
            // failure is logged and yields null.
            Class<?> clazz = Class.forName(objectName);
            Constructor<?> constructor = clazz.getConstructor(Activity.class, WebView.class, UserBean.class);
            return constructor.newInstance(this, mWebView, mLoginUser);
        } catch (Exception e) {
            MLog.e(e);
        }
        return null;
    }

    public void backBtnOnClick(View view) {
        finish();
    }

    public WebView getWebView() {
        return mWebView;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {


        // Back first moves through the WebView history and only closes the activity when there is
        // none.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        // Both tips are dismissed so no dialog remains attached to a finishing activity.
        ProgressUtil.dismiss();
        ProgressUtil.dismissPayTip();

        if (mWebView != null) {

            // The WebView is removed from its parent before teardown. Stopping, disabling
            // JavaScript, clearing history and loading a blank page follow, and destroy comes
            // last.
            ViewParent parent = mWebView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(mWebView);
            }
            mWebView.stopLoading();
            mWebView.getSettings().setJavaScriptEnabled(false);
            mWebView.clearHistory();
            mWebView.loadUrl("about:blank");
            mWebView.removeAllViews();
            try {
                mWebView.destroy();
            } catch (Exception e) {
                MLog.e(e);
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The language tag comes from the "type" key of the localization KV file, with "en" as the
        // default. It is reapplied on every configuration change, such as a rotation.
        String languageType = KVUtil.getKVService().getCustomizeKV("localization_language_tags_file").getString("type", "en");

        if (!TextUtils.isEmpty(languageType)) {
            PhoneUtil.setLanguage(this, new Locale(languageType));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the file-chooser request code delivers a chosen file. Any other request code
        // answers a pending callback with null.
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {

            // With no pending callback, there is nothing to deliver.
            if (null == mUploadMessage && null == mUploadMessageAboveL) return;
            // A cancelled result or a missing intent gives a null Uri.
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
            if (mUploadMessageAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, intent);
            }
            else if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        } else if (mUploadMessage != null) {
            // Only one of the two callbacks is answered and cleared per call. The single-Uri one
            // is checked first.
            mUploadMessage.onReceiveValue(null);
            mUploadMessage = null;
        }

        else if (mUploadMessageAboveL != null) {
            mUploadMessageAboveL.onReceiveValue(null);
            mUploadMessageAboveL = null;
        }

    }

    // Delivers the chosen files to the multi-file callback
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent data) {
        // This returns early unless the request code matches and a multi-file callback is pending.
        if (requestCode != FILE_CHOOSER_RESULT_CODE || mUploadMessageAboveL == null)
            return;
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // If both clip data and a data string exist, the data string wins. For example,
                // three clip items plus a data string yield a one-element array.
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null) results = new Uri[]{Uri.parse(dataString)};
            }
        }
        // A cancelled result or one without data sends null. Clearing the field keeps a later
        // result from reaching the same callback.
        mUploadMessageAboveL.onReceiveValue(results);
        mUploadMessageAboveL = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, any loading tip still shown is dismissed; errors there
        // are only logged.
        super.onBackPressed();
        try {
            ProgressUtil.dismiss();
        } catch (Exception e) {
            MLog.e(e);
        }
    }
}
