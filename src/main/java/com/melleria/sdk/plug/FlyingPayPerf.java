/*
 * Asks a remote check service, before a payment, whether that order's payment event should be
 * reported, and returns the answer to the caller as a JSON string. init reads the switch, secret
 * key, game code and check URL into fields once. check uses those fields to build and sign a
 * request, and checkRequest posts it asynchronously with retries. payReport turns the service's
 * data array into callback results, and every outcome passes through callResult. init must run
 * before check, because check relies on mIsOpen, mIsInitSuccess and the other fields that init
 * sets.
 */
package com.melleria.sdk.plug;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.google.gson.reflect.TypeToken;
import com.melleria.base.utils.PreCheck;
import com.melleria.config.ConfigService;
import com.melleria.config.entity.FlyingPayPerfConfig;
import com.melleria.sdk.plug.bean.FlyingPayReportBean;
import com.melleria.sdk.utils.HmacSignUtil;
import com.pellarix.framework.base.GsonUtil;
import com.pellarix.framework.callback.OptCallBack;
import com.pellarix.framework.http.HttpManager;
import com.pellarix.framework.http.callback.StringCallback;
import com.pellarix.framework.log.MLog;
import com.pellarix.framework.plug.Plug;
import com.pellarix.framework.plug.PlugRouter;
import com.pellarix.framework.plug.annotation.APlug;
import com.pellarix.framework.plug.annotation.APlugFunc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@APlug(name = "FlyingPayPerfPlugin")
public class FlyingPayPerf extends Plug {
    private Context mContext;

    /**
     * Number of extra attempts after the first failed request, so with 3 a request is sent up to
     * four times in total.
     */
    private final int RETRY_TIMES = 3;

    // 是否开启  1-开启
    private boolean mIsOpen;

    private String mSecretKey = "";

    /**
     * Check endpoint: init first sets it from another plugin, then replaces it with the configured
     * URL when that URL is nonblank and starts with http.
     */
    private String mCheckUrl = "";

    // 初始化成功
    private boolean mIsInitSuccess = false;

    private String mGame = "";

    /**
     * If anything throws, such as missing game or config info, mIsInitSuccess stays false and
     * check answers status 2; mIsOpen keeps the false value set before the try unless the switch
     * was already read.
     */
    @Override
    public void init(Context context) {
        mContext = context;
        // 默认关闭
        mIsOpen = false;

        try{
            mGame = ConfigService.getService().getGameInfo().getGame();

            // 默认 check 地址
            mCheckUrl = (String) PlugRouter.getRouter().executeSDKFuncSync( "CompanyentityPlugin", "getFlyingPayPerfDefaultUrl");

            // The default URL is fetched first so that a configured check URL, read next, can
            // override it.
            FlyingPayPerfConfig flyingPayPerfConfig = ConfigService.getService().getConfigInfo().getFlyingPayPerfConfig();
            if (flyingPayPerfConfig != null){
                if("1".equals(flyingPayPerfConfig.getOpenSwitch())){
                    mIsOpen = true;
                }
                mSecretKey = flyingPayPerfConfig.getSecretKey();

                String checkUrl = flyingPayPerfConfig.getCheckUrl();
                if(!PreCheck.isAnyBlankOrNull(checkUrl) && checkUrl.startsWith("http")){ //使用后台的check 地址
                    mCheckUrl = checkUrl;
                }
            }
            // Covers both a missing config and a blank configured key, falling back to a built-in
            // key so that signing always has one.
            if(PreCheck.isAnyBlankOrNull(mSecretKey)){
                mSecretKey = "YOUR_FLYING_SECRET_KEY";
            }
            mIsInitSuccess = true;
        }catch (Exception e){
            MLog.e("飞天付费回传优化初始化失败", e);
            mIsInitSuccess = false;
        }
    }

    /**
     * These lifecycle overrides, through initOnApplication, have empty bodies, so the plugin's
     * only work happens in init and check.
     */
    @Override
    public void onStart() {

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
    public void onRestart() {

    }

    @Override
    public void onDestroy() {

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
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void initOnApplication(Application context) {

    }


    // region 检查参数上报


    /**
     * 支付前查询飞天是否需要回传
     * @param callBack 结果回调
     * @param sid cp 订单号
     * @param price 价格
     * @param currency CurrencyCode
     * @param timestamp eventTime
     */
    @APlugFunc("check")
    public void check(final OptCallBack callBack, String sid, String price, String currency, String timestamp){
        try {
            if (callBack == null) {
                MLog.e("传入回调为空！");
                return;
            }
            // The switch is tested before the init result, so a disabled feature reports status 30
            // even when init also failed.
            if(!mIsOpen){
                MLog.e("功能不可用！");
                callResult("30", "功能不可用！", "", null, callBack);
                return ;
            }
            if(!mIsInitSuccess){
                MLog.e("初始化失败！");
                callResult("2", "初始化失败！", "", null, callBack);
                return ;
            }

            Map<String, Object> params = new HashMap<>();
            // 游戏编码
            params.put("gameCode", mGame);
            // 订单号
            params.put("sid", sid);

            params.put("price", price);

            params.put("currency", currency);

            params.put("timestamp", timestamp);

            // Only gameCode and sid go into the signature; price, currency and timestamp are sent
            // unsigned.
            params.put("sign", getSign(mSecretKey, mGame, sid));
            MLog.d("飞天付费优化查询 check 参数 ： "+GsonUtil.gson().toJson(params));

            checkRequest(params, RETRY_TIMES, callBack);

        } catch (Exception e) {
            MLog.e("start异常：", e);
            if(callBack != null){
                callBack.onError(e);
            }
        }
    }

    /**
     * Posts params as JSON with a timeout value of 5. The StringCallback methods run later, so
     * exceptions inside them are caught by their own handlers and not by this method's try.
     */
    private void checkRequest(final Map<String, Object> params, final int times, final OptCallBack callBack){
        try {

            String json = GsonUtil.gson().toJson(params);
            MLog.d("飞天付费回传 param=" + json);

            HttpManager.getInstanse().httpRequest()
                    .postJson()
                    .Async()
                    .url(mCheckUrl)
                    .setTimeout(5)
                    .addJsonStr(json)
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Throwable error, long consTime)
                        {
                            // Trace with RETRY_TIMES 3: each error steps the count 3, 2, 1, 0, and
                            // only an error at 0 ends with status 2 carrying the latest error
                            // message.
                            if (times < 1) {
                                MLog.d("FlyingPerfLog | report fail 已经重推3次");
                                callResult("2", "fail:" + error.getMessage(), "", null, callBack);
                                return;
                            }
                            checkRequest(params, times - 1, callBack);
                        }

                        @Override
                        public void onResponse(String str, long id, double sizeM, double kbs) {

                            MLog.d("flying check result : " + str);
                            try{
                                JSONObject checkResult = new JSONObject(str);

                                // getInt throws when status is missing or not numeric; that lands
                                // in the catch and goes to onError, not to callResult.
                                int status = checkResult.getInt("status");

                                if(status == 0){

                                    JSONArray jsonArray = checkResult.getJSONArray("data");

                                    // getJSONArray throws if data is absent; otherwise the array
                                    // is turned back into a string and parsed with Gson into
                                    // report beans.
                                    List<FlyingPayReportBean> list = GsonUtil.gson().fromJson(String.valueOf(jsonArray), new TypeToken<List<FlyingPayReportBean>>(){
                                    }.getType());

                                    payReport(str,list,callBack);

                                }else{
                                    callResult("2", "status不为0", str, null, callBack);
                                }

                            }catch (Exception e){
                                MLog.e(e);
                                if (callBack != null) {
                                    callBack.onError(e);
                                }
                            }

                        }
                    });



        } catch (Exception e) {
            MLog.e(e);
            if(callBack != null){
                callBack.onError(e);
            }
        }
    }

    /**
     * Sends one onComplete with status 1 for each entry whose isCallback is "1", carrying that
     * entry's event name and price. A null or empty list gives status 2, and a list with no such
     * entry produces no callback at all.
     */
    private void payReport(String flyingResult, List<FlyingPayReportBean> list, OptCallBack callBack) {
        try {
            if (list == null || list.isEmpty()) {
                callResult("2", "解析付费回传data失败",flyingResult, null, callBack);
            }else{
                for (FlyingPayReportBean flyingPayReportBean : list){
                    if ("1".equals(flyingPayReportBean.getIsCallback())){
                        Map<String, String> param = new HashMap<>();
                        // eventKey 事件标识
                        param.put("eventKey", flyingPayReportBean.getEventName());
                        // price 支付的金额
                        param.put("price", flyingPayReportBean.getPrice());
                        callResult("1", "使用付费回传的数据上报", flyingResult, param, callBack);
                    }
                }
            }
        } catch (Exception e) {
            MLog.e(e);
            callResult("2", "执行付费回传异常",flyingResult, null, callBack);
        }
    }

    /**
     * Computes HMAC-SHA1 of the text gameCode=<game>&sid=<sid>, keyed by the secret, and
     * lowercases it. For example, game g1 and sid 42 sign the text gameCode=g1&sid=42, and any
     * exception yields an empty sign.
     */
    private String getSign(String secretKey, String gameCode, String sid) {
        String sign = "";
        try {
            String paramStr = "gameCode="+gameCode+"&sid="+sid;
            sign = HmacSignUtil.HmacSHA1Encrypt(paramStr, secretKey);
            sign = sign.toLowerCase();
        }catch (Exception e){
            MLog.e(e);
            sign = "";
        }
        return sign;
    }

    /**
     * Writes status, message and flyingResult into param, overwriting keys of the same name, and
     * sends the map as JSON through onComplete. The status codes used are 1 for report, 2 for
     * failure and 30 for feature off. A null param gets a fresh map, which is why callers pass
     * null when they have no extra fields.
     */
    private void callResult(String status, String message, String flyingResult, Map<String, String> param, OptCallBack<String> callBack) {
        if (param == null) {
            param = new HashMap<>();
        }
        param.put("status", status);
        param.put("message", message);
        param.put("flyingResult", flyingResult);
        if (callBack != null) {
            callBack.onComplete(GsonUtil.toJson(param));
        }
    }
    // endregion

}
