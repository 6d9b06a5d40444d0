/*
 * Connects a game's pay requests to the Play Billing client and reports every outcome back to the
 * game as JSON. A pay() call is throttled, its order parameters are parsed, any saved unfinished
 * order for the same product is queued first, and the product is queried before OrderManager is
 * asked to create the order. Bus events then launch the purchase flow, handle cached out-of-app
 * purchases, or deliver a final result. BillingManager callbacks write purchase data into per-user
 * order files, consume the purchase and send signed purchase data to the server. A successful
 * report deletes the order file, and any other reply queues it with LostOrderManager. The fields
 * mLeitingNo, mProductId, mOrderDirPath and mPayCallBack are shared by these stages and hold the
 * latest payment's values, and failures in each stage pass through payFailNotify.
 */
package com.melleria.sdk.plug.pay;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melleria.base.constant.ResId;
import com.melleria.base.utils.FileUtil;
import com.melleria.base.utils.MD5Util;
import com.melleria.base.utils.MapUtil;
import com.melleria.base.utils.PreCheck;
import com.melleria.base.utils.ResUtil;
import com.melleria.config.ConfigService;
import com.melleria.config.entity.GooglePlayPayConfig;
import com.melleria.sdk.bean.GlobalNotifyBean;
import com.melleria.sdk.bean.PayBackBean;
import com.melleria.sdk.overseaui.base.DialogStack;
import com.melleria.sdk.overseaui.dialog.OverseaTipsDialog;
import com.melleria.sdk.overseaui.view.OverseaShowTipDialogManager;
import com.melleria.sdk.plug.pay.data.OrderBean;
import com.melleria.sdk.plug.pay.data.OrderTask;
import com.melleria.sdk.plug.pay.data.PayCommunicateDataBean;
import com.melleria.sdk.plug.pay.manager.BillingManager;
import com.melleria.sdk.plug.pay.manager.LostOrderManager;
import com.melleria.sdk.plug.pay.manager.OrderManager;
import com.melleria.sdk.plug.pay.manager.PayConstant;
import com.melleria.sdk.utils.ProgressUtil;
import com.melleria.sdk.utils.SeaResUtil;
import com.pellarix.framework.base.GsonUtil;
import com.pellarix.framework.callback.OptCallBack;
import com.pellarix.framework.callback.SingleCall;
import com.pellarix.framework.eventbus.MBus;
import com.pellarix.framework.eventbus.Subscribe;
import com.pellarix.framework.eventbus.ThreadMode;
import com.pellarix.framework.kv.MKV;
import com.pellarix.framework.log.MLog;
import com.pellarix.framework.plug.PlugRouter;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
* 谷歌充值
 */
public class GooglePlayPay{
    /**
     * Works with mLastPayTime as a debounce for pay(). It is set when pay() accepts a call and
     * cleared by payFailNotify and payNotifyGame, so it stays true until a result has been sent to
     * the game.
     */
    private boolean isPaying = false;
    /**
     * Milliseconds since the epoch, taken from Date.getTime() at the last call that pay()
     * accepted.
     */
    private long mLastPayTime = 0L;//上次启动充值的时间
    /**
     * Minimum gap in milliseconds between two accepted pay() calls while a payment is still open.
     * init() resets it to 2000.
     */
    protected int mOrderTimeout = 2000; //重复拉起充值最小间隔

    /**
     * Order number of the current payment, set by event actions "1" and "2". The no-response
     * dialog puts it into its reports and its result bundle.
     */
    private String mLeitingNo;
    private String mGame;
    private String mChannelNo;
    private GooglePlayPayConfig mGooglePlayPayConfig;
    private OptCallBack mPayCallBack;
    private BillingManager mBillingManager;

    /**
     * Tags that startWaitingTimer compares to pick a timer: TAG_WAIT starts the wait timer, and
     * any other value starts the retry timer.
     */
    private final String TAG_WAIT = "1";
    private final String TAG_RETRY = "2";

    private CountDownTimer mWaitCountDownTimer;
    private CountDownTimer mRetryCountDownTimer;
    private Activity mActivity;

    /**
     * True from startWaitingTimer until closeWaitingTimer runs. closeWaitingTimer cancels the
     * timers only while it is true. It is volatile because billing callbacks may read it on a
     * thread other than the one that set it.
     */
    private volatile boolean mIsShowedLoading=false;
    private OverseaTipsDialog mPayNoResponseTipDialog;
    /**
     * Defaults to 90 seconds and is replaced in init() by getGooglePayWaitTime. The wait timer
     * reads it only when the timer is first built.
     */
    private int mWaitTime = 90 * 1000;
    /**
     * Set by doSdkPay to the per-user order directory. Until then it stays empty, and the
     * order-file saves and loads in doChannelPay and the purchase callbacks use whatever value it
     * holds at that moment.
     */
    private String mOrderDirPath="";
    private String mProductId="";

    /**
     * Set in outAppPayNotify2Server as channel + "_" + game + "_order.txt". For example, channel
     * "c1" and game "g1" give "c1_g1_order.txt".
     */
    protected String mOutOrderSaveFileName;

    /**
     * Registers with MBus first so that onEvent can receive PayCommunicateDataBean posts. init()
     * then reads the config and builds the timers, and the BillingManager is created last, using
     * the activity stored just before.
     */
    public GooglePlayPay(Activity _context) {
        this.mActivity=_context;
        MBus.getDefault().register(this);
        init();
        initBillingService();
    }

    /**
     * initBillingService returns at once when a manager already exists. A configuration change
     * therefore creates a manager only if none was made earlier.
     */
    public void onConfigurationChanged(Configuration configuration) {
        initBillingService();
    }

    public void onDestroy(){
        // Turns off LostOrderManager processing. The next doSdkPay turns it on again through
        // startDealLostOrders if the order task is not running.
        LostOrderManager.getInstance().setSwitch(false);
        if(mBillingManager!=null){
            mBillingManager.onDestroy();
        }

        // Each timer is nulled after it is cancelled, so a later init() call would build it again,
        // because init only creates timers that are null.
        if(mWaitCountDownTimer!=null){
            mWaitCountDownTimer.cancel();
            mWaitCountDownTimer=null;
        }

        if(mRetryCountDownTimer!=null){
            mRetryCountDownTimer.cancel();
            mRetryCountDownTimer=null;
        }
    }


    /**
     * Runs on the main thread and routes by action type. "1" launches the purchase flow from the
     * bundle, "2" reports a cached out-of-app purchase, and "4" passes a final result to the game.
     * Other types are ignored. A null action type makes the string switch throw, and the outer
     * catch only logs it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PayCommunicateDataBean eventBus) {
        try {
            String type=eventBus.getActionType();
            switch (type) {
                case "1":
                    Bundle mBundle=eventBus.getDataBundle();
                    doChannelPay(mBundle);
                    break;
                case "2":
                    try{
                        Bundle bundle=eventBus.getDataBundle();
                        String leiTingNo=bundle.getString("leitingNo");
                        String productId=bundle.getString("productId");
                        mLeitingNo=leiTingNo;//所有地方不为空 其他地方用leitingNo从本地取订单信息
                        outAppPayNotify2Server(productId, leiTingNo);
                    }catch (Exception ex){
                        MLog.e("GooglePlayPay_ACTION_DO_OUT_APP_PAY_error:",ex);
                    }
                    break;
                case "4":
                    // Status "10003" shows the ban dialog first. The game still receives the
                    // result through payNotifyGame right after.
                    if("10003".equals(eventBus.getStatus())){
                        showBanTipsDialog();
                    }
                    payNotifyGame(eventBus, null);
                    break;
            }
        } catch (Exception e) {
            MLog.e("GooglePlayPay_onEvent_error:",e);
        }
    }

    /**
     * 充值接口
     * @param callBack 接收充值回调
     * @param extParams 接收游戏扩展参数
     */
    public void pay(OptCallBack callBack, String extParams) {
        // Reports the game's call before the debounce check, so calls that are dropped are still
        // reported.
        MLog.d("游戏调用sdk的google pay接口");
        Map<String,Object> map = new HashMap<String, Object>() ;
        map.put("gameParams",extParams) ;
        PayReportHelper.getInstance().chargeReport("GameLaunchSdkPay","","",null,map,"游戏调用sdk的google pay接口");
        long currentTime = new Date().getTime();

        // Worked example: a call at t=10000 is accepted and stores 10000. A second call at 11500
        // while isPaying is still true gives a gap of 1500, which is under 2000, so it is only
        // logged and gets no callback. A call at 12500, or any call after a result has cleared
        // isPaying, goes through.
        if (isPaying && (currentTime - mLastPayTime) < mOrderTimeout) {
            MLog.e("短时间重复拉起支付");
        } else {
            mLastPayTime = currentTime;
            isPaying = true ;
            // A null callBack keeps the previous mPayCallBack, so this payment's result goes to
            // whichever callback was registered last.
            if (callBack != null) {
                mPayCallBack = callBack;
            }

            doSdkPay(extParams);
        }
    }

    /**
     * 获取商品详情
     * @param callBack 接收商品详情回调
     * @param extParams 商品id的JSON数组
     */
    public void getProductDetails(OptCallBack callBack, String extParams){
        // Parses extParams as a JSON array of product IDs, queries each one as an in-app product,
        // and answers with {status, message, data}. Status is "1" with a list of formatted
        // products on success. Failures use status "2" with codes -101 to -104 in the message. A
        // parse error, or a throw while starting the query, goes to onError instead, after a -105
        // report.
        try{
            Map<String,Object> map = new HashMap<String, Object>() ;
            map.put("gameParams",extParams) ;
            PayReportHelper.getInstance().chargeReport("GetProductDetails","","",null,map,"游戏调用获取商品详情接口");
            JSONArray jarray=new JSONArray(extParams);
            List<QueryProductDetailsParams.Product> productIdList=new ArrayList<>();
            // optString turns each element into text, so ["gem_100", 200] queries the products
            // "gem_100" and "200".
            for(int i=0;i<jarray.length();i++){
                productIdList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(jarray.optString(i)).setProductType(BillingClient.ProductType.INAPP).build());
            }
            mBillingManager.queryProductDetailsAsync(productIdList, new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                    try{
                        // Each branch below has the same shape: build the result map, report it
                        // together with the game's parameters, then hand the same JSON string to
                        // the callback.
                        if(billingResult==null){//谷歌返回空
                            Map<String,Object> retMap=new HashMap<>();
                            retMap.put("status","2");
                            retMap.put("message","BillingResult is null[-101]");
                            retMap.put("data",new ArrayList<>());
                            String retStr=GsonUtil.gson().toJson(retMap);

                            Map<String,Object> reportMap = new HashMap<String, Object>() ;
                            reportMap.put("gameParams",extParams) ;
                            reportMap.put("result",retStr) ;
                            PayReportHelper.getInstance().chargeReport("GetProductDetailsResult","","",billingResult,reportMap,"获取商品信息失败[-101]");

                            if(callBack!=null){//回调游戏
                                callBack.onComplete(retStr);
                            }
                        }else if(billingResult.getResponseCode()!= BillingClient.BillingResponseCode.OK){//谷歌返回错误码
                            Map<String,Object> retMap=new HashMap<>();
                            retMap.put("status","2");
                            // With response code 3 and debug message "x", the message becomes "
                            // [-102]code:[3]; debugMessage[x] ", spaces included.
                            retMap.put("message",String.format(" [-102]code:[%s]; debugMessage[%s] ",billingResult.getResponseCode(),billingResult.getDebugMessage()));
                            retMap.put("data",new ArrayList<>());
                            String retStr=GsonUtil.gson().toJson(retMap);

                            Map<String,Object> reportMap = new HashMap<String, Object>() ;
                            reportMap.put("gameParams",extParams) ;
                            reportMap.put("result",retStr) ;
                            PayReportHelper.getInstance().chargeReport("GetProductDetailsResult","","",billingResult,reportMap, "获取商品信息失败[-102]");

                            if(callBack!=null){//回调游戏
                                callBack.onComplete(retStr);
                            }
                        }else if(list==null||list.isEmpty()){//谷歌返回空列表
                            Map<String,Object> retMap=new HashMap<>();
                            retMap.put("status","2");
                            retMap.put("message","[-103]ProductDetails list is null or empty:"+list);
                            retMap.put("data",new ArrayList<>());
                            String retStr=GsonUtil.gson().toJson(retMap);

                            Map<String,Object> reportMap = new HashMap<String, Object>() ;
                            reportMap.put("gameParams",extParams) ;
                            reportMap.put("result",retStr) ;
                            PayReportHelper.getInstance().chargeReport("GetProductDetailsResult","","",billingResult,reportMap, "获取商品信息失败[-103]");

                            if(callBack!=null){//回调游戏
                                callBack.onComplete(retStr);
                            }
                        }else{
                            //拼接数据
                            List<Map<String,Object>> productDetailsList=new ArrayList<>();
                            // Products that productDetailsFormat cannot format come back as empty
                            // maps, and the size check skips them. A success result can therefore
                            // hold fewer entries than were returned, including none.
                            for(ProductDetails obj:list){
                                Map<String,Object> dataMap=productDetailsFormat(obj);
                                if(dataMap!=null&&dataMap.size()>0){
                                    productDetailsList.add(dataMap);
                                }
                            }
                            //回调游戏
                            Map<String,Object> retMap=new HashMap<>();
                            retMap.put("status","1");
                            retMap.put("message","success");
                            retMap.put("data",productDetailsList);
                            String retStr=GsonUtil.toJson(retMap);

                            Map<String,Object> reportMap = new HashMap<String, Object>() ;
                            reportMap.put("gameParams",extParams) ;
                            reportMap.put("result",retStr) ;
                            PayReportHelper.getInstance().chargeReport("GetProductDetailsResult","","",billingResult,reportMap, "获取商品信息成功");
                            if(callBack!=null){//回调游戏
                                callBack.onComplete(retStr);
                            }
                        }
                    }catch (Exception e){
                        MLog.e("GooglePlayPay_getProductDetails_onProductDetailsResponse:",e);
                        // Built by hand with String.format. The output is
                        // {"status":2,"message":"[-104]exception happened","data":[]}, with status
                        // written as an unquoted value.
                        String retStr=String.format("{\"%s\":%s,\"%s\":%s,\"%s\":%s}","status","2","message","\"[-104]exception happened\"","data","[]");   //回调报错
                        Map<String,Object> reportMap = new HashMap<String, Object>() ;
                        reportMap.put("gameParams",extParams) ;
                        reportMap.put("result",retStr) ;
                        PayReportHelper.getInstance().chargeReport("GetProductDetailsResult","","",billingResult,reportMap, "获取商品信息失败[-104]");

                        if(callBack!=null){//回调游戏
                            callBack.onComplete(retStr);
                        }
                    }
                }
            });
        }catch (Exception ex){
            // Reached when extParams is not a JSON array or when starting the query throws. The
            // game then gets onError with the exception rather than an onComplete JSON string.
            MLog.e("GooglePlay_getProductDetails_error:",ex);
            Map<String,Object> reportMap = new HashMap<String, Object>() ;
            reportMap.put("gameParams",extParams) ;
            reportMap.put("result","onError") ;
            PayReportHelper.getInstance().chargeReport("GetProductDetailsResult","","",null,reportMap, "获取商品信息失败[-105]");

            if(callBack!=null){
                callBack.onError(ex);
            }
        }
    }

    public void init() {
        // Any exception stops the rest of init. For example, a config lookup that throws leaves
        // both timers null, and startWaitingTimer then starts nothing.
        try {
            mLastPayTime = 0L;
            isPaying = false;
            mOrderTimeout=2000;
            mGame=ConfigService.getService().getGameInfo().getGame();
            mChannelNo=ConfigService.getService().getGameInfo().getChannel();
            mGooglePlayPayConfig = ConfigService.getService().getConfigInfo().getGooglePlayPayConfig();
            mWaitTime = getGooglePayWaitTime();
            // Timers are created only when null. Calling init again keeps the existing timers, and
            // their durations, even if the configured wait time has changed.
            if (mWaitCountDownTimer == null) {
                // Ticks once a second for mWaitTime milliseconds. With the default 90000, it gives
                // about 90 ticks and then calls onFinish.
                mWaitCountDownTimer = new CountDownTimer(mWaitTime, 1000) {
                    @Override
                    public void onTick(long l) {
                        // mActivity is assigned only in the constructor. This check therefore
                        // stops the timer only when a null activity was passed in.
                        if(mActivity == null && mWaitCountDownTimer != null){ // activity 为空将CountDownTimer释放
                            mWaitCountDownTimer.cancel();
                            mWaitCountDownTimer=null;
                        }
                    }

                    @Override
                    public void onFinish() {
                        MLog.d("WaitCountDownTimer onFinish ");
                        // Expiry counts as no response from the purchase flow, so
                        // closeWaitingTimer(true) opens the no-response dialog.
                        closeWaitingTimer(true);
                    }
                };
            }
            if (mRetryCountDownTimer == null) {
                // A fixed 15-second window, started by the dialog's retry button. When it runs
                // out, the no-response dialog opens again.
                mRetryCountDownTimer = new CountDownTimer(15 * 1000, 1000) {
                    @Override
                    public void onTick(long l) {
                        if(mActivity == null && mRetryCountDownTimer != null){ // activity 为空将CountDownTimer释放
                            mRetryCountDownTimer.cancel();
                            mRetryCountDownTimer=null;
                        }
                    }

                    @Override
                    public void onFinish() {
                        MLog.d("RetryCountDownTimer onFinish");
                        closeWaitingTimer(true);
                    }
                };
            }
        } catch (Exception e) {
            MLog.e("GooglePlayPay_init_error:",e);
        }
    }

    /**
     * 用于通知到游戏端
     */
    public void outAppPayNotifyGame(String productId,String orderId) {
        // Builds {cType:"outAppPayNotify", productId, gpOrderId} and posts it on MBus inside a
        // GlobalNotifyBean. gpOrderId is left out when the order ID is blank. onPurchasesOutApp
        // calls this after caching the purchase.
        Map<String, Object> map = new HashMap<>();
        map.put("cType", "outAppPayNotify");
        map.put("productId", productId);
        if(PreCheck.isNoneBlank(orderId)){
            map.put("gpOrderId", orderId);
        }
        GlobalNotifyBean obj = new GlobalNotifyBean();
        obj.setcType("outAppPayNotify");
        obj.setData(GsonUtil.gson().toJson(map));
        MBus.getDefault().post(obj);
    }

    /**
     * 处理充值的封装方法,此方法与SDK的充值接口进行关联
     *
     * @param _serviceParams 游戏充值参数
     */
    private void doSdkPay(String _serviceParams) {
        // Parses the game's parameters, works out the per-user order directory, starts lost-order
        // processing, and then either waits for a saved unfinished order of the same product or
        // goes straight to queryProductAndOrder.
        MLog.d("GooglePlayPay | doSdkPay 进行SDK支付操作(下单)");
        try {
            Map<String,Object> payParams = OrderManager.getInstance().getPayForeignParams(_serviceParams);
            // A null parameter map ends here with -101 and no bundle, so the game's result carries
            // empty order fields.
            if(payParams == null || payParams.size() < 0) {
                MLog.e("充值失败：解析充值参数失败");
                Map<String,Object> logMap = new HashMap<String, Object>();
                logMap.put("logMsg","充值失败：解析充值参数失败");
                logMap.put("gameParams",_serviceParams);
                payFailNotify(SeaResUtil.getString("lt_android_pay_fail_msg") + "(-101)",null,logMap);
                return;
            }
            //查询商品信息，如果存在未完成订单，则优先处理未完成订单
            String productId=String.valueOf(payParams.get("productId"));
            String mUserId=String.valueOf(payParams.get("sid"));
            mProductId=productId;
            // Example: files dir "/data/x/files", game "g", channel "c" and sid "42" give
            // "/data/x/files/ltSeaOrder/g/c/42". A null activity throws here and ends in -103.
            final String orderDirPath=getOrderDirPath(mActivity.getFilesDir().getAbsolutePath(),mUserId);
            mOrderDirPath=orderDirPath;
            // The order files are listed before startDealLostOrders runs. getNeedLockOrder
            // searches this list for an order of the same product.
            List<File> orderFiles=LostOrderManager.getInstance().getUntreatedOrderFiles(orderDirPath);
            startDealLostOrders(orderDirPath);
            boolean isNeedLockOrder=false;
            OrderTask lockTask = getNeedLockOrder(productId, orderDirPath, orderFiles);
            if(lockTask!=null){
                isNeedLockOrder=true;
                // Dismisses the "unfinished order" tip that getNeedLockOrder showed. On true the
                // normal query-and-order step continues. On false the game gets -102 with its
                // order number, currency and amount.
                lockTask.setCallBack(new SingleCall<Boolean>() {
                    @Override
                    public void call(Boolean arg) {
                        MLog.d("GooglePlayPay | 处理锁单商品完成:"+arg);
                        ProgressUtil.dismissPayTip();
                        if(arg){
                            queryProductAndOrder(productId,mUserId,payParams);
                        }else{
                            Bundle bundle=new Bundle();
                            bundle.putString("productId",productId);
                            bundle.putString("gameOrderNo",String.valueOf(payParams.get("gameOrderNo")));
                            bundle.putString("currency",String.valueOf(payParams.get("currency")));
                            bundle.putString("money",String.valueOf(payParams.get("amount")));
                            payFailNotify(SeaResUtil.getString("lt_android_pay_fail_msg") + "(-102)",bundle,null);
                        }
                    }
                });
                // Handed to LostOrderManager's queue. doSdkPay returns without waiting, and the
                // payment resumes only from the callback above.
                LostOrderManager.getInstance().addTask(lockTask);
            }
            if(!isNeedLockOrder){//没有锁单就直接走流程 有锁单是在处理锁单后
                queryProductAndOrder(productId,mUserId,payParams);
            }
        } catch (Exception e) {
            MLog.e("GooglePlayPay_doSdkPay_error: ",e);
            // Any throw in the steps above ends with -103 and no bundle.
            payFailNotify(SeaResUtil.getString("lt_android_pay_fail_msg") + "(-103)",null,null);
        }
    }

    /**
     * doChannelPay方法用于游戏充值的二次上游充值关联，此种情况，需要判断参数，进一步根据商品ID进行拉起充值
     * @param bl 包含订单号、商品id、用户id
     */
    private void doChannelPay(Bundle bl) {
        // Handles event action "1". It saves the order file under mOrderDirPath before launching,
        // so that later purchase callbacks can find it as productId + ".json". It then launches
        // the purchase flow and starts the no-response timer.
        MLog.d("GooglePlayPay_doChannelPay");
        // Declared outside the try so that the catch block can still report which product failed.
        String productId="";
        try {
            //拉起充值界面
            String leitingNo = bl.getString("leitingNo");
            mLeitingNo=leitingNo;
            productId = bl.getString("productId");
            String userId = bl.getString("userId");
            mProductId=productId;
            PayReportHelper.getInstance().chargeReport("LaunchGooglePay",leitingNo,productId,null,null,"拉起谷歌充值 userId=" + userId);

            OrderBean orderInfo = new OrderBean();
            orderInfo.setProductId(productId);
            orderInfo.setProductType(BillingClient.ProductType.INAPP);
            orderInfo.setLeitingNo(leitingNo);
            orderInfo.setUserId(userId);
            LostOrderManager.getInstance().saveOrder(mOrderDirPath, orderInfo);//保存订单在游戏发起时，避免后面回调延迟回调
            mBillingManager.initiatePurchaseFlow(productId,BillingClient.ProductType.INAPP, userId, leitingNo, orderInfo);
            // Started after the launch. Any purchase or consume callback closes it through
            // closeWaitingTimer(false).
            startWaitingTimer(TAG_WAIT);
        } catch (Exception e) {
            MLog.e("GooglePlayPay_doChannelPay_error: ",e);
            Bundle bundle=new Bundle();
            bundle.putString("productId",productId);
            bundle.putString("leitingNo",mLeitingNo);
            PayReportHelper.getInstance().chargeReport("LaunchGooglePayException",mLeitingNo,productId,null,null,"拉起谷歌充值 异常信息:"+e.getMessage());
            // The bundle holds only productId and leitingNo, so the result for -104 has empty
            // currency, amount and game order fields.
            payFailNotify(SeaResUtil.getString("lt_android_pay_fail_msg") + "(-104)",bundle,null);
        }
    }

    /**
     * 处理道具类型订单，消耗商品并清除缓存记录
     * @param productId 商品id
     * @param leitingNo 订单号
     */
    public void outAppPayNotify2Server(String productId,String leitingNo){
        // Handles event action "2" for a product whose purchase onPurchasesOutApp cached under
        // "google_outapp_order_" + productId. For example, "gold.rew" uses the key
        // "google_outapp_order_gold.rew".
        mOutOrderSaveFileName = mChannelNo + "_" + mGame + "_order.txt";
        Bundle bundle=new Bundle();
        bundle.putString("productId",productId);
        bundle.putString("leitingNo",leitingNo);
        try{
            String googleOrderStr = MKV.defaultMKV().getString("google_outapp_order_" + productId, "");//缓存的原始订单
            // When nothing is cached for the key, no Purchase is parsed and the method ends with
            // "(out purchase data null)".
            Purchase purchase = GsonUtil.gson().fromJson(googleOrderStr, Purchase.class);
            if(purchase == null){
                MLog.e("GooglePlayPay | purchase == null-0330");
                payFailNotify(SeaResUtil.getString("lt_android_pay_fail_msg") + "(out purchase data null)", bundle, null);
                return;
            }

            String dataSignature = purchase.getSignature();
            String purchaseDataStr = purchase.getOriginalJson();
            int purchaseState=purchase.getPurchaseState();
            if(purchaseState == Purchase.PurchaseState.PURCHASED){
                // Lowercase MD5 hex of the order number, the purchase signature and
                // PayConstant.G_1, joined in that order. onConsumeFinished builds token2 the same
                // way.
                String token = MD5Util.getMD5(leitingNo + dataSignature + PayConstant.G_1).toLowerCase();
                // UTF-8 URL encoding turns the signature characters '+', '/' and '=' into %2B, %2F
                // and %3D.
                String encodePurchaseData = URLEncoder.encode(dataSignature, "UTF-8");
                // The raw purchase JSON is embedded as an object and the encoded signature as a
                // string. Purchase JSON {"orderId":"a"} with signature "ab+c" gives
                // {"purchaseData":{"orderId":"a"},"dataSignature":"ab%2Bc"}.
                String besPayload = String.format("{\"purchaseData\":%s,\"dataSignature\":\"%s\"}", purchaseDataStr, encodePurchaseData);

                Map<String,Object> itemMap = new HashMap<>();
                itemMap.put("data",purchaseDataStr);
                itemMap.put("sign",encodePurchaseData);
                itemMap.put("developerPayload",leitingNo);
                itemMap.put("token",token);
            }else{
                payFailNotify(SeaResUtil.getString("lt_android_pay_fail_msg") + "(out purchase state "+purchase.getPurchaseState()+")", bundle, null);
            }
            // Uses the overload that takes only the purchase token, with no order information.
            mBillingManager.consumeAsync(purchase.getPurchaseToken());//消耗商品
            // Resets the cached entry, so a repeated event for the same product finds nothing and
            // fails with "(out purchase data null)".
            MKV.defaultMKV().putString("google_outapp_order_" + productId, "");//清除记录
        }catch (Exception e){
            MLog.e(e);
            payFailNotify(SeaResUtil.getString("lt_android_pay_fail_msg") + "(exception happened : out)",bundle,null);
        }
    }

    /**
     * 获取商品详情，成功才进行后续充值操作
     * @param productId 商品id
     * @param userId 用户id
     * @param gameParamsMap 游戏充值参数
     */
    private void queryProductAndOrder(String productId, String userId, Map<String,Object> gameParamsMap){
        // Shows the waiting tip on the UI thread and queries the single product. A non-empty OK
        // result goes to OrderManager.generateGoogleOrder. An empty list gives -106, a null or
        // non-OK result gives -105, and a throw while starting the query gives -107.
        MLog.d("GooglePlayPay | 查询商品信息并下单");
        try{
            // Posted to the UI thread because this method is also reached from the lock-task
            // callback, not only from pay().
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MLog.d("谷歌充值启动 显示loading");
                    // 展示进度提示
                    String tipMsg = SeaResUtil.getString("lt_android_wait_order_msg");
                    // Falls back to the bundled string resource when the remote text is blank.
                    if (PreCheck.isAnyBlank(tipMsg)) {
                        tipMsg = ResUtil.getString(mActivity, ResId.string.lt_wait_order_msg);
                    }
                    ProgressUtil.showPayTip(mActivity, tipMsg);
                }
            });

        }catch (Exception e){
            MLog.e(e);
        }
        try{
            List<QueryProductDetailsParams.Product> productIdList=new ArrayList<>();
            productIdList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(BillingClient.ProductType.INAPP).build());
            mBillingManager.queryProductDetailsAsync(productIdList, new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                    // Built before branching, so both failure results carry the game order number,
                    // currency and amount. Keys missing from the game parameters appear as "null".
                    Bundle bundle=new Bundle();//回调给游戏
                    bundle.putString("productId",productId);
                    bundle.putString("gameOrderNo",String.valueOf(gameParamsMap.get("gameOrderNo")));
                    bundle.putString("currency",String.valueOf(gameParamsMap.get("currency")));
                    bundle.putString("money",String.valueOf(gameParamsMap.get("amount")));
                    if(billingResult!=null&&billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK){
                        if(list==null||list.size()<1){
                            MLog.e("查询商品信息失败：谷歌返回列表为空");
                            Map<String,Object> logMap=new HashMap<String,Object>();
                            logMap.put("logMsg","查询商品信息失败：谷歌返回列表为空");
                            logMap.put("gameParams",GsonUtil.toJson(gameParamsMap));
                            payFailNotify(SeaResUtil.getString("lt_android_pay_fail_msg") + "(-106)",bundle,logMap);
                            return;
                        }
                        bundle.putString("userId",userId);
                        bundle.putString("isOutAppPay",String.valueOf(gameParamsMap.get("isOutAppPay")));
                        // The loading tip stays visible after this hand-off. It is dismissed when
                        // a result path calls closePayLoading, or by the lock-task callback.
                        OrderManager.getInstance().generateGoogleOrder(mActivity, gameParamsMap,bundle);
                    }else { // 查询商品信息失败
                        Map<String,Object> logMap=new HashMap<String,Object>();
                        logMap.put("logMsg","查询商品信息失败：billingResult="+billingResult);
                        logMap.put("gameParams",GsonUtil.toJson(gameParamsMap));
                        payFailNotify(SeaResUtil.getString("lt_android_pay_fail_msg") + "(-105)",bundle,logMap);
                    }
                }
            });
        }catch (Exception ex){
            MLog.e("GooglePlayPay_queryProductAndOrder_error:",ex);
            Map<String,Object> logMap=new HashMap<String,Object>();
            logMap.put("logMsg","查询商品信息失败：异常 "+ex.getMessage());
            logMap.put("gameParams",GsonUtil.toJson(gameParamsMap));
            payFailNotify(SeaResUtil.getString("lt_android_pay_fail_msg") + "(-107)",null,logMap);
        }
    }

    /**
     * 初始化充值服务的相关处理，例如初始化充值所需的billingClient
     */
    private void initBillingService(){
        // Creates one BillingManager per instance. The listener below turns purchase updates and
        // consume results into order-file updates, server reports and game callbacks.
        if (mBillingManager != null) {
            return;
        }
        mBillingManager = new BillingManager(mActivity, new BillingManager.BillingUpdatesListener() {
            @Override
            public void onBillingClientSetupFinished() {
                MLog.d("google service 连接完成");
            }

            // Receives the outcome of a purchase launch or update. On OK it stores the purchase
            // data in the order file and consumes PURCHASED items. On failure it deletes the order
            // file, shows a toast and returns a failure to the game, except for code 7 outside a
            // launch.
            @Override
            public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases, String leitingNo, OrderBean orderInfo, String launchType) {
                // Any response from billing means the flow answered, so the timers stop and the
                // no-response dialog closes.
                closeWaitingTimer(false);
                String productId="";
                String bundleLeitingNo=leitingNo;
                Bundle bundle=new Bundle();
                if(orderInfo!=null){
                    productId = orderInfo.getProductId();
                    // Uses the leitingNo passed in unless it is blank or null, in which case the
                    // saved order's number is used.
                    bundleLeitingNo=PreCheck.isAnyBlankOrNull(leitingNo)?orderInfo.getLeitingNo():leitingNo;
                }
                bundle.putString("productId", productId);
                bundle.putString("leitingNo", bundleLeitingNo);
                PayReportHelper.getInstance().chargeReport("PurchasesUpdated",leitingNo,productId,result,null,launchType);
                if(result == null ){
                    Map<String,Object> logMap=new HashMap<String,Object>();
                    logMap.put("orderInfo",orderInfo);
                    logMap.put("billingResult",result);
                    payFailNotify(SeaResUtil.getString("lt_android_pay_fail_msg") + "(-111)", bundle,logMap);
                    return;
                }
                if(result.getResponseCode() == BillingClient.BillingResponseCode.OK){
                    try{
                        // An OK result with no purchase list is handed to checkOutAppPurchase. No
                        // result goes to the game from here.
                        if(purchases == null){
                            mBillingManager.checkOutAppPurchase();
                        }else{
                            for (Purchase purchase: purchases) {
                                //先判断是否外购商品
                                boolean outAppReulst = onPurchasesOutApp(purchase);
                                // One out-of-app purchase ends the whole callback. Purchases later
                                // in the same list are not handled in this call.
                                if (outAppReulst) return;
                                if(purchase != null ){
                                    if(orderInfo == null){//为空则按商品id从本地订单文件读取
                                        try{
                                            // Takes productId from the purchase JSON.
                                            // {"productId":"gem_100",...} reads the file
                                            // mOrderDirPath/gem_100.json.
                                            productId=String.valueOf(MapUtil.getInstance().getMapParams(purchase.getOriginalJson()).get("productId"));
                                            String orderDataJson=FileUtil.loadDataWithPath(String.format("%s/%s",mOrderDirPath,productId+".json"));
                                            if(!PreCheck.isAnyBlankOrNull(orderDataJson)){
                                                orderInfo=GsonUtil.gson().fromJson(orderDataJson,new TypeToken<OrderBean>() {}.getType());
                                            }
                                        }catch (Exception ex){
                                            MLog.e(ex);
                                        }
                                    }
                                    if(orderInfo!=null){//再次缓存补充数据 服务器订单在游戏发起时就已存入
                                        // Adds the purchase JSON and signature to the order and
                                        // saves it again. The saved order file then carries them
                                        // next to the order fields.
                                        orderInfo.setGooglePurchaseData(purchase.getOriginalJson());
                                        orderInfo.setGoogleDataSignature(purchase.getSignature());
                                        LostOrderManager.getInstance().saveOrder(mOrderDirPath, orderInfo);
                                    }
                                    // Only PURCHASED goes on to consume, and its result arrives in
                                    // onConsumeFinished. Other states, such as pending, give -112.
                                    if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                                        // 权益发放 消耗道具
                                        mBillingManager.consumeAsync(purchase, orderInfo, null);
                                    }else{
                                        Map<String,Object> logMap=new HashMap<String,Object>();
                                        logMap.put("orderInfo",orderInfo);
                                        logMap.put("billingResult",result);
                                        logMap.put("logMsg","purchaseState="+purchase.getPurchaseState());
                                        if(orderInfo!=null){//二次确保productId是商品id
                                            bundle.putString("productId", orderInfo.getProductId());
                                            bundle.putString("leitingNo", orderInfo.getLeitingNo());
                                        }
                                        payFailNotify(SeaResUtil.getString("lt_android_pay_fail_msg") + "(-112)",bundle,logMap);
                                    }
                                }else {
                                    // A null entry in the list gives -113 but does not stop the
                                    // loop.
                                    Map<String,Object> logMap=new HashMap<String,Object>();
                                    logMap.put("orderInfo",orderInfo);
                                    logMap.put("billingResult",result);
                                    logMap.put("logMsg","purchase为空");
                                    payFailNotify(SeaResUtil.getString("lt_android_pay_fail_msg") + "(-113)",bundle,logMap);
                                }
                            }
                        }
                    }catch (Exception e){
                        // Any throw while handling an OK result gives -114 with no bundle.
                        MLog.e("GooglePlayPay_onPurchasesUpdated_OK_error:",e);
                        PayReportHelper.getInstance().chargeReport("PurchasesUpdatedException",leitingNo,productId,result,null,"OK CODE 回调处理发生异常："+e.getMessage());
                        Map<String,Object> logMap=new HashMap<String,Object>();
                        logMap.put("orderInfo",orderInfo);
                        logMap.put("billingResult",result);
                        logMap.put("logMsg","GooglePlayPay_onPurchasesUpdated_OK_Exception:"+e.getMessage());
                        payFailNotify(SeaResUtil.getString("lt_android_pay_fail_msg") + "(-114)",null,logMap);
                    }
                }else{
                    try{
                        String msg = "";
                        // Launch type "1" marks a failure at launch. The message gets "(launch pay
                        // fail)" appended, and the already-purchased branch is skipped.
                        if("1".equals(launchType)){
                            msg = "(launch pay fail)";
                        }else{
                            // Consumes all in-app purchases instead of failing, and returns
                            // without sending any result to the game from this callback.
                            if(result.getResponseCode() == 7){//商品已购买 消耗已购商品
                                mBillingManager.consumeAllPurchases(BillingClient.ProductType.INAPP, orderInfo);
                                return;
                            }
                        }
                        // Removes the saved order file for this failure before the game is told.
                        LostOrderManager.getInstance().deleteOrder(mOrderDirPath,orderInfo);
                        // With fail text "Pay failed", code 6, debug message "x" and launch type
                        // "1", the result is "Pay failed:6,x(launch pay fail)".
                        msg = SeaResUtil.getString("lt_android_pay_fail_msg") + ":" + result.getResponseCode() +","+result.getDebugMessage()+ msg;
                        final String message = msg;
                        if(mActivity!=null){
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mActivity,message,Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        Map<String,Object> logMap=new HashMap<String,Object>();
                        logMap.put("orderInfo",orderInfo);
                        logMap.put("billingResult",result);
                        // USER_CANCELED sets userCancel to "1". payFailNotify then logs this as a
                        // cancellation rather than a failure.
                        if(result.getResponseCode()== BillingClient.BillingResponseCode.USER_CANCELED){
                            logMap.put("userCancel","1");
                        }
                        payFailNotify(message,bundle,logMap);
                    }catch (Exception e){
                        // A throw in the failure branch gives -115, still carrying the product
                        // bundle.
                        MLog.e("GooglePlayPay_onPurchasesUpdated_error: " ,e);
                        PayReportHelper.getInstance().chargeReport("PurchasesUpdatedException",leitingNo,productId,result,null,"回调处理发生异常："+e.getMessage());
                        Map<String,Object> logMap=new HashMap<String,Object>();
                        logMap.put("orderInfo",orderInfo);
                        logMap.put("billingResult",result);
                        logMap.put("logMsg","GooglePlayPay_onPurchasesUpdated_error: " + e.getMessage());
                        payFailNotify(SeaResUtil.getString("lt_android_pay_fail_msg") + "(-115)",bundle,logMap);
                    }
                }
            }

            // Receives the consume result. OK or ITEM_NOT_OWNED leads to a signed report to the
            // server. A null result gives -108, and other codes give -110.
            @Override
            public void onConsumeFinished(BillingResult result, String token, Purchase purchase, OrderBean trancsationInfo, String launchType) {
                // Closes the timers and dialog for the same reason as in onPurchasesUpdated.
                closeWaitingTimer(false);
                String leitingNo="";
                String productId="";
                if(trancsationInfo!=null){
                    leitingNo=trancsationInfo.getLeitingNo();
                    productId=trancsationInfo.getProductId();
                }
                PayReportHelper.getInstance().chargeReport("GoogleConsumeResult",leitingNo,productId,result,null,launchType);
                if(result == null){
                    Map<String,Object> logMap=new HashMap<String,Object>();
                    logMap.put("orderInfo",trancsationInfo);
                    logMap.put("billingResult",result);
                    payFailNotify(SeaResUtil.getString("lt_android_pay_fail_msg") + "(-108)", null,logMap);
                }else if(result.getResponseCode() == BillingClient.BillingResponseCode.OK || result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED){
                    if(purchase != null){
                        try{
                            // Without order info, the order is loaded from productId + ".json" in
                            // mOrderDirPath, the same way as in onPurchasesUpdated.
                            if(trancsationInfo == null){
                                productId=String.valueOf(MapUtil.getInstance().getMapParams(purchase.getOriginalJson()).get("productId"));
                                String orderDataJson=FileUtil.loadDataWithPath(String.format("%s/%s",mOrderDirPath,productId+".json"));
                                if(!PreCheck.isAnyBlankOrNull(orderDataJson)){
                                    trancsationInfo=(OrderBean) GsonUtil.fromJson(orderDataJson,new TypeToken<OrderBean>() {}.getType());
                                }
                            }
                            if(trancsationInfo!=null){
                                trancsationInfo.setGooglePurchaseData(purchase.getOriginalJson());
                                trancsationInfo.setGoogleDataSignature(purchase.getSignature());
                                LostOrderManager.getInstance().saveOrder(mOrderDirPath, trancsationInfo);
                            }
                        }catch (Exception ex){
                            MLog.e("GooglePlayPay_onConsumeFinished_OKorITEM_NOT_OWNED 刷新订单状态:",ex);
                        }
                    }
                    // A null purchase makes the first call below throw, which ends in -109.
                    try{
                        String dataSignature = purchase.getSignature();
                        String purchaseDataStr = purchase.getOriginalJson();
                        // 三种参数 用于与服务器对接
                        String token2 = MD5Util.getMD5(leitingNo + dataSignature + PayConstant.G_1).toLowerCase();
                        String encodePurchaseData = URLEncoder.encode(dataSignature, "UTF-8");
                        String besPayload = String.format("{\"purchaseData\":%s,\"dataSignature\":\"%s\"}", purchaseDataStr, encodePurchaseData);
                        
                        Map<String,String> paysign = new HashMap<String,String>();
                        paysign.put("data",purchaseDataStr);
                        paysign.put("sign",encodePurchaseData);
                        paysign.put("developerPayload",leitingNo);
                        paysign.put("token",token2);
                        // Copied to a final local because the anonymous callback below cannot
                        // capture trancsationInfo, which is reassigned above.
                        final OrderBean finalOrderInfo = trancsationInfo;
                        // A "done" reply deletes the order file. Any other reply queues an
                        // OrderTask for the file productId + ".json" with the default fail count,
                        // so LostOrderManager can retry the report.
                        OrderManager.getInstance().seaGooglePayNotifyToServer(false,leitingNo, productId, paysign, besPayload, 3, new SingleCall<String>() {
                            @Override
                            public void call(String arg) {
                                try{
                                    if("done".equals(arg)) {
                                        //充值成功后，再删除本地订单
                                        if(finalOrderInfo!=null){
                                            // The directory is rebuilt from the order's own userId
                                            // rather than from mOrderDirPath, so it points to the
                                            // user who placed that order.
                                            String orderDirPath=getOrderDirPath(mActivity.getFilesDir().getAbsolutePath(),finalOrderInfo.getUserId());
                                            LostOrderManager.getInstance().deleteOrder(orderDirPath,finalOrderInfo);//上报完成后清除缓存
                                        }
                                    } else {
                                        if(finalOrderInfo!=null){//未完成则加入丢单队列 避免后续丢单
                                            String orderDirPath=getOrderDirPath(mActivity.getFilesDir().getAbsolutePath(),finalOrderInfo.getUserId());
                                            OrderTask task = new OrderTask();
                                            task.setOrderInfo(finalOrderInfo);
                                            task.setFailTimes(LostOrderManager.DEFAULT_FAIL_TIMES);
                                            task.setFileDirPath(orderDirPath);
                                            task.setFileName(finalOrderInfo.getProductId()+".json");
                                            task.setIsNewTask(true);
                                            LostOrderManager.getInstance().addTask(task);
                                        }
                                    }
                                }catch (Exception ex){
                                    MLog.e("GooglePlayPay_seaGooglePayNotifyToServer_call:",ex);
                                }
                            }
                        });
                    }catch (Exception e){
                        MLog.e("GooglePlayPay_onConsumeFinished_sign:" ,e);
                        Map<String,Object> logMap=new HashMap<String,Object>();
                        logMap.put("logMsg","GooglePlayPay_onConsumeFinished_sign : " + e.getMessage());
                        payFailNotify(SeaResUtil.getString("lt_android_pay_fail_msg") + "(-109)", null,logMap);
                    }
                }else{
                    // Any other consume code gives -110 with no bundle.
                    Map<String,Object> logMap=new HashMap<String,Object>();
                    logMap.put("logMsg","消耗失败");
                    payFailNotify(SeaResUtil.getString("lt_android_pay_fail_msg") + "(-110)", null,logMap);
                }
            }

            // Treats a purchase as out-of-app when the productId's last dot segment is exactly
            // ".rew". Such a purchase is cached in MKV, the game is notified, and true is
            // returned. "pack.gold.rew" matches. "gold" (no dot) and "gold.rewx" do not.
            @Override
            public boolean onPurchasesOutApp(Purchase purchase) {
                if(purchase != null){
                    try{
                        Gson gson = new Gson();
                        Map<String,Object> purchaseOriginalObj = gson.fromJson(purchase.getOriginalJson(),Map.class);
                        if(purchaseOriginalObj != null && purchaseOriginalObj.size() > 0){
                            // A purchase JSON without productId yields null. The contains call
                            // then throws, the catch logs it, and the method returns false.
                            String pProdcutId = (String)purchaseOriginalObj.get("productId");
                            if(!pProdcutId.contains(".")){//不含"."的商品不是积分商品
                                return false;
                            }
                            String sideStr = pProdcutId.substring(pProdcutId.lastIndexOf("."));
                            if(sideStr == null || sideStr.length() <= 1 || !sideStr.equals(".rew")){
                                return false;
                            }
                            MLog.d("=========================>>>检测到有积分商品： " + purchase.getOriginalJson());
                            //订单信息保存在本地MKV中，并通知游戏端
                            MKV.defaultMKV().putString("google_outapp_order_" + pProdcutId, GsonUtil.gson().toJson(purchase));
                            outAppPayNotifyGame(pProdcutId,purchase.getOrderId());
                            return true;
                        }
                    }catch (Exception ex){
                        MLog.e("GooglePlayPay_onPurchasesOutApp_error:",ex);
                    }
                }
                return false;
            }

            @Override
            public void onNotify(final Object msg) {
                // The fail text is joined into the format pattern itself, so a '%' inside it can
                // make format throw. In that case the plain fail text is sent. Fail text "Pay
                // failed" with msg 5 gives "Pay failed [5] ".
                String message = SeaResUtil.getString("lt_android_pay_fail_msg");
                try {
                    message = String.format(message + " [%s] ", msg);
                }catch (Exception e){
                    MLog.e("GooglePlayPay_onNotify_error:",e);
                }
                Map<String,Object> logMap=new HashMap<String,Object>();
                logMap.put("logMsg",message);
                payFailNotify(message, null, logMap);
            }
        });
    }

    /**
     * 商品详情格式化
     */
    private Map<String,Object> productDetailsFormat(ProductDetails productDetails){
        // Flattens one ProductDetails into the map keys the game expects.
        // getOneTimePurchaseOfferDetails is null for products without a one-time offer, such as
        // subscriptions. The call after it then throws, and an empty map is returned, which the
        // caller drops.
        try{
            String productId=productDetails.getProductId();
            String productType=productDetails.getProductType();
            String title=productDetails.getTitle();
            String name=productDetails.getName();
            String description=productDetails.getDescription();
            ProductDetails.OneTimePurchaseOfferDetails details=productDetails.getOneTimePurchaseOfferDetails();
            String price=details.getFormattedPrice();
            // Price in micro-units of the currency. For example, 1990000 means 1.99.
            long price_amount_micros=details.getPriceAmountMicros();
            String price_currency_code=details.getPriceCurrencyCode();
            Map<String,Object> obj=new HashMap<>();
            obj.put("productId",productId);
            obj.put("type",productType);
            obj.put("title",title);
            obj.put("name",name);
            obj.put("description",description);
            obj.put("price",price);
            obj.put("price_amount_micros",price_amount_micros);
            obj.put("price_currency_code",price_currency_code);
            // Kept as an empty key so the result shape stays stable.
            obj.put("skuDetailsToken","");
            return obj;
        }catch (Exception e){
            MLog.e("GooglePlayPay_productDetailsFormat_error:",e);
            return new HashMap<>();
        }
    }

    /**
     * 开启购买轮询定时器
     * @param timerTag 1-拉起支付定时器，2-充值无响应点击重试使用
     */
    private void startWaitingTimer(String timerTag) {
        // Sets the flag before starting, so a callback that arrives right away can still cancel
        // the timer.
        mIsShowedLoading = true;
        if (timerTag.equals(TAG_WAIT)) {
            if (mWaitCountDownTimer != null) {
                mWaitCountDownTimer.start();
            }
        } else {
            if (mRetryCountDownTimer != null) {
                mRetryCountDownTimer.start();
            }
        }
    }

    /**
     * 关闭轮询任务
     * @param isOverTime 是否超时
     */
    private void closeWaitingTimer(boolean isOverTime) {
        // Cancels both timers only while the flag is set. The dialog is shown or closed whatever
        // the flag's value.
        if (mIsShowedLoading) {
            if (mWaitCountDownTimer != null) {
                mWaitCountDownTimer.cancel();
            }
            if (mRetryCountDownTimer != null) {
                mRetryCountDownTimer.cancel();
            }
            mIsShowedLoading = false;
        }
        if (isOverTime) {
            // Timeout path. Expiry of either timer opens the no-response dialog.
            showTipsDialog();
        } else {
            closeTipsDialog();
        }
    }

    private void showTipsDialog() {
        // The bundle captures mProductId and mLeitingNo at the moment the dialog opens, and every
        // button's result uses it.
        final Bundle bundle = new Bundle();
        bundle.putString("productId", mProductId);
        bundle.putString("leitingNo", mLeitingNo);

        mPayNoResponseTipDialog = OverseaShowTipDialogManager.getInstance().showGpPayNoResponseTipDialog(mActivity, new OverseaShowTipDialogManager.DAddTextClickListener() {

            @Override
            public boolean onClickContent() {
                // The content link reports the click and opens the customer-service center through
                // the plugin router.
                PayReportHelper.getInstance().noResReport(mActivity,"NoRes_Helper",mLeitingNo,mProductId);
                PlugRouter.getRouter().executeSDKFuncSync("CSPlugin", "showServiceCenter");
                return false;
            }

            @Override
            public boolean left() {
                // "Finished" ends the payment for the game with the common finished text, sent as
                // a status "2" result.
                PayReportHelper.getInstance().noResReport(mActivity,"NoRes_Finished",mLeitingNo,mProductId);
                Map<String,Object> logMap=new HashMap<String,Object>();
                logMap.put("logMsg","充值无响应弹窗:点击已完成");
                payFailNotify(SeaResUtil.getString("lt_pay_common_finished"), bundle,logMap);
                return false;
            }

            @Override
            public boolean right() {
                PayReportHelper.getInstance().noResReport(mActivity,"NoRes_Retry",mLeitingNo,mProductId);
                // Retry does not launch the purchase again. It only opens a new 15-second wait for
                // a billing callback.
                startWaitingTimer(TAG_RETRY);
                return false;
            }
        });
        if (mPayNoResponseTipDialog != null) {
            // Closing the dialog dismisses the loading tip, pops the dialog stack and sends the
            // finished result, like the "finished" button.
            mPayNoResponseTipDialog.setCloseListener(new SingleCall() {
                @Override
                public void call(Object obj) {
                    closePayLoading();
                    DialogStack.getInstance().pop(mActivity);
                    Map<String,Object> logMap=new HashMap<String,Object>();
                    logMap.put("logMsg","充值无响应弹窗:点击关闭");
                    payFailNotify(SeaResUtil.getString("lt_pay_common_finished"), bundle,logMap);
                }
            });
        }
    }

    private void showBanTipsDialog() {
        try {
            // The left button opens the customer-service center. The right button does nothing in
            // this class.
            OverseaShowTipDialogManager.getInstance().showBanRecharge(mActivity, new OverseaShowTipDialogManager.DClickListener() {
                @Override
                public boolean left() {
                    PlugRouter.getRouter().executeSDKFuncSync("CSPlugin", "showServiceCenter");
                    return false;
                }

                @Override
                public boolean right() {
                    return false;
                }
            });
        } catch (Exception e) {
            MLog.e("GooglePlayPay_showBanTipsDialog_error",e);
        }
    }

    private void closeTipsDialog() {
        // back() is called only when a dialog was shown, so closeWaitingTimer(false) with no
        // dialog changes nothing here.
        if (mPayNoResponseTipDialog != null) {
            mPayNoResponseTipDialog.back();
        }
    }

    /**
     * 判断当前商品是否存在锁单
     *
     * @param productId  商品id
     * @param orderDirPath 用户订单目录
     * @param orderFiles   丢单文件列表
     * @return 锁单任务，没有锁单返回null
     */
    private OrderTask getNeedLockOrder(String productId, String orderDirPath,List<File> orderFiles) {
        // A file name that contains productId is only a first filter. The order inside must also
        // have exactly that productId. For product "gem", the file "gem_100.json" matches by name
        // but is rejected if its order holds "gem_100". The first full match wins, and its task is
        // marked as locking.
        try {
            if (orderFiles!=null&&orderFiles.size() > 0) {//有缓存 说明上个订单没有结束
                for (File file : orderFiles) {
                    if (file.getName().contains(productId)) {
                        String orderString=FileUtil.loadDataWithPath(file.getAbsolutePath());
                        OrderBean orderInfo=GsonUtil.gson().fromJson(orderString,new TypeToken<OrderBean>() {}.getType());
                        if(orderInfo!=null&&productId.equals(orderInfo.getProductId())){
                            try{
                                String tipMsg = SeaResUtil.getString("lt_android_wait_no_finish_order_msg");
                                if (PreCheck.isAnyBlank(tipMsg)) {
                                    tipMsg = ResUtil.getString(mActivity, ResId.string.lt_wait_no_finish_order_msg);
                                }
                                // A failure to show the tip is logged and does not stop the lock
                                // task from being built.
                                ProgressUtil.showPayTip(mActivity, tipMsg);
                            }catch (Exception e){
                                MLog.e("GooglePlay_isNeedLockOrder_tips:",e);
                            }
                            OrderTask lockTask = new OrderTask();
                            lockTask.setOrderInfo(orderInfo);//找到对应商品的未处理完的订单
                            lockTask.setFailTimes(LostOrderManager.DEFAULT_FAIL_TIMES);
                            lockTask.setFileName(file.getName());
                            lockTask.setFileDirPath(orderDirPath);
                            lockTask.setLocking(true);
                            lockTask.setIsNewTask(true);
                            return lockTask;
                        }
                    }
                }
            }
        } catch (Exception e) {
            MLog.e("GooglePlayPay_isNeedLockOrder:", e);
        }
        return null;
    }

    /**
     * 启动丢单队列
     */
    private void startDealLostOrders(String orderDirPath) {
        // Checks LostOrderManager's static running flag, so only one lost-order task is started.
        // It uses the directory of the user who started it.
        boolean isOrderTaskRunning=LostOrderManager.isOrderTaskRunning;
        if(!isOrderTaskRunning){
            LostOrderManager.getInstance().setContext(mActivity);
            LostOrderManager.getInstance().setSwitch(true);
            LostOrderManager.getInstance().startDealOrdersTask(mBillingManager,orderDirPath);//处理丢单
        }
    }

    /**
     * 获取订单目录
     * @param filePath 默认缓存目录
     * @param userId 用户id
     * @return 订单目录路径
     */
    private String getOrderDirPath(String filePath,String userId){
        try{
            // Builds filesDir/ltSeaOrder/game/channel/userId. The fallback concatenation gives the
            // same path.
            return String.format("%s/%s/%s/%s/%s",filePath,"ltSeaOrder",mGame,mChannelNo, userId);
        }
        catch (Exception e){
            MLog.e("GooglePlayPay_getOrderDirPath:",e);
            return filePath+"/ltSeaOrder/"+mGame+"/"+mChannelNo+"/"+ userId;
        }
    }

    /**
     * 获取谷歌充值等待时间
     */
    private int getGooglePayWaitTime(){
        // The configured value is read as milliseconds: "60000" means 60 seconds. A blank value
        // keeps 90000, and a non-numeric value throws, which also returns 90000.
        try{
            int time=90*1000;
            if(mGooglePlayPayConfig!=null){
                String timeStr=mGooglePlayPayConfig.getPayWaitTime();
                if(!PreCheck.isAnyBlankOrNull(timeStr)){
                    time=Integer.parseInt(timeStr);
                }
            }
            return time;
        }catch (Exception e){
            MLog.e("GooglePlayPay_getGooglePayWaitTime():",e);
        }
        return 90*1000;
    }

    private void payFailNotify(String msg,Bundle bundle, Map<String, Object> tempLogMap) {
        // Clears the debounce and dismisses loading before the game is told, so the next pay()
        // call is accepted at once.
        isPaying = false;
        closePayLoading();
        PayBackBean payBackLicense = new PayBackBean();
        payBackLicense.setStatus("2");
        payBackLicense.setResultMsg(msg);
        String currency = "";
        String gameOrder = "";
        String money = "";
        String leitingNo = "";
        // Without a bundle, the result's order number, amount, currency and game order stay empty
        // strings.
        if (bundle != null) {
            currency = bundle.getString("currency");
            gameOrder = bundle.getString("gameOrderNo");
            money = bundle.getString("money");
            leitingNo = bundle.getString("leitingNo");
        }
        payBackLicense.setLeitingNo(leitingNo);
        payBackLicense.setMoney(money);
        payBackLicense.setCurrency(currency);
        payBackLicense.setGameOrder(gameOrder);
        Map<String,Object> mapData=new HashMap<String,Object>();
        mapData.put("status","2");
        mapData.put("message",msg);
        mapData.put("data",payBackLicense);
        String dataStr = GsonUtil.toJson(mapData);

        // A non-empty caller map is reused, so callBackInfo is added to the caller's own map. An
        // empty or null map is replaced.
        Map<String,Object> logMap = (tempLogMap != null && tempLogMap.size() >= 1) ? tempLogMap :new HashMap<String, Object>();
        // "1" under userCancel picks the cancel log text. Every other case is logged as a failure.
        String logMsg = "1".equals(logMap.get("userCancel"))?"取消充值":"Google充值失败";
        logMap.put("callBackInfo",dataStr);
        // Reported under mProductId, not the bundle's productId, so the report names the latest
        // product this instance handled.
        PayReportHelper.getInstance().chargeReport("PayFail",leitingNo,mProductId,null,logMap,logMsg);

        if (mPayCallBack != null) {
            mPayCallBack.onComplete(dataStr);
        }
    }

    /**
     * Turns a final-result event into the game callback. Status "1" becomes a success carrying the
     * order fields and productId. Any other non-blank status is passed through as given, a blank
     * status becomes "2", and these failures are reported with the event's message.
     */
    private void payNotifyGame(PayCommunicateDataBean eventBus, Map<String, Object> tempLogMap) {
        isPaying = false ;

        closePayLoading();
        String message = "";
        PayBackBean payBackLicense = new PayBackBean();

        String status = eventBus.getStatus();
        String currency = "";
        String gameOrder = "";
        String money = "";
        String leitingNo = "";
        Bundle bundle = eventBus.getDataBundle();
        if (bundle != null) {
            currency = bundle.getString("currency");
            gameOrder = bundle.getString("gameOrderNo");
            money = bundle.getString("money");
            leitingNo = bundle.getString("leitingNo");
        }

        if("1".equals(status)){//充值成功
            message = SeaResUtil.getString("lt_android_pay_success_msg");
            payBackLicense.setStatus("1");
            payBackLicense.setLeitingNo(leitingNo);
            payBackLicense.setMoney(money);
            payBackLicense.setCurrency(currency);
            payBackLicense.setGameOrder(gameOrder);
            // With status "1", the bundle is read again here. A null bundle throws at this point,
            // and onEvent's catch logs it before any callback is made.
            String productId = bundle.getString("productId");
            if (productId != null && productId.length() > 0) {
                payBackLicense.setProductId(productId);
            }
            payBackLicense.setResultMsg(message);
        }else {
            if (!PreCheck.isAnyBlankOrNull(status)) {
                payBackLicense.setStatus(status);
            } else {
                status="2";
                payBackLicense.setStatus(status);
            }
            message = eventBus.getMessage();
            payBackLicense.setResultMsg(message);
            Map<String,Object> paramsLogMap = (tempLogMap != null && tempLogMap.size() >= 1) ? tempLogMap : new HashMap<String, Object>();
            paramsLogMap.put("callBackInfo",GsonUtil.gson().toJson(payBackLicense));
            PayReportHelper.getInstance().chargeReport("PayFail",leitingNo,mProductId,null,paramsLogMap,"Google充值失败(2)");
        }
        Map<String,Object> mapData=new HashMap<String,Object>();
        mapData.put("status",status);
        mapData.put("message",message);
        mapData.put("data",payBackLicense);
        String dataStr = GsonUtil.toJson(mapData);

        if (mPayCallBack != null) {
            mPayCallBack.onComplete(dataStr);
        }
    }

    /**
     * 关闭loading
     */
    private void closePayLoading() {
        // Exceptions are swallowed so that the failure and result paths still reach the game
        // callback.
        try{
            ProgressUtil.dismissPayTip();
        }catch (Exception e){
            MLog.e(e);
        }
    }
}
