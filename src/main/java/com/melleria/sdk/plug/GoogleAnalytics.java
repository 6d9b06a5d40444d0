/*
 * Sends game analytics events to Firebase Analytics and fetches the Firebase Cloud Messaging token
 * for the game. init reads the game code and channel, reads the Shushu log switch, starts
 * Firebase, logs a one-time Install event, grants consent, and then starts the token fetch.
 * eventReport turns a JSON string into a Bundle, with special handling for ad revenue types and
 * for types "5" and "10000", logs it, and can mirror it to Shushu. The token fetch retries once.
 * Its result reaches the game through the getFirebaseToken callback once both the result and the
 * callback exist, whichever comes first. Login and payment bus events are logged as "login" and
 * "purchase".
 */
package com.melleria.sdk.plug;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.melleria.base.utils.ApkUtil;
import com.melleria.base.utils.KVUtil;
import com.melleria.base.utils.PreCheck;
import com.melleria.config.ConfigService;
import com.melleria.config.IConfig;
import com.melleria.config.entity.FirebaseConfig;
import com.melleria.sdk.bean.LoginBean;
import com.melleria.sdk.utils.ShushuLogHelper;
import com.pellarix.framework.base.GsonUtil;
import com.pellarix.framework.callback.OptCallBack;
import com.pellarix.framework.eventbus.MBusEvent;
import com.pellarix.framework.eventbus.Subscribe;
import com.pellarix.framework.eventbus.ThreadMode;
import com.pellarix.framework.log.MLog;
import com.pellarix.framework.plug.Plug;
import com.pellarix.framework.plug.annotation.APlug;
import com.pellarix.framework.plug.annotation.APlugFunc;

import java.math.BigDecimal;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

@APlug(category = "EVENT_CATEGORY", name = "FirebasePlugin")
public class GoogleAnalytics extends Plug {

    private Context mContext;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Pending callback from getFirebaseToken. sendResult clears it after delivering a status "1"
     * or "2" JSON, so each request is answered at most once.
     */
    private OptCallBack<Object> mCallback;
    private final String INSTALL = "Install";

    private String mGameCode;
    private String mGameChannel;

    /**
     * Firebase token
     */
    private String mFirebaseToken;
    /**
     * Set on the first fetch failure, so only one automatic retry happens. A later failure reports
     * status "2" instead.
     */
    private boolean hasGetTokenAgain = false;
    /**
     * True once a fetch has succeeded, finally failed, or init threw. Until then sendResult
     * returns without answering, and getToken's completion answers instead.
     */
    private boolean hasGetResult = false;

    @Override
    public void init(Context context) {
        this.mContext = context;
        try {
            // Game code and channel are copied into every eventReport bundle.
            mGameCode = ConfigService.getService().getGameInfo().getGame();
            mGameChannel = ConfigService.getService().getGameInfo().getChannel();
            // Must run before the Install report below, because eventReport calls
            // reportFirebaseLog, which reads the switch this sets.
            initIsNeedReportLog();
            // The app must be initialized before getInstance, and both must come before logEvent
            // is used.
            FirebaseApp.initializeApp(context);
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

            // Default 0 means Install has not been reported yet. It is written as 1 afterwards, so
            // later inits skip it until the stored value is cleared.
            int firebaseActivate = KVUtil.getKVService().getDefaultKV().getInt("activate_reported_type_firebase", 0);
            if (firebaseActivate == 0) {
                Map<String, String> extParams = new HashMap<>();
                extParams.put("type", "1");
                // Goes through eventReport so the event gets gameCode and channel and is mirrored
                // to Shushu like any game event. The JSON is {"type":"1"}.
                eventReport(INSTALL, GsonUtil.gson().toJson(extParams));
                KVUtil.getKVService().getDefaultKV().putInt("activate_reported_type_firebase", 1);
            }
            MLog.d("启用用户意见征求");
            // Both analytics storage and ad storage consent are granted unconditionally.
            EnumMap<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> map = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
            map.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
            map.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
            mFirebaseAnalytics.setConsent(map);
        } catch (Exception e) {
            // Marks a result as available even though no fetch was started. A later
            // getFirebaseToken then finds an empty token and starts a fetch itself. The early
            // return skips getToken here.
            hasGetResult = true;
            MLog.e("Firebase init error!", e);
            return;
        }
        getToken();
    }

    /**
     * Non-empty JSON is parsed. A "type" value of 9997 to 9999 maps the lt_ad_* fields; any other
     * type copies every key as a string. Parse or conversion errors fall back to storing the raw
     * JSON under the event name.
     */
    @APlugFunc(value = "eventReport")
    public void eventReport(String name, String json) {
        MLog.d("游戏上报 Firebase  key：" + name + "，value：" + json);
        Bundle bundle = new Bundle();
        bundle.putString("gameCode", mGameCode);
        bundle.putString("chennal", mGameChannel);
        bundle.putString("channel", mGameChannel);

        // Stays empty when json is empty or unparseable, and optString gives "" when there is no
        // type key. That value is what reportFirebaseLog receives.
        String type = "";
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject obj = new JSONObject(json);
                type = obj.optString("type");
                if (isTaichiOrAro(type)) {
                    //taichi和ARO的广告变现事件特殊处理
                    bundle.putString("type", type);
                    // Fills the bundle in place. Only the mapped ad fields and type go in, not the
                    // other JSON keys.
                    dealAdRevenueEvent(bundle, obj);

                    Map<String, Object> map = new HashMap<>();
                    // Falls back to "{}" when the impression data key is missing.
                    map.put("impressionData", obj.optString("lt_ad_impression_data", "{}"));
                    reportShuShuAd("上报广告变现(Taichi或ARO)事件", name, bundleToJson(bundle), map);
                } else {
                    // optString turns numbers and booleans into strings, so every copied value is
                    // stored as a String.
                    Iterator<String> it = obj.keys();
                    while (it.hasNext()) {
                        String k = it.next();
                        String v = obj.optString(k);
                        bundle.putString(k, v);
                    }
                    // price and currency are required here; getString throws if either is missing,
                    // which leads to the catch. The price is divided by 100, so a price of "699"
                    // gives value 6.99 and overwrites the copied string.
                    if ("5".equals(type) || "10000".equals(type)) {
                        String price = obj.getString("price");
                        String currency = obj.getString("currency");
                        bundle.putDouble("value", (Double.parseDouble(price)) / 100);
                        bundle.putString("currency", currency);
                    }
                }
            } catch (Exception e) {
                MLog.d("游戏上报 firebase 解析参数失败");
                // Keys already copied before the failure stay in the bundle next to the raw JSON.
                bundle.putString(name, json);
            }
        }
        // Logged even when json was empty or unparseable; skipped when init failed before the
        // analytics instance was fetched.
        if (null != mFirebaseAnalytics) {
            mFirebaseAnalytics.logEvent(name, bundle);
        }
        // Sends the original name and JSON together with the final bundle as JSON. This does
        // nothing unless the Shushu switch was enabled.
        reportFirebaseLog(type, name, json, name, bundleToJson(bundle));
    }

    /**
     * If the fetch finished with a token, the callback is answered at once. If it finished without
     * one, sendResult(true) starts a new fetch. If it is still pending, getToken's completion
     * answers later. A second call before then replaces the stored callback.
     */
    @APlugFunc(value = "getFirebaseToken")
    public void getFirebaseToken(OptCallBack callback) {
        this.mCallback = callback;
        sendResult(true);
    }

    /**
     * Runs on the main thread for bus events. Only Login_Success is handled. Any exception,
     * including a missing user or an analytics instance that was never created, is only logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MBusEvent<LoginBean> loginBeanMBusEvent) {
        if ("Login_Success".equals(loginBeanMBusEvent.getMsgType())) {
            try {
                LoginBean loginBean = loginBeanMBusEvent.getData();
                Bundle bundle = new Bundle();
                bundle.putString("userId", loginBean.getUserBean().getUserId());
                mFirebaseAnalytics.logEvent("login", bundle);
            } catch (Exception e) {
                MLog.e(e);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventForPay(MBusEvent<String> payEvent) {
        if ("Pay_Success".equals(payEvent.getMsgType())) {
            try {
                // leitingNo is required. If it is missing, the exception is logged and no purchase
                // event is sent.
                JSONObject obj = new JSONObject(payEvent.getData());

                Bundle bundle = new Bundle();
                bundle.putString("leitingNo", obj.getString("leitingNo"));
                // money is parsed with BigDecimal and truncated, so "12.99" gives 12. A missing
                // money value is "", which BigDecimal rejects.
                bundle.putInt("value", new BigDecimal(obj.optString("money")).intValue());
                bundle.putString("currency", "RMB");
                mFirebaseAnalytics.logEvent("purchase", bundle);
            } catch (Exception e) {
                MLog.e(e);
            }
        }
    }

    /**
     * Asynchronous. Every failure path, whether a null task, an unsuccessful task, an empty token
     * or an exception, goes through getTokenAgain. Success marks the result and answers any
     * waiting callback with status "1".
     */
    private void getToken() {
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    try {
                        if (null == task) {
                            MLog.d("Get FCM token failed: onComplete callback == null!");
                            getTokenAgain();
                            return;
                        }
                        if (!task.isSuccessful()) {
                            MLog.e("Fetching FCM registration token failed");
                            getTokenAgain();
                            return;
                        }
                        mFirebaseToken = task.getResult();
                        if (TextUtils.isEmpty(mFirebaseToken)) {
                            MLog.e("FCM token is empty");
                            getTokenAgain();
                            return;
                        } else {
                            MLog.d("Firebase token：" + mFirebaseToken);
                            hasGetResult = true;
                            sendResult(false);
                        }
                    } catch (Exception e) {
                        MLog.e("FCM analyze token failed!");
                        getTokenAgain();
                    }
                }
            });

        } catch (Exception e) {
            MLog.e("FCM init failed!");
            getTokenAgain();
        }
    }

    /**
     * The first failure triggers one more fetch. The second failure marks the result available and
     * answers any waiting callback with status "2". For example: fail, retry, fail gives status
     * "2".
     */
    private void getTokenAgain() {
        // hasGetTokenAgain is never reset, so after a restart from sendResult(true), a single
        // failure already ends with status "2".
        if (hasGetTokenAgain) {
            hasGetResult = true;
            sendResult(false);
            MLog.d("Get token again failed, callback to the game.");
        } else {
            hasGetTokenAgain = true;
            MLog.d("Get token failed, getting again.");
            getToken();
        }
    }

    /**
     * isCallGetTokenAgain is true only when called from getFirebaseToken. In that case an empty
     * token restarts the fetch instead of answering with a failure.
     */
    private void sendResult(boolean isCallGetTokenAgain) {
        try {
            if (!hasGetResult) {
                return;
            }
            if (mCallback == null) {
                return;
            }
            if (!TextUtils.isEmpty(mFirebaseToken)){
                Map<String, String> map = new HashMap<>();
                map.put("status", "1");
                map.put("data", mFirebaseToken);
                map.put("message", "success");
                mCallback.onComplete(GsonUtil.toJson(map));
            }else {
                // The callback stays set, so the completion of this fetch answers it.
                if (isCallGetTokenAgain){
                    getToken();
                    return;
                }
                Map<String, String> map = new HashMap<>();
                map.put("status", "2");
                // data holds the null or empty token here.
                map.put("data", mFirebaseToken);
                map.put("message", "Get FCM token failed");
                mCallback.onComplete(GsonUtil.toJson(map));
            }
            // Cleared only after an answer is sent, so the restart path above keeps the callback
            // waiting.
            mCallback = null;
        } catch (Exception e) {
            MLog.e("Callback get token result failed.");
            mCallback.onError(e);
        }
    }

    /**
     * Activity lifecycle hooks required by Plug. This plug does no work in them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onStart() {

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

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void initOnApplication(Application application) {

    }

    //是否是taichi或ARO
    private boolean isTaichiOrAro(String type) {
        // Only these three exact strings match. An empty or missing type returns false.
        if ("9997".equals(type)) {
            return true;
        } else if ("9998".equals(type)) {
            return true;
        } else if ("9999".equals(type)) {
            return true;
        }

        return false;
    }

    /**
     * Missing lt_ad_* fields become empty strings through optString. Unlike the purchase path, the
     * price is used as given and not divided by 100, so "0.0123" gives 0.0123.
     */
    private Bundle dealAdRevenueEvent(Bundle bundle, JSONObject obj) {
        bundle.putString("ad_platform", obj.optString("lt_ad_platform"));
        bundle.putString("ad_source", obj.optString("lt_ad_network"));
        bundle.putString("ad_format", obj.optString("lt_ad_unit"));
        bundle.putString("ad_unit_name", obj.optString("lt_ad_instance_name"));
        bundle.putString("currency", obj.optString("lt_ad_currency"));
        try {
            double price = Double.parseDouble(obj.optString("lt_ad_price"));
            bundle.putDouble("value", price);
        } catch (NumberFormatException e) {
            MLog.e(e);
            bundle.putString("extendMsg", "价格解析异常:" + e.getMessage());
        }

        return bundle;
    }

    /**
     * The params map is serialized to a nested JSON string. reportChannel is always "2" for this
     * report.
     */
    private void reportShuShuAd(String extendMsg, String reportEventName, String reportEventData, Map<String, Object> params) {
        Map<String, Object> map = new HashMap<>();
        map.put("extendMsg", extendMsg);
        map.put("reportChannel", "2");
        map.put("reportEventName", reportEventName);
        map.put("reportEventData", reportEventData);
        map.put("params", GsonUtil.gson().toJson(params));

        ShushuLogHelper.getInstance().seaIsAdRevenueEvent(map);
    }

    private void reportFirebaseLog(String type, String subEventName, String subEventValue, String reportEventName, String reportEventValue) {
        // When the switch is off, nothing is built or sent.
        if (mIsOpenLogToShushuSwitch) {
            Map<String, Object> map = new HashMap<>();

            //上报
            map.put("subEventName", subEventName);
            map.put("subEventValue", subEventValue);
            map.put("reportEventName", reportEventName);
            map.put("reportEventValue", reportEventValue);

            map.put("type", type);

            //游戏客户端版本号
            map.put("clientVer", ApkUtil.getVersionName(mContext));
            map.put("clientVerCode", String.valueOf(ApkUtil.getVersionCode(mContext)));

            ShushuLogHelper.getInstance().reportFirebaseLog(map);
        }
    }

    /**
     * False by default and only set by initIsNeedReportLog, which init calls before any event is
     * reported.
     */
    private boolean mIsOpenLogToShushuSwitch;

    //是否需要给上报ShushuLog
    private void initIsNeedReportLog() {
        // Reset first, so a missing config, a missing Firebase section or an exception leaves
        // mirroring off.
        mIsOpenLogToShushuSwitch = false;

        try {
            IConfig iConfig = ConfigService.getService().getConfigInfo();
            if (iConfig == null) {
                return;
            }
            FirebaseConfig firebaseConfig = iConfig.getFirebaseConfig();
            if (firebaseConfig == null) {
                return;
            }
            // Only the exact value "1" turns mirroring on.
            if ("1".equals(firebaseConfig.getReportToShushuSwitch())) {
                mIsOpenLogToShushuSwitch = true;
                MLog.d("开启FirebaseToShushu日志上报 " + mIsOpenLogToShushuSwitch);
            }
        } catch (Exception e) {
            MLog.e(e);
        }
    }


    /**
     * Returns "" for a null bundle. Otherwise each value is converted with JSONObject.wrap. If
     * building throws, result keeps its initial value, PreCheck rejects it, and Bundle.toString is
     * used instead.
     */
    private String bundleToJson(Bundle bundle) {
        if (null == bundle) {
            return "";
        }
        String result = "";
        try {
            JSONObject json = new JSONObject();
            for (String key : bundle.keySet()) {
                Object obj = bundle.get(key);
                json.put(key, JSONObject.wrap(obj));
            }
            result = json.toString();
        } catch (Exception e) {
            MLog.e(e);
        }
        if (PreCheck.isAnyBlankOrNull(result)) {
            result = bundle.toString();
        }
        return result;
    }
}
