/*
 * Builds analytics events and hands them as JSON text to the plugin named ShushuReportPlugin
 * through PlugRouter. Each report method assembles a body, in most cases a JSONObject or a
 * Gson-serialised map carrying an element_name. It catches and logs any failure while building,
 * then passes an event name and the JSON to sdkReport. sdkReport calls the plugin's sdkReport
 * function asynchronously and forwards its result to an optional SingleCall. Some methods also
 * accept extra parameters as a JSON string, which getParams turns into a flat map. The single
 * shared instance keeps the current user and the user captured before an account switch, and
 * setUser and setBeforeSwitchUser must both have been called before doSwitchAccountChangeReport
 * sends anything.
 */
package com.melleria.sdk.utils;

import com.melleria.base.utils.DateUtil;
import com.melleria.base.utils.PreCheck;
import com.melleria.sdk.bean.UserBean;
import com.melleria.sdk.global.SdkConfigManager;
import com.pellarix.framework.base.GsonUtil;
import com.pellarix.framework.callback.OptCallBack;
import com.pellarix.framework.callback.SingleCall;
import com.pellarix.framework.log.MLog;
import com.pellarix.framework.plug.PlugRouter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 描述：数数埋点上报辅助类
 */
public class ShushuLogHelper {

    /**
     * Holder idiom: the JVM initialises INSTANCE on the first getInstance call, once and without
     * explicit locking.
     */
    private static class ShushuLogHolder{
        private static final ShushuLogHelper INSTANCE = new ShushuLogHelper();
    }

    public static ShushuLogHelper getInstance() {
        return ShushuLogHolder.INSTANCE;
    }


    /**
     * The current user, stored as given by setUser; doSwitchAccountChangeReport reads its user id
     * as the new sid.
     */
    private UserBean mUserBean;
    /**
     * User id and bind tag copied from the account in use before a switch; the object is created
     * on the first setBeforeSwitchUser call and its fields are overwritten on later calls.
     */
    private UserBean mBeforeSwitchUser;


    public void setGaid(String gaid){
        MLog.d("Shushu | 设置gaid");
        PlugRouter.getRouter().executeSDKFuncSync("ShushuReportPlugin", "setGaid", gaid);
    }


    /**
     * 记录用户信息
     * @param userBean
     */
    public void setUser(UserBean userBean){
        MLog.d("ShuShu | 记录用户信息");
        mUserBean = userBean;
    }

    public void setBeforeSwitchUser(UserBean userBean){
        MLog.d("记录切换前的用户信息");
        if(mBeforeSwitchUser == null){
            mBeforeSwitchUser = new UserBean();
        }
        mBeforeSwitchUser.setUserId(userBean.getUserId());
        mBeforeSwitchUser.setUserId(userBean.getUserId());
        mBeforeSwitchUser.setBind(userBean.getBind());
    }

    /**
     * Sends a click_ltsdk event. For example elementName "login" with extendParams
     * {"page":"home","count":3} sends {"element_name":"login","page":"home","count":"3"}: values
     * turn into strings in jsonToHashMap, and a key named element_name in extendParams replaces
     * the elementName argument because JSONObject.put overwrites.
     */
    public void clickReport(String elementName, String extendParams, SingleCall callable){
        try{
            JSONObject body = new JSONObject();
            body.put("element_name", elementName);
            // A blank extendParams skips merging; JSON that fails to parse makes getParams log and
            // return null, so only element_name is sent and no error reaches the callable.
            if(!PreCheck.isAnyBlank(extendParams)){
                Map<String, Object> map = getParams(extendParams);
                if(map != null && map.size() > 0){
                    for (String key : map.keySet()) {
                        body.put(key, map.get(key));
                    }
                }
            }
            sdkReport("click_ltsdk", body.toString(), callable);
        }catch (Exception e){
            // The callable gets false right away only when building the body throws; otherwise it
            // hears back later through sdkReport.
            MLog.e(e);
            if(callable != null){
                callable.call(false);
            }
        }
    }

    /**
     * Same flow as clickReport, sent as a view_ltsdk event.
     */
    public void showViewReport(String elementName, String extendParams, SingleCall callable){
        try{
            JSONObject body = new JSONObject();
            body.put("element_name", elementName);
            if(!PreCheck.isAnyBlank(extendParams)){
                Map<String, Object> map = getParams(extendParams);
                if(map != null && map.size() > 0){
                    for (String key : map.keySet()) {
                        body.put(key, map.get(key));
                    }
                }
            }
            sdkReport("view_ltsdk", body.toString(), callable);
        }catch (Exception e){
            MLog.e(e);
            if(callable != null){
                callable.call(false);
            }
        }
    }

    public void initStartReport(){
        try{
            JSONObject body = new JSONObject();
            // The stored init time in milliseconds is formatted by getDate(long) as yyyy-MM-dd
            // HH:mm:ss.SSS in the device's default time zone, falling back to the raw number if
            // formatting fails.
            body.put("start_init_time", getDate(SdkConfigManager.getInstance().getInitTime()));
            body.put("language", SdkConfigManager.getInstance().getInitLanguageCode());
            body.put("element_name", "SDK初始化开始");
            sdkReport("init_ltsdk", body.toString(), null);
        }catch (Exception e){
            MLog.e(e);
        }
    }

    public void initReport(){
        try{
            JSONObject body = new JSONObject();
            // init_time is the elapsed milliseconds since the stored init time; for example an
            // init time of 1000 and a current time of 3500 give 2500.
            body.put("init_time", (System.currentTimeMillis() - SdkConfigManager.getInstance().getInitTime()));
            body.put("element_name", "SDK初始化完成");
            sdkReport("init_ltsdk", body.toString(), null);
        }catch (Exception e){
            MLog.e(e);
        }
    }

    public void showFirstPolicyDialogReport(){
        try{
            JSONObject body = new JSONObject();
            body.put("element_name", "首次协议弹窗展示");
            sdkReport("view_ltsdk", body.toString(), null);
        }catch (Exception e){
            MLog.e(e);
        }
    }

    /**
     * Same flow as clickReport, sent as a recharge_ltsdk event.
     */
    public void rechargeReport(String elementName, String extendParams, SingleCall callable){
        try{
            JSONObject body = new JSONObject();
            body.put("element_name", elementName);
            if(!PreCheck.isAnyBlank(extendParams)){
                Map<String, Object> map = getParams(extendParams);
                if(map != null && map.size() > 0){
                    for (String key : map.keySet()) {
                        body.put(key, map.get(key));
                    }
                }
            }
            sdkReport("recharge_ltsdk", body.toString(), callable);
        }catch (Exception e){
            MLog.e(e);
            if(callable != null){
                callable.call(false);
            }
        }
    }

    public void doSdkLoginResultReport(String loginResult){
        try{
            JSONObject body = new JSONObject();
            body.put("element_name", "登录结果");
            body.put("is_auto", SdkConfigManager.getInstance().getLoginIsAuto());
            body.put("login_result", loginResult);
            String channelType = SdkConfigManager.getInstance().getLoginChannelType();
            body.put("channel_type", channelType);
            // A channel type of "0", blank or null is labelled as a guest account login; any other
            // value, such as "2", is labelled as a third-party login.
            if("0".equals(channelType) || PreCheck.isAnyBlankOrNull(channelType)){
                body.put("login_type", "游客账号校验登录");
            }else{
                body.put("login_type", "第三方账号登录");
            }
            sdkReport("login_ltsdk", body.toString(), null);
        }catch (Exception e){
            MLog.e(e);
        }
    }

    public void doSdkLoginReport() {
        try{
            JSONObject body = new JSONObject();
            body.put("element_name", "登录上报");
            sdkReport("login_ltsdk", body.toString(), null);
        }catch (Exception e){
            MLog.e(e);
        }
    }


    /**
     * Sends switch_account_ltsdk only when both users are recorded, the user before the switch had
     * a blank bind tag and so counts as a guest, and the user id changed. For example old id A
     * with an empty bind tag and new id B is sent, while old id A with a bind tag set, or new id A
     * again, sends nothing.
     */
    public void doSwitchAccountChangeReport(){
        try{
            if(mBeforeSwitchUser == null || mUserBean == null){
                return;
            }
            JSONObject body = new JSONObject();
            String switchFromSolo = SdkConfigManager.getInstance().getSwitchFromSolo();
            // A switchFromSolo of "1" labels the switch as solo; any other value, null included,
            // labels it as account_center.
            if("1".equals(switchFromSolo)){
                body.put("element_name", "solo");
            }else{
                body.put("element_name", "account_center");
            }
            String userId = mUserBean.getUserId();
            if(PreCheck.isAnyBlank(userId)){
                userId = mUserBean.getUserId();
            }
            String oldUserId = mBeforeSwitchUser.getUserId();
            if(PreCheck.isAnyBlank(oldUserId)){
                oldUserId = mBeforeSwitchUser.getUserId();
            }
            String oldBindTag = mBeforeSwitchUser.getBind();
            MLog.d("oldBindTag="+oldBindTag);
            boolean isGuestBeforeSwitch = PreCheck.isAnyBlank(oldBindTag);
            body.put("sid", userId);
            body.put("sid_old", oldUserId);

            // A null current user id throws here; the exception is caught and logged and nothing
            // is sent.
            MLog.d("isGuestBeforeSwitch=" + isGuestBeforeSwitch + " , equals?=" + userId.equals(oldUserId));
            if(isGuestBeforeSwitch && !userId.equals(oldUserId)){
                sdkReport("switch_account_ltsdk", body.toString(), null);
            }

        }catch (Exception e){
            MLog.e(e);
        }
    }

    /**
     * Expects params as a JSON string or map with at least two keys; one key or fewer, or a parse
     * failure, sends nothing. Each field is read with String.valueOf, so an absent key becomes the
     * text null. status must parse as an int: a value like "abc" throws NumberFormatException,
     * which is caught and logged without sending.
     */
    public void doSdkIronSourceLogReport(String params){
        try{
            Map<String,Object> objectMap = getParams(params);
            if(objectMap == null || objectMap.size() <= 1){
                return;
            }
            JSONObject body = new JSONObject();
            String logType = String.valueOf(objectMap.get("logType"));
            String status = String.valueOf(objectMap.get("status"));
            String adPlatform = String.valueOf(objectMap.get("adPlatform"));
            String adType = String.valueOf(objectMap.get("adType"));
            String place = String.valueOf(objectMap.get("place"));
            String sid = String.valueOf(objectMap.get("sid"));
            String extend = String.valueOf(objectMap.get("extend"));
            if(PreCheck.isAnyBlankOrNull(status)){
                MLog.e("shushu | doSdkIronSourceLogReport params status为空");
                return;
            }
            int statusInt = Integer.parseInt(status);
            body.put("logType", logType);
            body.put("status", statusInt);
            body.put("adPlatform", adPlatform);
            body.put("adType", adType);
            body.put("place", place);
            body.put("sid", sid);
            body.put("extend", extend);
            sdkReport("log_ltsdk", body.toString(), null);
        }catch (Exception e){
            MLog.e(e);
        }
    }

    /**
     * 用于账号中心切换账号功能上报
     * */
    public void switchAccountFuncReport(String eventName, String element_name, String extendMsg, String languageCode, String languageVer){
        try{
            Map<String, Object> params = new HashMap<>();
            params.put("element_name", element_name);
            params.put("extendMsg", extendMsg);
            //触发时间
            String timeString = DateUtil.getTimeFormat(new Date(), "yyyy-MM-dd HH:mm:ss.SSS");
            params.put("triggerTime", timeString);
            //params
            Map<String, Object> embeddedParams = new HashMap<>();
            //当前多语言code
            embeddedParams.put("languageCode", languageCode);
            //当前多语言版本
            embeddedParams.put("languageVer", languageVer);
            // The language fields are serialised into a JSON string and stored under params, so
            // the outer payload carries params as a quoted string rather than a nested object, for
            // example "params":"{\"languageCode\":\"en\",\"languageVer\":\"3\"}".
            params.put("params", GsonUtil.gson().toJson(embeddedParams));
            String paramsJsonString = GsonUtil.gson().toJson(params);
            sdkReport(eventName, paramsJsonString, null);
        }catch (Exception e){
            MLog.e(e);
        }
    }

    /**
     * 玩家支付时渠道性能上报
     * */
    public void payPerfReport(String reportChannel, String reportEventName, String reportEventData,
                              String flyingResult, String extendMessage, String gameEventKey, String gameEventValue, SingleCall callable){
        try{
            Map<String, Object> params = new HashMap<>();

            // Pay events share the log_ltsdk event name with other bodies built here, so the fixed
            // element_name PayEventReport is what distinguishes them.
            params.put("element_name", "PayEventReport");
            //渠道名称
            params.put("reportChannel", reportChannel);
            //上报渠道的事件埋点key
            params.put("reportEventName", reportEventName);
            //上报渠道的事件埋点key的值
            params.put("reportEventData", reportEventData);
            //游戏上报事件key
            params.put("gameEventKey", gameEventKey);
            //游戏上报事件value
            params.put("gameEventValue", gameEventValue);
            //飞印回调结果
            params.put("flyingResult", flyingResult);
            //备注信息
            params.put("extendMsg", extendMessage);
            String paramsJsonString = GsonUtil.gson().toJson(params);
            sdkReport("log_ltsdk", paramsJsonString, callable);

        }catch (Exception e){
            MLog.e(e);
            if(callable != null) callable.call(false);
        }
    }

    /**
     * 数据上报问题日志上报
     * */
    public void logDataReportError(String incidentDec, String values, String extendMessage){
        try{
            Map<String, Object> params = new HashMap<>();
            // Sent as log_ltsdk with element_name DataReportProblem and no callback, so the caller
            // never learns whether the plugin accepted it.
            params.put("element_name", "DataReportProblem");
            //客户端事件描述
            params.put("incidentDec", incidentDec);
            //事件和事件的值
            params.put("values", values);
            //备注信息
            params.put("extendMsg", extendMessage);
            String paramsJsonString = GsonUtil.gson().toJson(params);
            sdkReport("log_ltsdk", paramsJsonString, null);

        }catch (Exception e){
            MLog.e(e);
        }
    }

    /**
     * Unlike most methods here, both the event name and element_name come from the caller; sid and
     * age are passed through as strings.
     */
    public void japanComplianceReport(String eventType, String element_name, String sid, String age){
        try{
            Map<String, Object> params = new HashMap<>();
            params.put("element_name", element_name);
            params.put("sid", sid);
            params.put("age", age);
            String paramsJsonString = GsonUtil.gson().toJson(params);
            sdkReport(eventType, paramsJsonString, null);
        }catch (Exception e){
            MLog.e(e);
        }
    }

    /**
     * 飞印回传结果上报
     * */
    public void flyingKeySendBackReport(String incidentDec, String extendMessage, String flyingResult, String reportChannel, String reportEventName, String reportEventData, SingleCall callable){
        try{
            Map<String, Object> params = new HashMap<>();

            // Sent as log_ltsdk with element_name FlyingKeySendBack; the callable behaves as in
            // payPerfReport.
            params.put("element_name", "FlyingKeySendBack");
            //客户端事件描述
            params.put("incidentDec", incidentDec);
            //备注信息
            params.put("extendMsg", extendMessage);
            //飞印回调结果
            params.put("flyingResult", flyingResult);
            //渠道名称
            params.put("reportChannel", reportChannel);
            //事件和事件的值
            params.put("reportEventName", reportEventName);
            params.put("reportEventData", reportEventData);
            String paramsJsonString = GsonUtil.gson().toJson(params);
            sdkReport("log_ltsdk", paramsJsonString, callable);

        }catch (Exception e){
            MLog.e(e);
            if(callable != null) callable.call(false);
        }
    }

    /**
     * 绑定账号中心功能上报
     * */
    public void bindAccountFuncReport(String eventName, String elementName, String extendMsg, Map<String, Object> params){
        try{
            Map<String, Object> paramsMap = new HashMap<>();
            paramsMap.put("element_name", elementName);
            paramsMap.put("extendMsg", extendMsg);
            //触发时间
            String timeString = DateUtil.getTimeFormat(new Date(), "yyyy-MM-dd HH:mm:ss.SSS");
            paramsMap.put("triggerTime", timeString);
            //params
            if(params != null){
                paramsMap.put("params", GsonUtil.gson().toJson(params));//嵌套一层params
            }
            String paramsJsonString = GsonUtil.gson().toJson(paramsMap);
            sdkReport(eventName, paramsJsonString, null);
        }catch (Exception e){
            MLog.e(e);
        }
    }

    /**
     * 广告收益日志上报
     * */
    public void seaIsAdRevenueEvent(Map<String, Object> dataMap){
        try{
            // The caller's map is changed in place: element_name is added, replacing any existing
            // value, before serialising; a null map throws and is only logged.
            dataMap.put("element_name", "SeaIsAdRevenue");
            String paramsJsonString = GsonUtil.gson().toJson(dataMap);
            sdkReport("log_ltsdk", paramsJsonString, null);
        }catch (Exception e){
            MLog.e(e);
        }
    }

    /**
     * Firebase事件上报
     * */
    public void reportFirebaseLog(Map<String, Object> data){
        try{
            // The map is serialised unchanged, with no element_name added, and sent as
            // ReportFirebase.
            String paramsJsonString = GsonUtil.gson().toJson(data);
            sdkReport("ReportFirebase", paramsJsonString, null);
        }catch (Exception e){
            MLog.e(e);
        }
    }

    /**
     * Dispatches asynchronously through the router. On completion the callable gets the plugin's
     * result object, on error it gets false, and with a null callable the outcome is ignored.
     */
    public void sdkReport(String eventName, String jsonData, SingleCall callable){
        PlugRouter.getRouter().executeSDKFuncAsync(new OptCallBack() {
            @Override
            public void onComplete(Object result, Object... args) {
                if(callable != null){
                    callable.call(result);
                }
            }

            @Override
            public void onError(Throwable t) {
                if(callable != null){
                    callable.call(false);
                }
            }
        }, "ShushuReportPlugin", "sdkReport", eventName, jsonData);
    }

    /**
     * A Map is returned as the same instance through an unchecked cast, and a String is parsed as
     * a JSON object and flattened. Null or any other type returns null after a log line, and a
     * parse failure is caught and also returns null.
     */
    private Map<String, Object> getParams(Object data){
        try{
            Map<String, Object> map;
            if(data == null){
                MLog.d("data 不能为空！");
                return null;
            }else if(data instanceof Map){
                map = (Map<String, Object>) data;
            }else if(data instanceof String){
                JSONObject json = new JSONObject((String)data);
                map = jsonToHashMap(json);
            }else{
                MLog.d("data 必须为map对象或者json字符串！");
                return null;
            }
            return map;
        }catch (Exception e){
            MLog.e(e);
        }
        return null;
    }

    /**
     * Copies only top-level keys, turning every value into text with optString; for example
     * {"a":1,"b":{"c":2}} becomes a="1" and b="{\"c\":2}".
     */
    private Map<String, Object> jsonToHashMap(JSONObject jsonObject) throws Exception{
        Map<String, Object> map = new HashMap<>();
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()){
            String key = String.valueOf(iterator.next());
            String value = jsonObject.optString(key);
            map.put(key, value);
        }
        return map;
    }

    /**
     * Formats the current time with milliseconds, falling back to the epoch milliseconds as text
     * if DateUtil throws.
     */
    private String getDate(){
        try{
            return DateUtil.getTimeFormat(new Date(), "yyyy-MM-dd HH:mm:ss.SSS");
        }catch (Exception e){
            MLog.e(e);
        }
        return ""+System.currentTimeMillis();
    }

    private String getDate(long time){
        try{
            // A new SimpleDateFormat per call keeps no formatter state shared between callers,
            // which matters because that class is not thread-safe.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);
            return simpleDateFormat.format(calendar.getTime());
        }catch (Exception e){
            MLog.e(e);
        }
        return ""+time;
    }

}
