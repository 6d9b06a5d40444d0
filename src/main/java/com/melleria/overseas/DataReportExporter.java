/*
 * Routes log records in three report categories to event-reporting plugins reached through
 * PlugRouter. The log method dispatches by category to gameReport, sdkReport or flyingReport. Each
 * of these parses the first log string as JSON holding plugName, eventKey and eventValue, and
 * drops the record when the key or value is blank. Game purchase events (type "5") for a
 * non-Shushu channel first go through an asynchronous "check" call on FlyingPayPerfPlugin, and its
 * callback rewrites the key and price before reporting. The cached plugin set in mPlugs gates
 * every report, and plugName "all" fans out to each plugin in it.
 */
package com.melleria.overseas;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.melleria.base.utils.PreCheck;
import com.melleria.sdk.base.account.UserManager;
import com.melleria.sdk.utils.ShushuLogHelper;
import com.pellarix.framework.base.GsonUtil;
import com.pellarix.framework.callback.OptCallBack;
import com.pellarix.framework.log.Exporter;
import com.pellarix.framework.log.MLog;
import com.pellarix.framework.plug.Plug;
import com.pellarix.framework.plug.PlugRouter;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class DataReportExporter extends Exporter {
    /**
     * Plugins of category EVENT_CATEGORY, fetched by canPass on first need and then cached;
     * volatile, so a set loaded on one logging thread is seen by others. It is fetched again only
     * while the router keeps returning null.
     */
    volatile Set<Plug> mPlugs;

    /**
     * Only logs[0] is read, and unknown categories are ignored. Any exception, including one from
     * an empty logs array, is logged rather than thrown to the logging framework.
     */
    @Override
    public void log(int level, String category, String[] tags, String[] logs, long threadId) {
        try {
            if ("DATA-REPORT".equals(category)) {
                if (canPass()) {
                    gameReport(logs[0]);
                }
            } else if ("SDK-REPORT".equals(category)) {
                if (canPass()) {
                    sdkReport(logs[0]);
                }
            } else if ("FLYING-REPORT".equals(category)) {
                if (canPass()) {
                    flyingReport(logs[0]);
                }
            }
        } catch (Exception e) {
            MLog.e(e);
        }
    }

    /**
     * Returns true only when at least one event plugin exists. An empty set is cached like any
     * other and never fetched again, so reporting stays off after an empty lookup.
     */
    private boolean canPass() {
        if (mPlugs == null) {
            mPlugs = PlugRouter.getRouter().getPlugsByCategory("EVENT_CATEGORY");
        }
        if (mPlugs == null || mPlugs.size() < 1) {
            return false;
        }
        return true;
    }

    /**
     * Unlike gameReport there is no fan-out: the Shushu plugin gets method "sdkReport"
     * asynchronously with no callback, and any other name, including "all" or blank, is passed as
     * is to a synchronous eventReport call.
     */
    private void sdkReport(String data) {
        try {
            MLog.d("SDK传入上报数据：" + data);
            JSONObject jo = new JSONObject(data);
            String plugName = jo.optString("plugName");
            String eventKey = jo.optString("eventKey");
            // optString yields an empty string for a missing key, so a missing key and a blank key
            // are rejected alike.
            if (PreCheck.isAnyBlank(eventKey)) {
                MLog.e("SDK数据上报异常：eventKey 为空！");
                return;
            }
            String value = jo.optString("eventValue");
            if (PreCheck.isAnyBlankOrNull(value)) {
                MLog.e("SDK数据上报异常：eventValue 为空！");
                return;
            }
            if (MelleRiaOverseasPlug.PLUG_SHUSHU_REPORT.equalsIgnoreCase(plugName)) {
                PlugRouter.getRouter().executeSDKFuncAsync(null, plugName, "sdkReport", eventKey, value);
            } else {
                PlugRouter.getRouter().executeSDKFuncSync(plugName, MelleRiaOverseasPlug.AC_EVENT_REPORT, eventKey, value);
            }
        } catch (Exception e) {
            MLog.e(e);
        }
    }

    private void gameReport(String data) {
        try {
            MLog.d("游戏传入上报数据：" + data);
            JSONObject jo = new JSONObject(data);
            String plugName = jo.optString("plugName");
            String eventKey = jo.optString("eventKey");
            if (PreCheck.isAnyBlank(eventKey)) {
                MLog.e("数据上报异常：eventKey 为空！");
                return;
            }
            String value = jo.optString("eventValue");
            if (PreCheck.isAnyBlankOrNull(value)) {
                MLog.e("数据上报异常：eventValue 为空！");
                return;
            }
            // type and userId stay empty when eventValue is not a JSON object, so such an event
            // skips the pay check and send-back and is reported plainly.
            String type = "";
            String userId = "";
            try {
                JSONObject va = new JSONObject(value);
                type = va.optString("type", "");
                userId = va.optString("userId", "");
            } catch (JSONException e) {
                MLog.e(e);
            }
            if (isNeedFlyingPayPerf(type, plugName)) {
                //所有渠道上报时数数直接用游戏传入的数据上报
                if ("all".equals(plugName)) {
                    PlugRouter.getRouter().executeSDKFuncAsync(null, MelleRiaOverseasPlug.PLUG_SHUSHU_REPORT, MelleRiaOverseasPlug.AC_GAME_REPORT, eventKey, value);
                }
                //飞天支付优化
                try {
                    JSONObject jsonObject = new JSONObject(value);
                    // The price in eventValue is divided by 100 before the check; for example
                    // "499" becomes 4.99 and is sent as "4.99".
                    double price = Double.parseDouble(jsonObject.getString("price")) / 100;
                    String currency = jsonObject.getString("currency");
                    long current = System.currentTimeMillis();
                    checkPay(plugName, eventKey, value, userId, String.valueOf(price), currency, String.valueOf(current));
                } catch (Exception e) {
                    MLog.e(e);
                    // A missing or unparsable price or currency reports the event unchanged with
                    // repInternal true, so Shushu is skipped here; with "all" it already received
                    // the raw data above.
                    doGameReport(plugName, eventKey, value, true);
                    ShushuLogHelper.getInstance().payPerfReport(plugName, eventKey, value, "", "解析参数发生异常：" + e.getMessage(), eventKey, value, null);
                }
                // Returning keeps purchase events off the plain-report path below; their report
                // happens later, in the checkPay callback.
                return;
            }

            // Type "4" events trigger the send-back call and are then still reported normally
            // below.
            if ("4".equals(type)) {
                flyingKeyEventSendBack(plugName, eventKey, value, userId, String.valueOf(System.currentTimeMillis()));
            }
            doGameReport(plugName, eventKey, value);
        } catch (Exception e) {
            MLog.e("数据上报异常 gameReport：", e);
            ShushuLogHelper.getInstance().logDataReportError("gameReport", data, "数据上报异常gameReport：" + e.getMessage());
        }
    }

    /**
     * Applies the same validation as gameReport but reports directly, with no pay check or
     * send-back.
     */
    private void flyingReport(String data) {
        try {
            MLog.d("飞天关键事件传入上报数据：" + data);
            JSONObject jo = new JSONObject(data);
            String plugName = jo.optString("plugName");
            String eventKey = jo.optString("eventKey");
            if (PreCheck.isAnyBlank(eventKey)) {
                MLog.e("飞天关键事件 数据上报异常：eventKey 为空！");
                return;
            }
            String value = jo.optString("eventValue");
            if (PreCheck.isAnyBlankOrNull(value)) {
                MLog.e("飞天关键事件 数据上报异常：eventValue 为空！");
                return;
            }
            doGameReport(plugName, eventKey, value);
        } catch (Exception e) {
            MLog.e("飞天关键事件 数据上报异常 gameReport：", e);
            ShushuLogHelper.getInstance().logDataReportError("flyingReport", data, "飞天关键事件 数据上报异常flyingReport：" + e.getMessage());
        }
    }


    private void doGameReport(String plugName, String eventKey, String eventValue) {
        doGameReport(plugName, eventKey, eventValue, false);
    }

    /**
     * mPlugs is not null when "all" is iterated, because every caller is reached only after
     * canPass has loaded a non-empty set.
     */
    private void doGameReport(String plugName, String eventKey, String eventValue, boolean repInternal) {
        if (PreCheck.isAnyBlankOrNull(plugName)) {
            MLog.d("传入上报渠道为空，不执行上报");
            return;
        }
        if ("all".equals(plugName)) {
            MLog.d("所有渠道上报 " + mPlugs.size());
            for (Plug plug : mPlugs) {
                sendEventToChannel(plug.getPlugName(), eventKey, eventValue, repInternal);
            }
        } else {
            sendEventToChannel(plugName, eventKey, eventValue, repInternal);
        }
    }

    /**
     * repInternal is true for reports made after the pay check or its failure, and Shushu is then
     * skipped. Other plugins are called synchronously, and each call catches its own exception, so
     * one failing channel does not stop the "all" loop.
     */
    private void sendEventToChannel(String plugName, String eventKey, String eventValue, boolean repInternal) {
        try {
            if (MelleRiaOverseasPlug.PLUG_SHUSHU_REPORT.equalsIgnoreCase(plugName)) {
                //内部补报时数数不上报
                if (!repInternal) {
                    PlugRouter.getRouter().executeSDKFuncAsync(null, plugName, MelleRiaOverseasPlug.AC_GAME_REPORT, eventKey, eventValue);
                }
            } else {
                PlugRouter.getRouter().executeSDKFuncSync(plugName, MelleRiaOverseasPlug.AC_EVENT_REPORT, eventKey, eventValue);
            }
        } catch (Exception e) {
            MLog.e(e);
        }
    }


    /**
     * 支付类型且不是数数渠道时走飞天付费优化上报
     */
    private boolean isNeedFlyingPayPerf(String type, String plugName) {
        if (!"5".equals(type)) {
            return false;
        }
        return !MelleRiaOverseasPlug.PLUG_SHUSHU_REPORT.equalsIgnoreCase(plugName);
    }

    /**
     * 充值数据上报前先走飞天付费优化插件进行订单校验 返回后再上报
     *
     * @param plugName         游戏数据上报时的渠道名称
     * @param eventKey         游戏数据上报时的key
     * @param eventValue       游戏数据上报时的值
     * @param userId           飞天的userId
     * @param price            充值金额
     * @param currency         充值币种
     * @param validationTimeMs 充值timeStamp
     */
    private void checkPay(String plugName, String eventKey, String eventValue, String userId, String price, String currency, String validationTimeMs) {

        // The result's string form is parsed as a flat string map. A parse failure leaves the map
        // null, which dealCheckPayResult treats as no result and answers by reporting the original
        // data. onError does the same, so every checked purchase is reported only from this
        // callback.
        PlugRouter.getRouter().executeSDKFuncAsync(new OptCallBack() {
            @Override
            public void onComplete(Object o, Object... objects) {
                Map<String, String> map = null;
                try {
                    map = GsonUtil.gson().fromJson(String.valueOf(o), new TypeToken<Map<String, String>>() {
                    }.getType());
                } catch (JsonSyntaxException e) {
                    MLog.e(e);
                }
                dealCheckPayResult(map, plugName, eventKey, eventValue);
            }

            @Override
            public void onError(Throwable throwable) {
                //请求异常时用游戏传进来的数据上报
                doGameReport(plugName, eventKey, eventValue, true);
            }
        }, "FlyingPayPerfPlugin", "check"
                , userId
                , price
                , currency
                , validationTimeMs);
    }

    //回传开始
    private void flyingKeyEventSendBack(String plugName, String eventKey, String eventValue, String userId, String time) {
        // When eventValue carried no userId, the logged-in user's ID is sent instead.
        if (PreCheck.isAnyBlankOrNull(userId)) {
            userId = UserManager.getInstance().getLoginUser().getUserId();//获取飞天ID
        }
        // The callbacks only log the outcome, so the send-back never affects the game report.
        PlugRouter.getRouter().executeSDKFuncAsync(new OptCallBack() {
            @Override
            public void onComplete(Object o, Object... objects) {
                MLog.e("FlyingSendBackPlugin:" + o);
            }

            @Override
            public void onError(Throwable throwable) {
                MLog.e(throwable);
            }
        }, "FlyingSendBackPlugin", "sendBackStart"
                , userId
                , eventValue
                , time);
    }


    /**
     * Status "1" rewrites the event: it copies eventValue's fields, takes the result's eventKey,
     * and, if the result's price parses, replaces price with that price times 100 and keeps the
     * old price under ltOriginalPrice. Any other status, an empty or null map, or an exception
     * reports the original data.
     */
    private void dealCheckPayResult(Map<String, String> map, String plugName, String eventKey, String eventValue) {
        String reportKey = eventKey;
        String reportValue = eventValue;
        String status = "";
        String message = "";
        String flyingResult = "";
        try {
            if (map == null || map.isEmpty()) {
                doGameReport(plugName, eventKey, eventValue, true);
            } else {
                status = map.get("status");
                message = map.get("message");
                flyingResult = map.get("flyingResult");
                if ("1".equals(status)) {
                    Map<String, String> gameData = new HashMap<>();
                    JSONObject jsonObject = new JSONObject(eventValue);
                    Iterator<String> keys = jsonObject.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // optString turns numbers and nested objects into strings, so the rebuilt
                        // JSON carries every value as a string.
                        String value = jsonObject.optString(key);
                        gameData.put(key, value);
                    }

                    reportKey = map.get("eventKey");//获取优化后的eventKey

                    //渠道价格
                    String price = map.get("price");
                    String priceTemp = "";
                    if (!PreCheck.isAnyBlankOrNull(price)) {
                        //价格解析异常时直接使用游戏传值
                        try {
                            BigDecimal bigDecimal = new BigDecimal(price);
                            BigDecimal bigDecimal1 = new BigDecimal(100);
                            BigDecimal multiply = bigDecimal.multiply(bigDecimal1);
                            // BigDecimal keeps the scaling exact and intValue truncates; "4.99"
                            // becomes 499, and "4.999" becomes 499 as well.
                            int intValue = multiply.intValue();
                            MLog.d("付费优化价格处理 priceFly=" + price + " , priceInt=" + intValue);

                            priceTemp = String.valueOf(intValue);
                        } catch (NumberFormatException e) {
                            MLog.e(e);
                        }
                    }

                    if (!PreCheck.isAnyBlankOrNull(priceTemp)) {
                        // If eventValue had no price field, ltOriginalPrice is stored as the text
                        // "null".
                        String originalPrice = (String) gameData.get("price");
                        gameData.put("ltOriginalPrice", String.valueOf(originalPrice));
                        gameData.put("price", priceTemp);
                    }

                    reportValue = GsonUtil.toJson(gameData);

                    if (!PreCheck.isAnyBlankOrNull(reportKey)) {
                        doGameReport(plugName, reportKey, reportValue, true);
                    } else {
                        // A blank optimized eventKey means nothing is reported for this event;
                        // only this note in the message records it.
                        message += "：eventKey为空";
                    }
                } else {
                    doGameReport(plugName, eventKey, eventValue, true);
                }
            }
        } catch (Exception e) {
            MLog.e(e);
            //发生异常数据按照SDK传进来的进行上报
            doGameReport(plugName, eventKey, eventValue, true);
        }

        // Runs after every outcome, exceptions included, so each checked purchase yields one
        // payPerfReport record. reportKey and reportValue hold whatever the rewrite had reached,
        // or the original values if it did not start.
        ShushuLogHelper.getInstance().payPerfReport(plugName, reportKey, reportValue, flyingResult, message, eventKey, eventValue, null);
    }
}
