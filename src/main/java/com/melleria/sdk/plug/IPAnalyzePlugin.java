/*
 * Requests the region attribution of the device's IP address from an HTTP endpoint and gives the
 * outcome to a callback as a JSON string. init reads the on/off switch, URL and signing key from
 * ConfigService, keeping the built-in URL and key when config leaves them blank, and creates a
 * four-thread pool. getAttribution checks that state and queues getIpAnalyzeResult on the pool,
 * which posts a signed request. Every outcome goes through notifyGame, which posts the result to
 * the UI thread with a status: "1" success, "2" failure, "30" switched off, or a server error
 * code.
 */
package com.melleria.sdk.plug;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.melleria.base.utils.DateUtil;
import com.melleria.base.utils.MD5Util;
import com.melleria.base.utils.PreCheck;
import com.melleria.config.ConfigService;
import com.melleria.config.entity.IPResolutionConfig;
import com.pellarix.framework.base.GsonUtil;
import com.pellarix.framework.callback.OptCallBack;
import com.pellarix.framework.http.HttpManager;
import com.pellarix.framework.http.callback.StringCallback;
import com.pellarix.framework.log.MLog;
import com.pellarix.framework.plug.Plug;
import com.pellarix.framework.plug.annotation.APlug;
import com.pellarix.framework.plug.annotation.APlugFunc;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@APlug
public class IPAnalyzePlugin extends Plug {
    /**
     * Defaults to on; only an explicit "0" in the config's open switch turns it off.
     */
    private boolean mIsOpen = true;
    private String mGame = "";
    private String mKey;
    private String mUrlAddress;
    /**
     * Must be an Activity, because notifyGame casts it to post results on the UI thread.
     */
    private Context mActivity;

    /**
     * True only when the config read in init finished without an exception; otherwise
     * getAttribution refuses with status "2".
     */
    private boolean mIsInitSuccess = false;
    private ExecutorService mExecutor = null;

    @Override
    public void initOnApplication(Application application) {

    }

    @Override
    public void init(Context context) {
        this.mActivity = context;
        mIsOpen = true;
        mKey = "YOUR_SIGN_KEY";
        mUrlAddress = "https://api.example/api/ipRegion/analysisIp";

        /**
         * 获取基础配置参数主要包括:
         * 1:是否开启该功能
         * 2:密钥
         * 3:请求地址
         */
        try {
            // Any exception here, for example from missing game or config info, leaves
            // mIsInitSuccess false, but the pool below is still created.
            mGame = ConfigService.getService().getGameInfo().getGame();
            IPResolutionConfig ipResolutionConfig = ConfigService.getService().getConfigInfo().getIPResolutionConfig();
            if (ipResolutionConfig != null) {
                if ("0".equals(ipResolutionConfig.getOpenSwitch())) {
                    mIsOpen = false;
                }

                String url = ipResolutionConfig.getUrl();
                if (!PreCheck.isAnyBlankOrNull(url)) {
                    mUrlAddress = url;
                }

                if (!PreCheck.isAnyBlankOrNull(ipResolutionConfig.getKey())) {
                    mKey = ipResolutionConfig.getKey();
                }
            }
            mIsInitSuccess = true;
        } catch (Exception e) {
            mIsInitSuccess = false;
            MLog.e("IP解析初始化失败", e);
        }

        // Created only when absent, so repeated init calls reuse one pool; after onDestroy has
        // cleared it, a new pool is made.
        if (null == mExecutor) {
            mExecutor = Executors.newFixedThreadPool(4);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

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
        // init creates the pool again after this.
        if (null != mExecutor) {
            mExecutor.shutdown();
            mExecutor = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    /**
     * A null callback is only logged because there is nothing to report to. The checks run in
     * order, so a switched-off feature reports "30" even when init also failed.
     */
    @APlugFunc
    public void getAttribution(final OptCallBack<Object> callable) {
        try {
            if (null == callable) {
                MLog.e("传入回调为空！");
                return;
            }

            if (!mIsOpen) {
                MLog.e("功能不可用！");
                notifyGame("30", "功能不可用！", callable);
                return;
            }

            if (!mIsInitSuccess) {
                MLog.e("初始化失败！");
                notifyGame("2", "初始化失败！", callable);
                return;
            }

            // Covers a call made after onDestroy and before the next init.
            if (mExecutor == null) {
                MLog.e("初始化失败！无法执行");
                notifyGame("2", "初始化失败！无法执行", callable);
                return;
            }

            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    getIpAnalyzeResult(callable);
                }
            });
        } catch (Exception ex) {
            MLog.e("start发生异常：", ex);
            if (callable != null) {
                callable.onError(ex);
            }
        }
    }

    private void getIpAnalyzeResult(final OptCallBack<Object> callable) {
        try {
            // The sign is the MD5 of game, timestamp and key concatenated in that order, then
            // lower-cased unless blank; the timestamp and game are sent alongside it in the JSON
            // body.
            String time = DateUtil.getTimeFormat(new Date(), "yyyy-MM-dd HH:mm:ss");

            String sign = MD5Util.getMD5(mGame + time + mKey);
            if (!PreCheck.isAnyBlank(sign)) {
                sign = sign.toLowerCase();
            }
            Map<String, String> paramsMap = new HashMap<>();
            paramsMap.put("timeStamp", time);
            paramsMap.put("originSign", mGame);
            paramsMap.put("sign", sign);

            HttpManager.getInstanse().httpRequest().postJson().url(mUrlAddress).addJsonStr(GsonUtil.gson().toJson(paramsMap))
                    .execute(new StringCallback() {
                @Override
                public void onError(Throwable throwable, long i) {
                    MLog.e("ip解析返回数据解析异常", throwable);
                    notifyGame("2", "ip解析返回数据解析异常", callable);
                }

                @Override
                public void onResponse(String response, long l, double v, double v1) {
                    // A blank body is treated as a failed request and reported with status "2".
                    if (PreCheck.isAnyBlankOrNull(response)) {
                        MLog.e("ip解析请求失败 " + response);
                        notifyGame("2", "ip解析请求失败", callable);
                        return;
                    }

                    try {
                        // getParams turns every top-level value into a string, so "data" holds its
                        // nested JSON text and is parsed a second time below.
                        Map<String, Object> dataMap = getParams(response);
                        if (null != dataMap) {
                            String status = String.valueOf(dataMap.get("status"));
                            String message = String.valueOf(dataMap.get("message"));

                            MLog.d("ip解析返回状态：" + status + " ," + message);

                            // Only server status "0" counts as success, and the parsed data map
                            // goes out as the data field with status "1"; any other status is
                            // passed to analyzeFailNotify.
                            if ("0".equals(status)) {
                                String data = String.valueOf(dataMap.get("data"));
                                if (!PreCheck.isAnyBlankOrNull(data)) {
                                    Map<String, Object> map = getParams(data);
                                    notifyGame("1", "success", map, callable);
                                } else {
                                    MLog.d("解析data为空");
                                    notifyGame("2", "解析data为空", callable);
                                }
                            } else {
                                analyzeFailNotify(status, message, callable);
                            }
                        } else {
                            MLog.e("ip解析返回数据解析失败！");
                            notifyGame("2", "ip解析返回数据解析失败！", callable);
                        }
                    } catch (Exception ex) {
                        MLog.e("ip解析返回数据解析异常", ex);
                        notifyGame("2", "ip解析返回数据解析异常", callable);
                    }
                }
            });

        } catch (Exception ex) {
            MLog.e("解析ip执行异常：", ex);
            notifyGame("2", "解析ip异常", callable);
        }
    }

    /**
     * Maps a server failure status to a fallback reason. Known codes keep their own status, while
     * "1" and unknown codes are reported as "2". Example: "1" gives 服务端解析失败 with status "2", and
     * "99" gives 未知错误99 with status "2". The server's message is used instead of the reason unless
     * it is blank.
     */
    private void analyzeFailNotify(String status, String message, OptCallBack<Object> callable) {
        String reason;
        switch (status) {
            case "70002":
                reason = "参数错误";
                status = "70002";
                break;
            case "70003":
                reason = "签名错误";
                status = "70003";
                break;
            case "70004":
                reason = "解析错误";
                status = "70004";
                break;
            case "70006":
                reason = "访问过于频繁";
                status = "70006";
                break;
            case "70007":
                reason = "ip地址不合法或不存在";
                status = "70007";
                break;
            case "50001":
                reason = "系统异常";
                status = "50001";
                break;
            case "1":
                reason = "服务端解析失败";
                status = "2";
                break;
            default:
                reason = "未知错误" + status;
                status = "2";
                break;
        }

        if (PreCheck.isAnyBlankOrNull(message)) {
            message = reason;
        }

        notifyGame(status, message, callable);
    }
    /**
     * Shorthand for a result whose data field is null.
     */
    private void notifyGame(final String status, final String message, final OptCallBack<Object> callable) {
        notifyGame(status, message, null, callable);
    }

    /**
     * Builds a map of status, message and data, serializes it with Gson and calls onComplete on
     * the UI thread, so the callback always receives a JSON string. If mActivity is not an
     * Activity, the cast throws and the callback gets onError instead.
     */
    private void notifyGame(final String status, final String message, final Object data, final OptCallBack<Object> callable) {
        try {
            ((Activity) mActivity).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Map<String, Object> map = new HashMap<>();
                    map.put("status", status);
                    map.put("message", message);
                    map.put("data", data);

                    if (callable != null) {
                        callable.onComplete(GsonUtil.toJson(map));
                    }
                }
            });
        } catch (Exception e) {
            if (callable != null) {
                callable.onError(e);
            }
        }
    }

    /**
     * A JSON string is parsed and flattened, and a Map is returned as it is. Null, any other type,
     * and unparsable JSON each give null after logging.
     */
    private Map<String, Object> getParams(Object data) {
        try {
            Map<String, Object> paramsMap;
            if (data == null) {
                MLog.e("data 不能为空！");
                return null;
            } else if (data instanceof String) {
                paramsMap = jsonToHashMap(new JSONObject(String.valueOf(data)));
            } else if (data instanceof Map) {
                paramsMap = (Map) data;
            } else {
                MLog.e("data 必须为map对象或者json字符串！");
                return null;
            }
            return paramsMap;
        } catch (Exception e) {
            MLog.e(e);
            return null;
        }
    }

    /**
     * Every value is stored through optString, so numbers, booleans and nested objects become
     * strings; for example {"a":1,"b":{"c":2}} gives a="1" and b="{"c":2}". A failure midway
     * returns the keys read so far.
     */
    private Map<String, Object> jsonToHashMap(JSONObject jsonObject) throws Exception {
        Map<String, Object> paramsMap = new HashMap<>();
        try {
            Iterator<String> iterator = jsonObject.keys();
            String key;
            String value;
            while (iterator.hasNext()) {
                key = iterator.next();
                value = jsonObject.optString(key);
                paramsMap.put(key, value);
            }
        } catch (Exception e) {
            MLog.e(e);
        }
        return paramsMap;
    }
}
