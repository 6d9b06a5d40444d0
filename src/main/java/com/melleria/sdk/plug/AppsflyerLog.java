/*
 * Connects the AppsFlyer SDK to the plugin framework and forwards events reported by the game to
 * it. init caches the game code, channel and Android ID. It then initializes and starts
 * AppsFlyerLib with the configured auth key, registering a listener that only logs attribution
 * results. eventReport reads those cached fields to build each event map, so it relies on init
 * having run first. Ad-revenue types are also sent to ShushuLogHelper through reportShuShuAd.
 * getAppsFlyerId returns the ID read at the end of init.
 */
package com.melleria.sdk.plug;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.melleria.config.ConfigService;
import com.melleria.config.entity.AppsflyerConfig;
import com.melleria.sdk.utils.PhoneUtil;
import com.melleria.sdk.utils.ShushuLogHelper;
import com.pellarix.framework.base.GsonUtil;
import com.pellarix.framework.log.MLog;
import com.pellarix.framework.plug.Plug;
import com.pellarix.framework.plug.annotation.APlug;
import com.pellarix.framework.plug.annotation.APlugFunc;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * @Description: Appsflyer 打点 用于计算广告变现
 */
@APlug(category = "EVENT_CATEGORY", name = "AppsflyerLogPlugin")
public class AppsflyerLog extends Plug {

    /**
     * Used as the log tag inside init and the conversion listener; eventReport and its callbacks
     * log without it.
     */
    private final String TAG =  "com.melleria.sdk.plug.AppsflyerLog";

    /**
     * Set by init and put into every event map; if init throws before reaching these assignments,
     * the map entries stay null.
     */
    private String mGameCode;
    private String mGameChannel;
    private String mAndroidId;
    /**
     * Read from AppsFlyerLib only after start succeeds; stays null when init returns early or
     * throws.
     */
    private String mAppsFlyerId;


    private Context mContext;

    @Override
    public void init(Context context) {
        this.mContext = context;
        // Any exception from the config lookups or SDK calls is logged and swallowed, leaving the
        // later fields unset.
        try {

            mGameCode = ConfigService.getService().getGameInfo().getGame();
            mGameChannel = ConfigService.getService().getGameInfo().getChannel();
            mAndroidId = PhoneUtil.getAndroidId(context);

            /**
             * 读取 appsflyer 相关配置项内容
             */
            AppsflyerConfig appsflyerConfig = ConfigService.getService().getConfigInfo().getAppsflyerConfig();

            /**
             * 判断 appsflyerConfig 是否为空
             */
            if (appsflyerConfig == null) {
                // Returning here skips SDK init and start, yet eventReport still calls logEvent on
                // the same AppsFlyerLib instance.
                MLog.e(TAG, "Appsflyer params 未配置!");
                return;
            }

            /**
             * 判断 Init Key 是否存在
             */
            if (appsflyerConfig.getAuthKey() == null || appsflyerConfig.getAuthKey().equals("")) {
                MLog.d(TAG,"appsflyer key is null !!!");
                return;
            }


            /**
             * 沙盒配置下开启 debug 日志
             */
            if ("1".equals(appsflyerConfig.getIsSandbox())) {
                // Only the exact string "1" turns on debug logging; null or any other value leaves
                // the SDK default.
                AppsFlyerLib.getInstance().setDebugLog(true);
            }


            // None of these callbacks stores anything; conversion and attribution data only reach
            // the log.
            AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {
                @Override
                public void onConversionDataSuccess(Map<String, Object> conversionData) {
                    String dataInfo = "";
                    if (conversionData != null) {
                        try {
                            dataInfo = GsonUtil.toJson(conversionData);
                        } catch (Exception e) {
                            // 序列化失败时记录空字符串
                        }
                    }
                    MLog.d(TAG,"Appsflyer onConversionDataSuccess conversionData: " + dataInfo);
                }


                @Override
                public void onConversionDataFail(String error) {
                    MLog.d(TAG,"Appsflyer error getting conversion data: " + error);
                }

                @Override
                public void onAppOpenAttribution(Map<String, String> attributionData) {
                    String attributionDataInfo = "";
                    if (attributionData != null) {
                        try {
                            attributionDataInfo = GsonUtil.toJson(attributionData);
                        } catch (Exception e) {
                            // 序列化失败时记录空字符串
                        }
                    }
                    MLog.d(TAG,"Appsflyer attributionData: " + attributionDataInfo);
                }

                @Override
                public void onAttributionFailure(String error) {
                    MLog.d(TAG,"Appsflyer error onAttributionFailure : " + error);
                }
            };


            //初始化SDK ,使用AppsFlyerLib 跟踪您应用程序的安装和事件
            AppsFlyerLib.getInstance().init(appsflyerConfig.getAuthKey(), conversionDataListener, context);
            // start runs after init so the SDK already holds the key and listener, and the UID is
            // read afterwards and cached for getAppsFlyerId.
            AppsFlyerLib.getInstance().start(context);
            mAppsFlyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
        } catch (Exception e) {
            MLog.e(e);
        }
    }

    @Override
    public void initOnApplication(Application application) {

    }

    /**
     * 用于appsflyer 上报事件
     */
    @APlugFunc("eventReport")
    public void eventReport(String eventKey, String eventValue) {
        try {

            MLog.d("游戏上报 Appsflyer key："+eventKey+"，value："+eventValue);

            // The three identity fields are always sent, even when eventValue is empty or cannot
            // be parsed.
            Map<String, Object> eventValues = new HashMap<>();
            eventValues.put("gameCode",mGameCode);
            eventValues.put("channel",mGameChannel);
            eventValues.put("Androidid",mAndroidId);

            if(!TextUtils.isEmpty(eventValue)){

                try {

                    JSONObject valueJson = new JSONObject(eventValue);

                    // A missing "type" gives "", so the JSON keys are copied as for any other type.
                    String type = valueJson.optString("type");
                    // For these types only "type" and the af_adrev fields filled by
                    // dealAdRevenueEvent are sent; other keys in the JSON are not copied.
                    if(isTaichiOrAro(type)){
                        // 广告变现事件
                        eventValues.put("type",type);
                        dealAdRevenueEvent(eventValues,valueJson);
                        Map<String,Object> params = new HashMap<>();
                        // The impression data is forwarded as a raw string, with "{}" when the key
                        // is missing.
                        params.put("impressionData",valueJson.optString("lt_ad_impression_data","{}"));
                        // eventValues is serialized here, after dealAdRevenueEvent, so the Shushu
                        // report carries the same fields AppsFlyer receives.
                        reportShuShuAd("上报广告变现(Taichi或ARO)事件",eventKey, GsonUtil.gson().toJson(eventValues),params);
                    }else{

                        // Every key is copied as its optString text, so numbers and nested objects
                        // become strings, and a key such as "channel" overwrites the base value.
                        Iterator<String> iterator =valueJson.keys();
                        while(iterator.hasNext()){
                            String key = iterator.next();
                            eventValues.put(key,valueJson.optString(key));
                        }

                        //购买事件 af_revenue是收入的数值。af_currency是收入的币种。
                        if ("5".equals(type) || "10000".equals(type)) {
                            // getString throws when price or currency is missing; the catch below
                            // then keeps the keys already copied and adds the raw value.
                            String pay_price = valueJson.getString("price");
                            String currency =  valueJson.getString("currency");

                            // The price is divided by 100, e.g. "499" gives 4.99; a non-numeric
                            // price throws into the same catch.
                            double pay_pricefloat = Double.parseDouble(pay_price) / 100;
                            eventValues.put("af_revenue", pay_pricefloat);
                            eventValues.put("af_currency", currency);
                        }
                    }

                } catch (Exception e) {
                    MLog.e("游戏上报 AppsFlyer 解析参数失败: ", e);
                    // On a parse failure the raw string is stored under the event name, so
                    // logEvent still runs with whatever fields were added before the failure.
                    eventValues.put(eventKey, eventValue);
                }
            }


            //appsFlyer 上报数据
            AppsFlyerLib.getInstance().logEvent(mContext, eventKey, eventValues, new AppsFlyerRequestListener() {
                @Override
                public void onSuccess() {
                    MLog.d(String.format("AppsFlyerEvent sent successfully , eventName:%s \n eventValues:%s",eventKey,eventValues));
                }

                @Override
                public void onError(int errorCode, String errorDesc) {
                    MLog.d(String.format("AppsFlyerEvent failed to be sent: , eventName:%s \n eventValues:%s\nError code:%s\nError description: %s",eventKey,eventValues,errorCode,errorDesc));
                }
            });

        } catch (Exception e) {
            MLog.e(e);
        }
    }

    /**
     * Returns null until init has reached its last step.
     */
    @APlugFunc("getAppsFlyerId")
    public String getAppsFlyerId(){
        return mAppsFlyerId;
    }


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
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }



    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    /**
     * Matches one of three fixed type strings; null gives false because equals is called on the
     * literal.
     */
    private  boolean isTaichiOrAro(String type){
        if ("9997".equals(type)) {
            return true;
        }
        if ("9998".equals(type)) {
            return true;
        }
        if ("9999".equals(type)) {
            return true;
        }
        return false;
    }

    //Taichi事件参数
    private Map<String, Object> dealAdRevenueEvent(Map<String, Object> eventValues, JSONObject valueJson){
        eventValues.put("af_adrev_network_name", valueJson.optString("lt_ad_platform"));          // 平台
        eventValues.put("af_adrev_mediated_network_name", valueJson.optString("lt_ad_network")); // 渠道
        eventValues.put("af_adrev_ad_type", valueJson.optString("lt_ad_unit"));                  // 广告形式
        eventValues.put("af_adrev_placement_id", valueJson.optString("lt_ad_instance_name"));    // 广告位标识
        eventValues.put("af_currency", valueJson.optString("lt_ad_currency"));                   // 币种
        try {
            // A missing price gives "", and parsing "" throws, so af_revenue is left out and an
            // extendMsg entry is added instead; "0.0025" would give 0.0025.
            double af_revenue = Double.parseDouble(valueJson.optString("lt_ad_price"));
            eventValues.put("af_revenue",af_revenue);                                            //广告价格
        } catch(Exception ee) {
            MLog.e(ee);
            eventValues.put("extendMsg","价格解析异常:"+ee.getMessage());
        }
        return eventValues;
    }

    /**
     * 上报数数-广告变现
     */
    private void reportShuShuAd(String extendMsg,String eventName,String eventData,Map<String, Object> params){
        // Wraps the event with a fixed reportChannel of "1"; eventData is already a JSON string,
        // and params is serialized here.
        Map<String,Object> in = new HashMap<>();
        in.put("extendMsg",extendMsg);
        in.put("reportChannel","1");
        in.put("reportEventName",eventName);
        in.put("reportEventData",eventData);
        in.put("params",GsonUtil.gson().toJson(params));
        ShushuLogHelper.getInstance().seaIsAdRevenueEvent(in);
    }


}
