/*
 * Runs the key-behaviour send-back query for the game and acts on what the remote service returns.
 * init reads the switch, search URL and signing key from ConfigService into fields. sendBackStart
 * checks those fields, signs gameCode and sid, and posts the request through searchRequest, which
 * retries on network errors. A successful response is parsed into a FlyingKeySendBackBean and
 * passed to dealResult, which reports each listed event per channel bit and may start a
 * TimerManager timer whose firing reruns sendBackStart with the stored sid and extend. Every
 * outcome reaches the caller as a JSON string built by callResult, and onDestroy ends the timer.
 */
package com.melleria.sdk.plug;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.google.gson.reflect.TypeToken;
import com.melleria.base.utils.PreCheck;
import com.melleria.config.ConfigService;
import com.melleria.config.entity.FlyingKeySendBackConfig;
import com.melleria.sdk.plug.bean.FlyingKeySendBackBean;
import com.melleria.sdk.plug.utils.TimerManager;
import com.melleria.sdk.utils.HmacSignUtil;
import com.melleria.sdk.utils.ShushuLogHelper;
import com.pellarix.framework.base.GsonUtil;
import com.pellarix.framework.callback.OptCallBack;
import com.pellarix.framework.http.HttpManager;
import com.pellarix.framework.http.callback.StringCallback;
import com.pellarix.framework.log.MLog;
import com.pellarix.framework.plug.Plug;
import com.pellarix.framework.plug.PlugRouter;
import com.pellarix.framework.plug.annotation.APlug;
import com.pellarix.framework.plug.annotation.APlugFunc;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 飞天-关键行为回传优化插件
 */
@APlug(name = "FlyingSendBackPlugin")
public class FlyingSendBackPlugin extends Plug {

    private Context mContext;

    /**
     * Gate for sendBackStart, set only when the config switch is exactly "1"; cleared at the start
     * of every init.
     */
    private boolean mIsOpen;
    private String mGame;
    /**
     * Endpoint for the query: the configured search URL, or a path built on the flying domain when
     * the config gives none.
     */
    private String mSearchUrl;
    private String mFlyingDomain;
    /**
     * True only when init finished without an exception; sendBackStart answers status "2" while it
     * is false.
     */
    private boolean mIsInitSuccess;
    private String mSecretKey;

    /**
     * Kept from the last sendBackStart call so the polling timer can repeat the query with the
     * same sid and extend.
     */
    private String mSid;
    private String mExtend;
    private String mSign;

    /**
     * Retries after the first attempt: with 2, a failing request is sent at times 2, 1 and 0,
     * which is three attempts before failure is reported.
     */
    private final int RETRY_TIMES = 2;

    /**
     * Labels that ShushuLogHelper reports carry, one per stage: start checks, HTTP request, result
     * handling.
     */
    public static final String DEC_START = "FlyingRequestStart";
    public static final String DEC_REQUEST = "FlyingRequestHttp";
    public static final String DEC_REQUEST_RESULT_DEAL = "FlyingRequestHttpResultDeal";

    /**
     * Bit flags tested against each event's channel value, so channel 3 matches both and channel 0
     * matches neither.
     */
    public static final int APPSFLYER = 1;
    public static final int FIREBASE = 2;

    @Override
    public void init(Context context) {
        mContext = context;

        // Reset before the try so that a failure part way through leaves the feature switched off.
        mIsOpen = false;
        try {

            mGame = ConfigService.getService().getGameInfo().getGame();
            // The domain comes synchronously from another plugin through PlugRouter and is used
            // only to build the fallback search URL.
            mFlyingDomain = (String) PlugRouter.getRouter().executeSDKFuncSync("CompanyentityPlugin", "getFlyingDomainUrl");

            FlyingKeySendBackConfig sendBackConfig = ConfigService.getService().getConfigInfo().getFlyingKeySendBackConfig();
            if (null != sendBackConfig) {
                //是否开启
                String openSwitch = sendBackConfig.getOpenSwitch();
                if ("1".equals(openSwitch)) {
                    mIsOpen = true;
                }
                //查询域名
                String searchUrl = sendBackConfig.getSearchUrl();
                if (!PreCheck.isAnyBlankOrNull(searchUrl)) {
                    mSearchUrl = searchUrl;
                }
                //签名key
                mSecretKey = sendBackConfig.getSecretKey();
            }

            // Runs after the config block so that the built URL is used only when the config had
            // no usable search URL or no config was present.
            if (PreCheck.isAnyBlankOrNull(mSearchUrl)) {
                mSearchUrl = mFlyingDomain + "/api/custom_event/callback/search";
            }

            // Without a configured key, a fixed key string is used for signing.
            if (PreCheck.isAnyBlankOrNull(mSecretKey)) {
                mSecretKey = "YOUR_SECRET_KEY";
            }
            mIsInitSuccess = true;
        } catch (Exception e) {
            MLog.e("飞天关键行为回传优化初始化失败", e);
            mIsInitSuccess = false;
        }

    }

    /**
     * The lifecycle hooks from here to onConfigurationChanged have no work; only onDestroy acts.
     */
    @Override
    public void initOnApplication(Application application) {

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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @APlugFunc("sendBackStart")
    public void sendBackStart(final OptCallBack callBack, String sid, String extend, String time) {
        try {
            // The switch is checked before the init flag, so a disabled feature answers "30" even
            // when init also failed; each early exit reports its own code, -101 or -102.
            if (!mIsOpen) {
                MLog.e("功能不可用！");
                ShushuLogHelper.getInstance().flyingKeySendBackReport(DEC_START,"fail[-101]",null,null,null,null,null);
                callResult("30", "功能不可用！", "", null, callBack);
                return;
            }

            if (!mIsInitSuccess) {
                MLog.e("初始化失败！");
                ShushuLogHelper.getInstance().flyingKeySendBackReport(DEC_START,"fail[-102]",null,null,null,null,null);
                callResult("2", "初始化失败！", "", null, callBack);
                return;
            }


            // Stored before the request is sent, so a timer started by this or a later response
            // reuses these values.
            mSid = sid;
            mExtend = extend;
            // The signature covers only gameCode and sid; extend and the timestamp travel unsigned
            // in the same body.
            mSign = getSign(mSecretKey, mGame, sid);

            Map<String, Object> requestParam = new HashMap<>();
            requestParam.put("gameCode", mGame);
            requestParam.put("sid", sid);
            requestParam.put("extend", extend);
            // Passed through as given; the polling path supplies the current time in milliseconds
            // as a string.
            requestParam.put("timestamp", time);
            requestParam.put("sign", mSign);

            MLog.d("飞天关键事件回传 请求参数 ： "+GsonUtil.gson().toJson(requestParam));

            //发起请求
            searchRequest(requestParam, RETRY_TIMES, callBack);

        } catch (Exception e) {
            MLog.e("飞天关键事件回传 start异常：", e);
            ShushuLogHelper.getInstance().flyingKeySendBackReport(DEC_START,"fail[-103]:"+e.getMessage(),null,null,null,null,null);
            // Exceptions here reach the caller through onError, not through a status JSON.
            if (null != callBack) {
                callBack.onError(e);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Ends any polling timer so searchForSelf is not triggered after the plugin is destroyed.
        TimerManager.getInstance().endTimer();
    }

    /**
     * Goes through the full sendBackStart, so the switch and init checks apply again and the sign
     * is recomputed; its callback is empty, so polling results reach no caller.
     */
    private void searchForSelf() {
        long timestamp = System.currentTimeMillis();
        sendBackStart(new OptCallBack() {
            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete(Object result, Object... params) {

            }
        }, mSid, mExtend, String.valueOf(timestamp));
    }

    /**
     * times counts retries left; each network error calls this method again with times minus one
     * until it drops below 1.
     */
    private void searchRequest(final Map<String, Object> params, final int times, final OptCallBack callBack) {
        String requestJson = "";
        try {
            requestJson = GsonUtil.gson().toJson(params);
            MLog.d("飞天关键行为回传查询 请求param=" + requestJson);
            final String paramfinal = requestJson;

            // Sent asynchronously with a timeout value of 5; the outcome arrives only through the
            // StringCallback below.
            HttpManager.getInstanse().httpRequest().postJson().Async()
                    .url(mSearchUrl)
                    .setTimeout(5)
                    .addJsonStr(paramfinal)
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Throwable e, long time) {
                            // Reached on the third failure when starting from 2; the report
                            // includes the request JSON when it is not blank.
                            if (times < 1) {//重试2次
                                MLog.e("飞天关键行为回传查询 已经重推2次 ", e);
                                String decString = "fail[-202]:"+e.getMessage();
                                if (!PreCheck.isAnyBlankOrNull(paramfinal)){
                                    decString = String.format("%s , 请求参数：[%s]",decString ,paramfinal);
                                }
                                ShushuLogHelper.getInstance().flyingKeySendBackReport(DEC_REQUEST,decString,null,null,null,null,null);
                                callResult("2", "fail:" + e.getMessage(), "", null, callBack);
                            } else {
                                // The retry reuses the same params map, so the timestamp and sign
                                // match the first attempt.
                                searchRequest(params, times - 1, callBack);
                            }
                        }

                        @Override
                        public void onResponse(String response, long time, double offset, double size) {
                            MLog.d("飞天关键行为回传查询 result : " + response);

                            try {
                                ShushuLogHelper.getInstance().flyingKeySendBackReport(DEC_REQUEST,"getResult",response,null,null,null,null);
                                JSONObject jsonObject = new JSONObject(response);
                                // A missing or non-integer status throws and lands in the catch
                                // below, which reports -203 and calls onError instead of
                                // callResult.
                                int status = jsonObject.getInt("status");
                                // Only status 0 counts as success; its data object is converted
                                // back to a string and parsed by Gson into the bean.
                                if (status == 0) {
                                    JSONObject dataObject = jsonObject.getJSONObject("data");
                                    Type type = new TypeToken<FlyingKeySendBackBean>(){}.getType();
                                    FlyingKeySendBackBean flyingKeySendBackBean = GsonUtil.gson().fromJson(dataObject.toString(), type);
                                    dealResult(response,flyingKeySendBackBean,callBack);
                                } else {
                                    // Any other status answers "2" with the raw response so the
                                    // caller can inspect it.
                                    callResult("2", "status不为0", response, null, callBack);
                                }

                            } catch (Exception e) {
                                MLog.e(e);
                                String decString = "fail[-203]:"+e.getMessage();
                                if (!PreCheck.isAnyBlankOrNull(paramfinal)){
                                    decString = String.format("%s , 请求参数：[%s]",decString ,paramfinal);
                                }
                                ShushuLogHelper.getInstance().flyingKeySendBackReport(DEC_REQUEST,decString,response,null,null,null,null);
                                if (null != callBack) {
                                    callBack.onError(e);
                                }
                            }
                        }
                    });
        } catch (Exception e) {
            MLog.e(e);
            String decString = "fail[-201]:"+e.getMessage();
            if (!PreCheck.isAnyBlankOrNull(requestJson)){
                decString = String.format("%s , 请求参数：[%s]",decString ,requestJson);
            }
            ShushuLogHelper.getInstance().flyingKeySendBackReport(DEC_REQUEST,decString,null,null,null,null,null);
            if (null != callBack) {
                callBack.onError(e);
            }
        }

    }


    /**
     * The send-back and polling flags are checked independently, so a single response can both
     * report events and start a timer; status "1" is answered whenever the bean is non-null and no
     * exception occurs, even when the event list is empty.
     */
    private void dealResult(String result, FlyingKeySendBackBean flyingKeySendBackBean, OptCallBack callBack) {

        try {
            MLog.d("执行关键行为回传结果处理 flyingKeySendBackBean=" + flyingKeySendBackBean);
            if (null != flyingKeySendBackBean) {
                MLog.d("执行关键行为回传结果处理 flyingKeySendBackBean.getIsCallback()=" + flyingKeySendBackBean.getIsCallback());
                if (1 == flyingKeySendBackBean.getIsCallback()) {//是否要回传事件 1=是  0=否

                    if (null != flyingKeySendBackBean.getList() && !flyingKeySendBackBean.getList().isEmpty()) {
                        reportEvent(flyingKeySendBackBean.getList());
                    } else {
                        ShushuLogHelper.getInstance().flyingKeySendBackReport(DEC_REQUEST_RESULT_DEAL,"fail[-303]",result,null,null,null,null);
                        MLog.d("执行关键行为回传结果处理 回传事件list为空");
                    }

                }

                MLog.d("执行关键行为回传结果处理 flyingKeySendBackBean.getIsNeedPolling()=" + flyingKeySendBackBean.getIsNeedPolling());
                if (1 == flyingKeySendBackBean.getIsNeedPolling()) {//是否需要轮询 1=是  0=否

                    ShushuLogHelper.getInstance().flyingKeySendBackReport(DEC_REQUEST_RESULT_DEAL,"readyStartTimer",result,null,null,null,null);

                    int pollingInterval = flyingKeySendBackBean.getPollingInterval();//轮询时间间隔
                    MLog.d("获取到飞天返回的轮询时间间隔为：" + pollingInterval);
                    // Intervals below 1 fall back to 10, so a returned 0 or -5 becomes 10 seconds.
                    if (pollingInterval < 1) {
                        pollingInterval = 10;
                    }
                    startTimer(pollingInterval);
                }
                callResult("1", "success", result, null, callBack);


            } else {
                ShushuLogHelper.getInstance().flyingKeySendBackReport(DEC_REQUEST_RESULT_DEAL,"fail[-302]",result,null,null,null,null);
                callResult("2", "解析关键行为回传data失败", result, null, callBack);
            }
        } catch (Exception e) {
            MLog.e(e);
            ShushuLogHelper.getInstance().flyingKeySendBackReport(DEC_REQUEST_RESULT_DEAL,"fail[-301]:"+e.getMessage(),result,null,null,null,null);
            callResult("2", "处理关键行为回传data异常", result, null, callBack);
        }

    }


    /**
     * An exception while handling any item stops the loop, so items after it are not reported;
     * failure is only logged and reported as -401.
     */
    private void reportEvent(List<FlyingKeySendBackBean.ListBean> list) {
        try {
            MLog.d("飞天关键行为回传查询 执行回调");
            for (FlyingKeySendBackBean.ListBean listBean : list) {
                int channels = listBean.getChannel();
                String eventKey = listBean.getEventName();
                String eventValue = "";
                Object valueObj = listBean.getEventValue();

                // A string value is parsed as a JSON object and re-serialized, so a string that is
                // not a JSON object throws; any other value, including null, is serialized by
                // Gson.
                if (valueObj instanceof String) {
                    MLog.d("valueObj instanceof String");
                    eventValue = new JSONObject((String) valueObj).toString();
                } else {
                    eventValue = GsonUtil.toJson(valueObj);
                }

                MLog.d(String.format("(飞天关键事件传入的上报参数)channels[%s] , eventKey[%s] , eventValue[%s]", channels, eventKey, eventValue));

                // For each matching channel bit a map naming the target plugin, key and value is
                // built and logged, and a report is sent through ShushuLogHelper.
                if ((channels & APPSFLYER) == APPSFLYER) {
                    Map<String, Object> afMap = new HashMap<>();
                    afMap.put("plugName", "AppsflyerLogPlugin");
                    afMap.put("eventKey", eventKey);
                    afMap.put("eventValue", eventValue);
                    MLog.d("FLYING-REPORT", GsonUtil.toJson(afMap));

                    ShushuLogHelper.getInstance().flyingKeySendBackReport(DEC_REQUEST_RESULT_DEAL,"上报Appsflyer",null,"AppsflyerLogPlugin",eventKey,eventValue,null);
                }

                if ((channels & FIREBASE) == FIREBASE) {
                    Map<String, Object> fiMap = new HashMap<>();
                    fiMap.put("plugName", "FirebasePlugin");
                    fiMap.put("eventKey", eventKey);
                    fiMap.put("eventValue", eventValue);
                    MLog.d("FLYING-REPORT", GsonUtil.toJson(fiMap));

                    ShushuLogHelper.getInstance().flyingKeySendBackReport(DEC_REQUEST_RESULT_DEAL,"上报Firebase",null,"FirebasePlugin",eventKey,eventValue,null);
                }
            }
        } catch (Exception e) {
            MLog.e(e);
            ShushuLogHelper.getInstance().flyingKeySendBackReport(DEC_REQUEST_RESULT_DEAL,"fail[-401]:"+e.getMessage(),null,null,null,null,null);
        }

    }

    private void startTimer(int seconds) {
        MLog.d("飞天关键行为回传查询 启动计时器：" + seconds);
        // TimerManager is a shared singleton; when the timer completes, searchForSelf reruns the
        // query, and a response asking for polling again calls startTimer again.
        TimerManager.getInstance().startTimer(seconds, new OptCallBack<String>() {
            @Override
            public void onError(Throwable e) {
                ShushuLogHelper.getInstance().flyingKeySendBackReport(DEC_REQUEST_RESULT_DEAL,"fail[-501]:"+e.getMessage(),null,null,null,null,null);
            }

            @Override
            public void onComplete(String data, Object... params) {
                MLog.d("飞天关键行为回传查询 定时任务到，去执行飞天关键事件查询吧");
                searchForSelf();
            }
        });
    }

    /**
     * 获取sign串
     */
    private String getSign(String key, String gameCode, String sid) {
        String sign = "";
        try {
            // Keys are joined in alphabetical order, gameCode before sid, e.g. gameCode=g1&sid=s9.
            String paramStr = "gameCode=" + gameCode + "&sid=" + sid;//按字母升序组合sign
            // The HMAC-SHA1 result from HmacSignUtil is lower-cased; on any exception an empty
            // sign is returned and the request is still sent.
            sign = HmacSignUtil.HmacSHA1Encrypt(paramStr, key).toLowerCase();

        } catch (Exception e) {
            MLog.e(e);
            sign = "";
        }
        return sign;
    }

    /**
     * The three fixed keys overwrite the same keys in extra; the map is serialized to a JSON
     * string and handed to onComplete, and an exception from the callback itself is only logged.
     */
    private void callResult(String status, String message, String flyingResult, Map<String, String> extra, OptCallBack<String> callBack) {
        try {
            Map<String, String> result = extra;
            if (null == result) {
                result = new HashMap<>();
            }
            result.put("status", status);
            result.put("message", message);
            result.put("flyingResult", flyingResult);

            if (null != callBack) {
                callBack.onComplete(GsonUtil.toJson(result));
            }

        } catch (Exception e) {
            MLog.e(e);
        }
    }
}
