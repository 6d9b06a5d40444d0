/*
 * Turns a game's JSON pay request into signed order parameters, creates the order on the pay
 * server on a background thread, and routes the server's reply to channel payment, a compliance
 * dialog or a failure notice. Later it confirms a finished purchase with the server, retrying a
 * set number of times. Results leave as PayCommunicateDataBean events posted on the MBus default
 * bus. One shared instance holds the last order's fields and a map of order params keyed by
 * leitingNo. The create-order reply fills that map, and the confirm step reads it. The expected
 * order of calls is getPayForeignParams, then generateGoogleOrder, then seaGooglePayNotifyToServer
 * for a purchase.
 */
package com.melleria.sdk.plug.pay.manager;

import android.app.Activity;
import android.os.Bundle;

import com.google.gson.reflect.TypeToken;
import com.melleria.base.constant.BaseConstant;
import com.melleria.base.http.HttpNetHelper;
import com.melleria.base.utils.PreCheck;
import com.melleria.base.utils.SignUtil;
import com.melleria.config.ConfigService;
import com.melleria.sdk.base.account.UserManager;
import com.melleria.sdk.bean.BaseBean;
import com.melleria.sdk.plug.pay.PayReportHelper;
import com.melleria.sdk.plug.pay.data.PayCommunicateDataBean;
import com.melleria.sdk.utils.PhoneUtil;
import com.melleria.sdk.utils.SeaResUtil;
import com.pellarix.framework.base.GsonUtil;
import com.pellarix.framework.base.Singleton;
import com.pellarix.framework.callback.OptCallBack;
import com.pellarix.framework.callback.SingleCall;
import com.pellarix.framework.eventbus.MBus;
import com.pellarix.framework.http.HttpManager;
import com.pellarix.framework.http.callback.StringCallback;
import com.pellarix.framework.kv.MKV;
import com.pellarix.framework.log.MLog;
import com.pellarix.framework.plug.PlugRouter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Order state lives on the one instance that getInstance hands out, so two orders built close
 * together share the mGame, mChannelNo, mCurrency and last-order fields below.
 */
public class OrderManager {
    /**
     * create is the factory the Singleton holder uses. The private constructor leaves the holder
     * as the only way to get an instance.
     */
    private static final Singleton<OrderManager> SeaOrderManagerSingleton = new Singleton<OrderManager>() {
        @Override
        public OrderManager create() {
            return new OrderManager();
        }
    };

    public static OrderManager getInstance() {
        return SeaOrderManagerSingleton.get();
    }

    /**
     * Game id and channel number are read once from ConfigService in the constructor. They are
     * used both in the order params and in the sign.
     */
    private String mGame;
    private String mChannelNo;

    private Activity mActivity;

    /**
     * These fields hold the most recent order. dealNotifyResponseData uses them only when the
     * confirmed leitingNo has no entry in mOrderParams.
     */
    protected String mLeitingNo;
    protected String mGameOrderNo;
    protected String mAmount;
    protected String mProductId;

    // Pay base URL
    protected String mPayOrderUrl;
    /**
     * Overwritten by every getPayForeignParams call that gets past the userId check, so it
     * reflects the latest order rather than a particular one.
     */
    private String mCurrency;
    // The params of each order by its leitingNo, for the success notice of that order's payment.
    private final Map<String, Map<String, Object>> mOrderParams = Collections.synchronizedMap(new HashMap<>());

    /**
     * Reads game, channel and pay base URL from ConfigService. The URL lookup is wrapped in try
     * because any link in the config chain may throw. A failure only logs and leaves the URL to
     * the fallback below.
     */
    private OrderManager(){
    	this.mGame = ConfigService.getService().getGameInfo().getGame();
    	this.mChannelNo = ConfigService.getService().getGameInfo().getChannel();
    	try {
            this.mPayOrderUrl = ConfigService.getService().getConfigInfo().getSdkDomainConfig().getPayUrl();
        } catch (Exception e) {
            MLog.e(e);
        }
    	// When config gave no usable URL, the default comes from the CompanyentityPlugin plugin
    	// through a synchronous router call. Its result is cast to String, so a non-string result
    	// would throw from the constructor.
    	if(PreCheck.isAnyBlankOrNull(mPayOrderUrl)) {
            this.mPayOrderUrl = (String)PlugRouter.getRouter().executeSDKFuncSync("CompanyentityPlugin", "getPayDefaultUrl");
    	}
    }

    /**
     * Returns the request map for create_order, or null when parsing fails, productId or userId is
     * blank, or any later step throws. Example: {"productId":"p1","userId":"u9","money":12.9}
     * gives amount 12, currency HKD, and empty gameOrderNo, roleId and notifyUrl.
     */
    public Map<String, Object> getPayForeignParams(String original) {
        Map original_params;
        try{
            // new HashMap<>().getClass() is HashMap.class, so Gson fills a raw map. Under Gson's
            // default handling of untyped values, JSON numbers arrive as Double, which is why
            // money is parsed from its text form below.
            original_params = GsonUtil.gson().fromJson(original, new HashMap<>().getClass());
        }catch (Exception e){
            MLog.e("OrderManager_getPayForeignParams_error:", e);
            return null;
        }
        // Gson can return null instead of throwing, for example on empty input, so this check
        // covers a different case from the catch above.
        if( original_params == null ) {
            MLog.e("封装游戏支付参数：原始数据解析失败");
            return null;
        }
        try{
        	Map<String, Object> nparams = new HashMap<String, Object>();

        	String channelNo = this.mChannelNo;
        	String game = this.mGame;

            // productId and userId are the only fields whose blankness aborts the order. userId is
            // sent to the server as sid.
            String productId = String.valueOf(original_params.get("productId"));
            if(PreCheck.isAnyBlankOrNull(productId)){
                MLog.d("游戏传入productId为空："+original_params.get("productId"));
                return null;
            }
            String sid = String.valueOf(original_params.get("userId"));
            if(PreCheck.isAnyBlankOrNull(sid)){
        		MLog.d("游戏传入userId为空："+original_params.get("userId"));
        		return null;
        	}

            String serverId;
            // Money goes text, then Double, then int, so 30 arrives as 30.0 and becomes 30, and
            // 12.9 becomes 12. A missing or non-numeric money makes Double.valueOf throw, which
            // the outer catch turns into a null return.
            int money = Double.valueOf(String.valueOf(original_params.get("money"))).intValue();

            // 如果没有币种，默认使用港币
            mCurrency = "HKD";
            // Currency is taken as given with no check, so the currency text the game sends is
            // both signed and sent.
            if(original_params.get("currency") != null){
                mCurrency = String.valueOf(original_params.get("currency"));
            }
            String gameOrderNo;
            // orderId and roleId are optional and become empty strings when absent. roleId is kept
            // in serverId and sent back under the key roleId.
            if(original_params.get("orderId") != null) {
                gameOrderNo = String.valueOf(original_params.get("orderId"));
            }else{
                gameOrderNo = "";
            }
            if(original_params.get("roleId") != null) {
                serverId = String.valueOf(original_params.get("roleId"));
            }else{
                serverId = "";
            }

            String productName = String.valueOf(original_params.get("productName"));
            // A blank notifyUri is sent as an empty string. The same value is used in the sign, so
            // the two stay equal.
            String gameNotifyUrl = String.valueOf(original_params.get("notifyUri"));
            if(PreCheck.isAnyBlankOrNull(gameNotifyUrl)){
            	gameNotifyUrl = "";
        	}
            // zoneId is not defaulted and goes to the server as gameArea.
            String zoneId = String.valueOf(original_params.get("zoneId"));
            // The sign covers the same values placed in nparams below, plus the login token.
            // Changing any of these values after this line, or changing the argument order, would
            // make the sign disagree with the request.
            String unifiedSign = SignUtil.getOrderSign(PayConstant.G_1, money + "", channelNo, mCurrency, game, zoneId, gameOrderNo, gameNotifyUrl, productId, serverId, sid, UserManager.getInstance().getLoginToken());

            nparams.put("gameOrderNo", gameOrderNo);
            nparams.put("channelNo", channelNo);
            nparams.put("game", game);
            // amount is stored as an int, while the sign got its text form, for example "12".
            nparams.put("amount", money);
            nparams.put("currency", mCurrency);
            nparams.put("sid", sid);
            nparams.put("roleId", serverId);
            nparams.put("gameArea", zoneId);
            nparams.put("notifyUrl", gameNotifyUrl);
            nparams.put("productName", productName);
            nparams.put("productId", productId);
            // extInfo is passed through in whatever type Gson produced for it, and is neither
            // signed nor checked.
            nparams.put("extInfo", original_params.get("extInfo"));
            nparams.put("sign", unifiedSign);
            // The device serial from PhoneUtil is added after signing and is not part of the sign.
            nparams.put("serial", PhoneUtil.getSerialno());

            // These fields are set only when the params are built without error. With one shared
            // instance, each new order replaces them, so a confirmed payment reads its own order's
            // params (mOrderParams) and falls back to them only for an order not created here.
            mProductId = productId;
            // Stored as text to match the string values the confirm step puts into its result
            // bundle.
            mAmount = String.valueOf(money);
            // gameOrderNo is read back from nparams, so an absent orderId leaves an empty string
            // here too.
            mGameOrderNo = String.valueOf(nparams.get("gameOrderNo"));
        	return nparams;
        }catch (Exception e){
            MLog.e("SeaOrderManager_getPayForeignParams_exception:", e);
        }
    	// Reached only when the try block above threw. The normal path returns nparams from inside
    	// the block.
    	return null;
    }

	/**
	 * Stores the activity for the compliance dialogs in dealOrderResponseData, then sends the
	 * order from a new SeaGooglePayThread. Only a failure to build or start that thread lands in
	 * the catch. Errors from the request itself are reported from the thread.
	 */
	public void generateGoogleOrder(Activity activity, Map<String, Object> params, Bundle bundle) {
        try {
            this.mActivity = activity;
            new SeaGooglePayThread(params, bundle).start();
        }catch (Exception e){
            MLog.e("SeaOrderManager_generateGoogleOrder_error", e);
            PayCommunicateDataBean payCommunicateDataBean = new PayCommunicateDataBean();
            // payNotifyChannel overwrites the action type with "4" anyway. Status "-4" and code
            // -204 mark that the thread could not be started.
            payCommunicateDataBean.setActionType("4");
            payCommunicateDataBean.setStatus("-4");
            payCommunicateDataBean.setParams(GsonUtil.gson().toJson(params));
            payCommunicateDataBean.setDataBundle(bundle);
            payCommunicateDataBean.setMessage(SeaResUtil.getString("lt_android_pay_fail_msg") + "（-204)");
            payNotifyChannel(payCommunicateDataBean);
        }
	}

	/**
	 * 处理下单的返回数据
	 * @param jsonObject 返回数据json
	 */
    private void dealOrderResponseData(String jsonObject, Map<String, Object> gameOrderParams, Bundle bundle) {
        // Copies marked final so the anonymous dialog callbacks can use the params and the bundle
        // after this method returns. Failure paths send the params as JSON with a status and a
        // bracketed code from -205 to -215.
        final Map<String, Object> gameOrderParamsP = gameOrderParams;
        final Bundle channelPayData = bundle;
        try {
            // The raw reply is read as a BaseBean. Its status text picks the branch below, and its
            // data carries the order details.
            final BaseBean baseBean = GsonUtil.gson().fromJson(jsonObject, new TypeToken<BaseBean>(){}.getType());
            if(baseBean ==  null) {
                String message = SeaResUtil.getString("lt_android_order_fail_msg") + "(order: data null)[-215]";
                orderFailNotify("-3", message, GsonUtil.gson().toJson(gameOrderParams), channelPayData);
                return;
            }

            final String status = baseBean.getStatus();
            // A reply with no status is reported with its own blank status. The message still
            // carries -205 so the cause can be told apart.
            if( PreCheck.isAnyBlankOrNull(status) ){
                String message = SeaResUtil.getString("lt_android_order_fail_msg") + "(" + baseBean.getStatus() + ")[-205]";
                orderFailNotify(baseBean.getStatus(), message, GsonUtil.gson().toJson(gameOrderParams), channelPayData);
                return;
            }
            // data may be a JSON string or an already parsed object. Both become one JSON string
            // here. A parse failure only logs and leaves an empty string, which the branches below
            // report as -206.
            String dataJsonObject = "";
            try {
                if(baseBean.getData() != null) {
                    if(baseBean.getData() instanceof String) {
                        MLog.d("baseBean.getData() instanceof String");
                        // Building a JSONObject checks that the string is a JSON object before it
                        // is passed on.
                        dataJsonObject = new JSONObject((String) baseBean.getData()).toString();
                    } else {
                        dataJsonObject = GsonUtil.toJson(baseBean.getData());
                    }
                }
            } catch (Exception e) {
                MLog.e(e);
            }
            // "1" means the order was created. "20037" and "20038" open dialogs in
            // JapanCompliancePolicyPlugin. Any other status is a failure reported with the
            // server's status.
            switch (status) {
                case "1":
                    if( PreCheck.isAnyBlankOrNull(dataJsonObject) ){
                        String argValue = SeaResUtil.getString("lt_android_order_fail_msg") + "[-206]" + baseBean.getStatus() + ":" + baseBean.getData();
                        orderFailNotify("-3", argValue, GsonUtil.gson().toJson(gameOrderParams), channelPayData);
                        return;
                    }
                    Map<String, Object> dataPayUrl = null;
                    try {
                        dataPayUrl = GsonUtil.gson().fromJson(dataJsonObject, Map.class);
                    }catch (Exception e){
                        MLog.e("SeaGooglePayThread_下单返回data数据解析_error：", e);
                    }
                    if(dataPayUrl == null) {
                        String message = SeaResUtil.getString("lt_android_order_fail_msg") + "[-207]";
                        orderFailNotify("-4", message, GsonUtil.gson().toJson(gameOrderParams), channelPayData);
                        return;
                    }
                    // leitingNo is cast directly, so a non-string value throws ClassCastException
                    // and ends in the outer catch as -214.
                    String leitingNo = (String) dataPayUrl.get("leitingNo");
                    if (PreCheck.isAnyBlank(leitingNo)) {
                        String message = SeaResUtil.getString("lt_android_order_fail_msg") + "[-208]";
                        orderFailNotify("-4", message, GsonUtil.gson().toJson(gameOrderParams), channelPayData);
                        return;
                    }
                    // The params are stored under this leitingNo so the later confirm step can
                    // report this order's own currency, amount and gameOrderNo even after a newer
                    // order has replaced the shared fields.
                    mLeitingNo = leitingNo;
                    mOrderParams.put(leitingNo, gameOrderParams);
                    // The bundle goes on to the channel pay step, which gets the server's order
                    // number here.
                    channelPayData.putString("leitingNo", leitingNo);

                    // A stored isOutAppPay of "0", or none at all, selects action type "1". Any
                    // other value selects "2".
                    String isOutApp = MKV.defaultMKV().getString("isOutAppPay", "0");
                    PayCommunicateDataBean googlePayCommunicateBean = new PayCommunicateDataBean();
                    googlePayCommunicateBean.setDataBundle(channelPayData);
                    googlePayCommunicateBean.setParams(GsonUtil.gson().toJson(gameOrderParams));
                    if("0".equals(isOutApp)){
                        googlePayCommunicateBean.setActionType("1");
                    }else{
                        googlePayCommunicateBean.setActionType("2");
                    }
                    // The event is sent through payNotifyChannelPay so that action type 1 or 2
                    // survives. payNotifyChannel would force "4".
                    payNotifyChannelPay(googlePayCommunicateBean);
                    break;
                case "20037":// 出生年月选择提示
                    if( PreCheck.isAnyBlankOrNull(dataJsonObject) ){
                        String argValue = SeaResUtil.getString("lt_android_order_fail_msg") + "[-206]" + baseBean.getStatus() + ":" + baseBean.getData();
                        orderFailNotify("-3", argValue, GsonUtil.gson().toJson(gameOrderParams), channelPayData);
                        return;
                    }
                    // The birth-date dialog is shown with the server data. A result of "success"
                    // (any case) repeats generateGoogleOrder with the same params and bundle,
                    // which sends a new create-order request. Any other result fails with -211,
                    // and a plugin error fails with -212.
                    PlugRouter.getRouter().executeSDKFuncAsync(new OptCallBack() {
                        @Override
                        public void onComplete(Object result, Object... cParams) {
                            String resultStr = String.valueOf(result);
                            if ("success".equalsIgnoreCase(resultStr)) {
                                generateGoogleOrder(mActivity, gameOrderParamsP, channelPayData);
                            } else {
                                String argValue = String.format("%s[-211](%s)(%s)", SeaResUtil.getString("lt_android_order_fail_msg"), status, resultStr);
                                orderFailNotify("-4", argValue, GsonUtil.gson().toJson(gameOrderParamsP), channelPayData);
                            }
                        }
                        @Override
                        public void onError(Throwable e) {
                            String argValue = SeaResUtil.getString("lt_android_order_fail_msg") + "[-212]" + status;
                            orderFailNotify("-4", argValue, GsonUtil.gson().toJson(gameOrderParamsP), channelPayData);
                        }
                    }, "JapanCompliancePolicyPlugin", "showBirthChooseDialog", mActivity, dataJsonObject);
                    break;
                case "20038":// 充值限制
                    if( PreCheck.isAnyBlankOrNull(dataJsonObject) ){
                        String argValue = SeaResUtil.getString("lt_android_order_fail_msg") + "[-206]" + baseBean.getStatus() + ":" + baseBean.getData();
                        orderFailNotify("-3", argValue, GsonUtil.gson().toJson(gameOrderParams), channelPayData);
                        return;
                    }
                    // The recharge-limit dialog only informs. Both a completed dialog (-209, with
                    // its result text) and a plugin error (-210) end the order as failed.
                    PlugRouter.getRouter().executeSDKFuncAsync(new OptCallBack() {
                        @Override
                        public void onComplete(Object result, Object... cParams) {
                            String argValue = String.format("%s[-209](%s)(%s)", SeaResUtil.getString("lt_android_order_fail_msg"), status, result);
                            orderFailNotify("-4", argValue, GsonUtil.gson().toJson(gameOrderParams), channelPayData);
                        }
                        @Override
                        public void onError(Throwable e) {
                            String argValue = String.format("%s[-210](%s)", SeaResUtil.getString("lt_android_order_fail_msg"), status);
                            orderFailNotify("-4", argValue, GsonUtil.gson().toJson(gameOrderParams), channelPayData);
                        }
                    }, "JapanCompliancePolicyPlugin", "showRechargeLimitDialog", mActivity, dataJsonObject);
                    break;
                default:
                    // The message is looked up from the status code through SeaResUtil. When the
                    // lookup is blank, a generic pay-order text is used instead.
                    String channelMsg = SeaResUtil.getErrorCodeString(status);
                    if(PreCheck.isAnyBlankOrNull(channelMsg)){
                        channelMsg = SeaResUtil.getString("lt_android_pay_order_text");
                    }

                    String argValue = channelMsg + "(" + baseBean.getStatus() + ")[-213]";
                    orderFailNotify(status, argValue, GsonUtil.gson().toJson(gameOrderParams), channelPayData);
                    return;
            }
        }catch (Exception e){
            MLog.e("SeaOrderManager_dealOrderResponseData_error", e);
            String message = SeaResUtil.getString("lt_android_order_fail_msg") + "(order deal exception)[-214]";
            orderFailNotify("-4", message, GsonUtil.gson().toJson(gameOrderParams), channelPayData);
        }
    }

    /**
     * 服务端校验充值
     * @param leitingNo 平台单号
     * @param productId 商品Id
     * @param googlePayMap 订单信息
     * @param reportData 上报数据
     * @param times 通知次数
     * @param seaPayActionBack 支付回调
     */
    public void seaGooglePayNotifyToServer(final boolean serverdone, final String leitingNo, final String productId, final Map<String, String> googlePayMap, final String reportData, final int times, final SingleCall seaPayActionBack){
        // Runs the confirm request on a new thread so the caller does not wait on it. The target
        // is the googleplayNotifyBack.do path under the pay base URL. times is the number of
        // retries allowed after the first attempt.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // mPayOrderUrl is read when the thread runs, not when the call is made.
                String url = mPayOrderUrl + "/pay/googleplayNotifyBack.do";
                doSeaGooglePayNotify(leitingNo, productId, googlePayMap, url, reportData, times, seaPayActionBack);
            }
        }).start();
    }

    /**
     * Posts the purchase's data, sign, developerPayload and token fields to url. An HTTP error, or
     * a reply that dealNotifyResponseData does not handle, triggers a new call with times - 1.
     * With times 2 there are at most three requests. When retries run out, the callback gets
     * "not_done" and a status "2" event is posted.
     */
    private void doSeaGooglePayNotify(final String leitingNo, final String productId, final Map<String, String> googlePayMap, String url, final String reportData,
                                      final int times, final SingleCall seaPayActionBack) {
        try{
            Map<String, Object> settingParams = new HashMap<>();
            settingParams.put("notifyParams", googlePayMap);
            settingParams.put("reportData", reportData);
            settingParams.put("url", url);
            // A PayNotifyServer report is made before every attempt, retries included, with the
            // notify params and reportData.
            PayReportHelper.getInstance().chargeReport("PayNotifyServer", leitingNo, productId, null, settingParams, "调用服务端校验充值接口");
            HttpNetHelper.getInstance().supportBackupDomainsRequestForBusiness(
	            HttpManager.getInstanse().httpRequest().post()
	                    .url(url)
	                    .setTimeout(5)
	                    .addParam("data",googlePayMap.get("data"))
	                    .addParam("sign",googlePayMap.get("sign"))
	                    .addParam("developerPayload",googlePayMap.get("developerPayload"))
	                    .addParam("token",googlePayMap.get("token"))
	                , new StringCallback() {
                    @Override
                    public void onError(Throwable e, long stateCode) {
                        Map<String, Object> settingParams = new HashMap<>();
                        settingParams.put("notifyParams", googlePayMap);
                        settingParams.put("url", url);
                        settingParams.put("failMsg", e.getMessage());
                        // isLostOrder "0" is sent with every failure report in this method and in
                        // dealNotifyResponseData.
                        settingParams.put("isLostOrder", "0");
                        PayReportHelper.getInstance().chargeReport("PayNotifyServerResult", leitingNo, productId, null, settingParams, "onError", "onError:" + e.getMessage());
                        // A retry sends the same map to the same url, and only the remaining count
                        // changes. The recursion depth is bounded by the starting times.
                        if( times > 0 ){
                            doSeaGooglePayNotify(leitingNo, productId, googlePayMap, url, reportData, times - 1, seaPayActionBack);
                        }else{
                            if( seaPayActionBack != null ){
                                seaPayActionBack.call("not_done");
                            }
                            PayCommunicateDataBean payCommunicateDataBean = new PayCommunicateDataBean();
                            payCommunicateDataBean.setStatus("2");
                            payCommunicateDataBean.setMessage(SeaResUtil.getString("lt_android_pay_fail_msg") + "(-201)");
                            payNotifyChannel(payCommunicateDataBean);
                        }
                    }

                    @Override
                    public void onResponse(String jsonObject, long stateCode, double totalSize, double transferSize) {
                        // A true result means a final outcome has already been notified. A false
                        // result means the reply was unusable or said "error", so the request is
                        // repeated.
                        if(!dealNotifyResponseData(leitingNo, productId, jsonObject, reportData, seaPayActionBack)){
                            if( times > 0 ){
                                doSeaGooglePayNotify(leitingNo, productId, googlePayMap, url, reportData, times - 1, seaPayActionBack);
                            }else {
                                if (seaPayActionBack != null) {
                                    seaPayActionBack.call("not_done");
                                }
                                PayCommunicateDataBean payCommunicateDataBean = new PayCommunicateDataBean();
                                payCommunicateDataBean.setStatus("2");
                                payCommunicateDataBean.setMessage(SeaResUtil.getString("lt_android_pay_fail_msg") + "(-202)");
                                payNotifyChannel(payCommunicateDataBean);
                            }
                        }
                    }
                });
        }catch (Exception e){
            // A throw while building or sending the request skips the retry count and fails at
            // once with -203.
            MLog.e("SeaOrderManager_doSeaGooglePayNotify_error:",e);
            if(seaPayActionBack != null){
                seaPayActionBack.call("not_done");
            }
            PayCommunicateDataBean payCommunicateDataBean = new PayCommunicateDataBean();
            payCommunicateDataBean.setStatus("2");
            payCommunicateDataBean.setMessage(SeaResUtil.getString("lt_android_pay_fail_msg") + "(-203)");
            payNotifyChannel(payCommunicateDataBean);
        }
    }
    /**
     * Maps the confirm reply to an outcome. Success, "1" and "70018" post a success event with the
     * order details. "20015" and any other unknown status post a failure but tell the callback
     * "done". "30001" and "70007" tell it "not_done". In each of these cases it returns true. A
     * blank status, "error", a null parse or a throw returns false so the caller retries.
     */
    private boolean dealNotifyResponseData(String leitingNo, String productId, String jsonObject, String reportData, SingleCall seaPayActionBack) {
        try{
            // The reply is parsed as a raw Map and read as strings. A non-string status value can
            // throw on use, which the catch turns into a retry.
            Map<String, String> params = GsonUtil.gson().fromJson(jsonObject, Map.class);
            if (params == null) {
                String settingParams = String.format("服务端返回数据处理失败 response[%s]", jsonObject);
                PayReportHelper.getInstance().chargeReport("PayNotifyServerResult", leitingNo, productId, null, null, "onResponse", settingParams);
                return false;
            }
            String status = params.get(BaseConstant.HTTP_RESULT_KEY_STATUS);// 返回状态
            // This branch only reports and falls through to return false, so the caller repeats
            // the request while retries remain.
            if (PreCheck.isAnyBlank(status) || "error".equals(status)) {
                String lsetingParams = String.format("服务端返回数据status[%s]", status);
                PayReportHelper.getInstance().chargeReport("PayNotifyServerResult", leitingNo, productId, null, null, "onResponse", lsetingParams);
            } else if("success".equals(status) || "1".equals(status) || "70018".equals(status)){
                Bundle reaultBundle = new Bundle();
                if( !PreCheck.isAnyBlankOrNull(reportData) ){
                    reaultBundle.putString("reportData", reportData);
                }

                // remove hands out each stored order's params once. A second success for the same
                // leitingNo finds nothing and falls back to the shared last-order fields.
                Map<String, Object> order = mOrderParams.remove(leitingNo);
                reaultBundle.putString("currency", order != null ? String.valueOf(order.get("currency")) : mCurrency);
                reaultBundle.putString("gameOrderNo", order != null ? String.valueOf(order.get("gameOrderNo")) : mGameOrderNo);
                reaultBundle.putString("money", order != null ? String.valueOf(order.get("amount")) : mAmount);
                // With a stored order, leitingNo and productId come from the arguments. Without
                // one, both come from the last order created on this instance.
                reaultBundle.putString("leitingNo", order != null ? leitingNo : mLeitingNo);
                reaultBundle.putString("productId", order != null ? productId : mProductId);

                if( seaPayActionBack != null ){
                    seaPayActionBack.call("done");
                }
                PayCommunicateDataBean payCommunicateDataBean = new PayCommunicateDataBean();
                payCommunicateDataBean.setStatus("1");
                payCommunicateDataBean.setMessage(SeaResUtil.getString("lt_android_pay_success_msg"));
                payCommunicateDataBean.setDataBundle(reaultBundle);
                payNotifyChannel(payCommunicateDataBean);
                return true;
            }else if("20015".equals(status)){
                if( seaPayActionBack != null ){
                    seaPayActionBack.call("done");
                }
                Map<String, Object> settingParams = new HashMap<>();
                settingParams.put("response", jsonObject);
                settingParams.put("reportData", reportData);
                settingParams.put("isLostOrder", "0");
                String lsetingParams = String.format("服务端返回status[%s]", status);
                PayReportHelper.getInstance().chargeReport("PayNotifyServerResult", leitingNo, productId, null, settingParams, "onResponse", lsetingParams);
                PayCommunicateDataBean payCommunicateDataIllegalBean = new PayCommunicateDataBean();
                payCommunicateDataIllegalBean.setStatus(status);
                payCommunicateDataIllegalBean.setMessage(SeaResUtil.getString("lt_android_pay_fail_msg") + "(" + status + ")");
                payNotifyChannel(payCommunicateDataIllegalBean);
                return true;
            }else if("30001".equals(status) || "70007".equals(status)){
                if( seaPayActionBack != null ){
                    seaPayActionBack.call("not_done");
                }
                Map<String, Object> settingParams = new HashMap<>();
                settingParams.put("response", jsonObject);
                settingParams.put("reportData", reportData);
                settingParams.put("isLostOrder", "0");
                String lsetingParams = String.format("服务端返回status[%s]", status);
                PayReportHelper.getInstance().chargeReport("PayNotifyServerResult", leitingNo, productId, null, settingParams, "onResponse", lsetingParams);
                PayCommunicateDataBean payCommunicateDataIllegalBean = new PayCommunicateDataBean();
                payCommunicateDataIllegalBean.setStatus(status);
                payCommunicateDataIllegalBean.setMessage(SeaResUtil.getString("lt_android_pay_fail_msg") + "(" + status + ")");
                payNotifyChannel(payCommunicateDataIllegalBean);
                return true;
            }else{
                if( seaPayActionBack != null ){
                    seaPayActionBack.call("done");
                }
                Map<String, Object> settingParams = new HashMap<>();
                settingParams.put("response", jsonObject);
                settingParams.put("reportData", reportData);
                settingParams.put("isLostOrder", "0");
                String lsetingParams = String.format("服务端返回status[%s]", status);
                PayReportHelper.getInstance().chargeReport("PayNotifyServerResult", leitingNo, productId, null, settingParams, "onResponse", lsetingParams);
                PayCommunicateDataBean payCommunicateDataIllegalBean = new PayCommunicateDataBean();
                payCommunicateDataIllegalBean.setStatus(status);
                payCommunicateDataIllegalBean.setMessage(SeaResUtil.getString("lt_android_pay_fail_msg") + "(" + status + ")");
                payNotifyChannel(payCommunicateDataIllegalBean);
                return true;
            }
        }catch (Exception e){
            MLog.e("SeaOrderManager_dealNotifyResponseData_error:",e);
            Map<String, Object> settingParams = new HashMap<>();
            settingParams.put("response", jsonObject);
            settingParams.put("reportData", reportData);
            settingParams.put("isLostOrder", "0");
            String lsetingParams = String.format("处理服务端返回数据异常[%s]", e.getMessage());
            PayReportHelper.getInstance().chargeReport("PayNotifyServerResult", leitingNo, productId, null, settingParams, "onResponseException", lsetingParams);
        }
        return false;
    }

    /**
     * An inner, non-static thread, so it reads mPayOrderUrl and calls orderFailNotify and
     * dealOrderResponseData on the outer instance. One thread sends one order request.
     */
    class SeaGooglePayThread extends Thread{
        private Map<String, Object> mParams;
        private Bundle mChannelPayData;
        public SeaGooglePayThread(Map<String, Object> params, Bundle bindingData){
            this.mParams = params;
            this.mChannelPayData = bindingData;
        }
        @Override
        public void run() {
            try{
                // The order is posted as a JSON body with the login token in a header and a 15
                // second timeout. Backup-domain handling is left to HttpNetHelper.
                String url = mPayOrderUrl + "/sdk/pay/v2/create_order.do";
                final String params = GsonUtil.toJson(mParams);
                MLog.d("下单参数："+params);
                Map<String, String> headers = new HashMap<>();
                headers.put("token",UserManager.getInstance().getLoginToken());
                HttpNetHelper.getInstance().supportBackupDomainsRequestForBusiness(HttpManager.getInstanse().httpRequest().postJson()
                	    .url(url).addJsonStr(params)
                	    .addHeaders(headers)
                	    .setTimeout(15), 
                	new StringCallback() {
                    @Override
                    public void onError(Throwable e, long stateCode) {
                        MLog.e("SeaGooglePayThread_httpRequest_error", e);
                        String message = SeaResUtil.getString("lt_android_order_fail_msg") + "(Request order exception)[-202]";
                        // The failure uses the JSON string built before the request, so it matches
                        // the body that was sent.
                        orderFailNotify("-4", message, params, mChannelPayData);
                    }

                    @Override
                    public void onResponse(String jsonObject, long stateCode, double totalSize, double transferSize) {
                        // Every HTTP response, whatever its status code, goes to
                        // dealOrderResponseData to be parsed.
                        dealOrderResponseData(jsonObject, mParams, mChannelPayData);
                    }
                });
            }catch (Exception e){
                MLog.e("SeaGooglePayThread_error:", e);
                String message = SeaResUtil.getString("lt_android_order_fail_msg") + "(run exception)[-203]";
                // A throw while building the request is reported as -203. A throw inside the
                // callbacks is not caught here.
                orderFailNotify("-4", message, GsonUtil.gson().toJson(mParams), mChannelPayData);
            }
        }
    }

    // 下单落单通知业务代码
    private void orderFailNotify(String status, String message, String params, Bundle bindingData){
        // Bundles status, message, params JSON and the channel data. Sending through
        // payNotifyChannel marks the event as action type "4".
        PayCommunicateDataBean payCommunicateDataBean = new PayCommunicateDataBean();
        payCommunicateDataBean.setStatus(status);
        payCommunicateDataBean.setMessage(message);
        payCommunicateDataBean.setParams(params);
        payCommunicateDataBean.setDataBundle(bindingData);
        payNotifyChannel(payCommunicateDataBean);
    }
    // 订单信息通知
    private void payNotifyChannel(PayCommunicateDataBean payCommunicateDataBean){
        // This overwrites any action type already set, so every event sent from here carries "4",
        // including the confirm-step results.
        payCommunicateDataBean.setActionType("4");
        MBus.getDefault().post(payCommunicateDataBean);
    }
    /**
     * Posts the event unchanged, keeping the action type "1" or "2" that dealOrderResponseData set
     * for channel payment.
     */
    private void payNotifyChannelPay(PayCommunicateDataBean payCommunicateDataBean){
        MBus.getDefault().post(payCommunicateDataBean);
    }
}
