/*
 * Hosts a Unity player as the activity's whole content and passes it lifecycle, memory,
 * configuration, key and touch events, while bridging game requests to the MelleRiaSdk service.
 * Results go back to Unity as UnitySendMessage calls on the "SdkCenter" object, with a method name
 * per kind of result such as onInitResult, onLoginResult or onPayResult. onCreate reads manifest
 * meta-data into static fields, builds the player and then calls sdkInit, which sends the init
 * payload and registers the unread-message and bind-account listeners. Login state in LoginSuccess
 * and userId is shared by login, onLoginCallBack and the logout path, and GetDevicesInfo keeps one
 * cached device-info object.
 */
package com.fenrilio;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.melleria.MelleRiaSdk;
import com.pellarix.framework.callback.OptCallBack;
import com.qiyukf.unicorn.api.msg.MessageService;
import com.qiyukf.unicorn.api.msg.UnicornMessageBuilder;
import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.UnityPlayer;
import com.fenrilio.a4u.CallBackUnity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements IUnityPlayerLifecycleEvents {
    protected UnityPlayer mUnityPlayer;
    /**
     * SDKType, channelId, mBackServerConfigUrl and HasSdk are static and filled in onCreate from
     * the activity's manifest meta-data. A missing string key leaves its field null rather than
     * "".
     */
    public static String SDKType = "";
    public static String channelId = "";
    public static String mBackServerConfigUrl = "";
    private static String TAG = "yuandian";
    /**
     * Holds the text "true" or "false" from the boolean "release" meta-data; a missing key reads
     * as false.
     */
    public static String HasSdk = "";
    private long preTime = 0;
    /**
     * devicesInfo and devicesInfoType form a one-entry cache used only by GetDevicesInfo.
     */
    private JSONObject devicesInfo = null;
    private String devicesInfoType = null;
    private Boolean isCreateRole = false;
    private JSONObject lastLoginParam = null;
    /**
     * Set true by onLoginCallBack on status "1" or "9" and cleared on a failed login or on logout.
     * While it is true, login() does nothing.
     */
    private boolean LoginSuccess = false;
    /**
     * Last user id from a successful login. onLoginCallBack compares against it to decide
     * "relogin", and logout resets it to "".
     */
    private String userId = "";
    protected void onCreate(Bundle paramBundle) {
        // Window features must be requested before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(paramBundle);
        try {
            ActivityInfo activityInfo = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            SDKType = activityInfo.metaData
                    .getString("sdk_type");
            channelId = activityInfo.metaData.getString("channel_id");
            mBackServerConfigUrl = activityInfo.metaData
                    .getString("web_url");
            HasSdk = String.valueOf(activityInfo.metaData.getBoolean("release"));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // updateUnityCommandLineArguments returns its input unchanged here, so the "unity" extra
        // is written back as it came unless a subclass overrides the hook.
        String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
        getIntent().putExtra("unity", cmdLine);
        mUnityPlayer = new UnityPlayer(this, this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
        // sdkInit runs last, after the player exists and is the content view.
        sdkInit();
    }

    public void onUnityPlayerUnloaded() {
        // Unloading the player moves the task to the background instead of finishing the activity.
        moveTaskToBack(true);
    }

    public void onUnityPlayerQuitted() {
        // Quitting the player kills the whole process, not just this activity.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls return the new intent before the player is given
        // it.
        setIntent(intent);
        mUnityPlayer.newIntent(intent);
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only the critical running level is treated as low memory; other trim levels are not
        // passed on.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
            mUnityPlayer.lowMemory();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
        MelleRiaSdk.onConfigurationChanged(this, newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // On Back key down, Unity is told through onDeviceBackClick, and the event still goes
        // through normal dispatch, which reaches onKeyDown and so the player.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            UnityPlayer.UnitySendMessage("SdkCenter", "onDeviceBackClick", "");
            return super.dispatchKeyEvent(event);
        } else if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
            return mUnityPlayer.injectEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }


    /**
     * Key and touch handlers hand every event to the player and return its answer, so the
     * activity's default key handling does not run.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The SDK receives the permission result after the framework has handled it.
        MelleRiaSdk.onRequestPermissionsResult(this,requestCode,permissions,grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MelleRiaSdk.onActivityResult(this,requestCode,resultCode,data);
    }

    @Override
    protected void onDestroy() {
        // The player is destroyed before the activity's own teardown.
        mUnityPlayer.destroy();
        super.onDestroy();
    }

    // Pause Unity
    @Override
    protected void onPause() {
        super.onPause();
        mUnityPlayer.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUnityPlayer.resume();
    }
    public void sdkInit() {
        // Builds the payload for onInitResult from three synchronous SDK queries plus two
        // device-info lookups. Any JSONException skips the init message entirely, but the two
        // listeners below are still registered.
        JSONObject parmas = new JSONObject();
        try {
            String gameCode = (String) MelleRiaSdk.getService().executeSDKFuncSync("getGame");
            String channel = (String) MelleRiaSdk.getService().executeSDKFuncSync("getChannel");
            String media = (String) MelleRiaSdk.getService().executeSDKFuncSync("getMedia");
            parmas.put("status", "success");
            parmas.put("media", media);
            parmas.put("channel", channel);
            parmas.put("gameCode", gameCode);
            // "extend" carries the type 1 device info and "monitor_extend" the type 5 one. An
            // unparsable answer gives the text "null".
            parmas.put("extend", String.valueOf(GetDevicesInfo("1")));
            parmas.put("monitor_extend", String.valueOf(GetDevicesInfo("5")));
            UnityPlayer.UnitySendMessage("SdkCenter", "onInitResult", parmas.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // 绑定客服消息回调
        MelleRiaSdk.getService().executeSDKFuncAsync(new OptCallBack<Object>() {

            @Override
            public void onComplete(Object sdkResult, Object... objects) {
                try {
                    // The SDK result must be JSON text with an integer "msgCount"; for
                    // {"msgCount":3} Unity receives "3". A parse failure sends nothing.
                    JSONObject data = new JSONObject((String) sdkResult);
                    int msgCount = data.getInt("msgCount");
                    UnityPlayer.UnitySendMessage("SdkCenter", "onSdkKFReply", Integer.toString(msgCount));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable throwable) {

            }
        }, "CSPlugin", "setNoReadListener");
        // 绑定账号回调
        MelleRiaSdk.getService().executeSDKFuncAsync(new OptCallBack() {
            @Override
            public void onComplete(Object data, Object... objects) {
                Log.d(TAG, "MainActivity " + "绑定成功：" + data);
                // The bind result is cast to String and forwarded unchanged.
                UnityPlayer.UnitySendMessage("SdkCenter", "onBindAccountSuccess", (String) data);
            }

            @Override
            public void onError(Throwable throwable) {
                Log.d(TAG, "MainActivity " + "绑定失败");
            }
        }, "setBindAccountListener");


    }

    public void quit(){

    }
    public void login() {
        // While a login is already recorded, the call neither contacts the SDK nor sends any
        // message to Unity.
        if(!LoginSuccess) {
            MelleRiaSdk.getService().executeSDKFuncAsync(new OptCallBack() {
                @Override
                public void onComplete(Object loginResult, Object... args) {
                    onLoginCallBack((String) loginResult);
                }

                @Override
                public void onError(Throwable throwable) {
                    // Any SDK error yields the fixed payload {"status":"fail"}.
                    UnityPlayer.UnitySendMessage("SdkCenter", "onLoginResult", "{\"status\":\"fail\"}");
                }
            }, "login");
        }
    }

    public void logout() {
        MelleRiaSdk.getService().executeSDKFuncAsync(new OptCallBack() {
            @Override
            public void onComplete(Object o, Object... objects) {
                // A completed logout goes through loginOutCallBack, which clears the login state
                // before notifying Unity.
                loginOutCallBack((String) o);
            }

            @Override
            public void onError(Throwable throwable) {
                UnityPlayer.UnitySendMessage("SdkCenter", "onLogoutResult", "{\"status\":\"fail\"}");
            }
        }, "logout");
    }

    /**
     * The last successful parse is cached with its type; a call with another type asks the SDK
     * again. An unparsable result leaves the cache null, so the next call asks the SDK again.
     */
    public JSONObject GetDevicesInfo(String type) {
        if (devicesInfo == null || !type.equals(devicesInfoType)) {
            // String.valueOf turns a null SDK answer into "null", which fails to parse and leaves
            // the cache null. sdkInit asks for type "1" and then "5", so each of those calls
            // queries the SDK.
            String strDevInfo = String.valueOf(MelleRiaSdk.getService().executeSDKFuncSync("DeviceAccessPlugin", "getDeviceInfo", type));
            try {
                devicesInfo = new JSONObject(strDevInfo);
                devicesInfoType = type;
            } catch (JSONException e) {
                devicesInfo = null;
                e.printStackTrace();
            }
        }
        return devicesInfo;
    }

    public void submitdata(String type, String param) {
        // Only the "commonevent" type is handled; any other type is ignored without a message.
        switch (type){
            case "commonevent":
                CommonReportEvent(param);
                break;
        }
    }

    public void CommonReportEvent(final String param){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // param must be JSON with string "eventKey" and "eventValue", for example
                    // {"eventKey":"k","eventValue":"v"}. A missing key throws, and nothing is
                    // reported.
                    JSONObject jsonObject = new JSONObject(param);
                    String keyStr= jsonObject.getString("eventKey");
                    String eventValue= jsonObject.getString("eventValue");
                    Log.i(TAG, "keyStr = " + keyStr
                            + " eventValue = " + eventValue);
                    // The event is reported with scope "all", and the callback ignores both
                    // outcomes.
                    MelleRiaSdk.getService().executeSDKFuncAsync(new OptCallBack() {

                        @Override
                        public void onComplete(Object o, Object... objects) {
                            
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            
                        }
                    }, "reportEvent", "all", keyStr, eventValue);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }



    public void switchAccount() {
        MelleRiaSdk.getService().executeSDKFuncSync("showSwitchAccountView");
    }

    // 支付
    public void pay(final String payData) {
        // The pay call is posted to the UI thread. Success and error both end in onPayCallBack, so
        // Unity gets one onPayResult either way.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MelleRiaSdk.getService().executeSDKFuncAsync(new OptCallBack<Object>() {

                    @Override
                    public void onComplete(Object o, Object... objects) {
                        Log.d(TAG, "支付结果:" + o);
                        onPayCallBack((String) o);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // On a call error, Unity receives {"status":"2","message":"call func
                        // error","data":"{\"status\":\"2\"}"}, with "data" as nested JSON text
                        // rather than an object.
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("status", "2");
                            jsonObject.put("message", "call func error");
                            JSONObject jsonData = new JSONObject();
                            jsonData.put("status", "2");
                            jsonObject.put("data", jsonData.toString());
                            onPayCallBack(jsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, "pay", payData);
            }
        });
    }

    /**
     * 分享
     * @param title ：分享的标题
     * @param link ：要分享的地址
     */
    public void share(String title, String link){
        // JSONObject.quote escapes the title and link, so a title like He said "hi" becomes "He
        // said \"hi\"" and the payload stays valid JSON.
        MelleRiaSdk.getService().executeSDKFuncAsync(new OptCallBack<Object>() {
            @Override
            public void onComplete(Object result, Object... objects) {
                Log.d(TAG, "分享结果:" + result);
            }

            @Override
            public void onError(Throwable throwable) {

            }
        }, "share", "system", "{\"type\":\"1\",\"title\":" + JSONObject.quote(title) + ",\"shareUrl\":" + JSONObject.quote(link) + "}");
    }

    /**
     * 获取商品信息
     * @param gameCode ： 游戏code
     * @param paramJson ：商品json
     */
    public void requestProductInfo(String gameCode,String paramJson){
        Log.d(TAG,"获取商品详情的参数："+paramJson);
        try {
            // paramJson must contain a string "productInfo", which is passed as the product list.
            // Any exception, including a missing key, is logged and no request is made.
            JSONObject jsonObject = new JSONObject(paramJson);
            String products = jsonObject.getString("productInfo");
            MelleRiaSdk.getService().executeSDKFuncAsync(new OptCallBack() {
                @Override
                public void onComplete(Object result, Object... objects) {
                    Log.d(TAG,"获取到商品详情结果："+result);
                    // The result is parsed and sent to Unity on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onProductInfoResult(String.valueOf(result));
                        }
                    });
                }

                @Override
                public void onError(Throwable throwable) {
                    // On error only a log line is written; Unity gets no onProductInfoResult.
                    Log.d(TAG,"获取到商品详情异常："+throwable.getMessage());
                }
            },"getProductByIds",products);
        } catch (Exception ex){
            Log.d(TAG,"获取到商品详情异常："+ ex.getMessage());
        }
    }

    /**
     * 商品详情返回
     * @param result 商品详情json
     */
    public void onProductInfoResult(String result){
        try {
            JSONObject json = new JSONObject(result);
            // "status" must be the string "1". A numeric 1 or any other value makes the method
            // send nothing.
            if("1".equals(json.get("status"))){
                // "data" must be an array of product objects, each with productId, price,
                // price_amount_micros and price_currency_code. A missing field aborts the whole
                // result.
                JSONArray productArr = (JSONArray)json.get("data");
                JSONObject data = new JSONObject();
                for(int i=0;i<productArr.length();i++){
                    JSONObject priceJson = productArr.getJSONObject(i);
                    JSONObject priceInfo = new JSONObject();
                    priceInfo.put("productId",priceJson.getString("productId"));
                    priceInfo.put("price_string",priceJson.get("price"));

                    // price_amount_micros 为实际金额x1000000，此处除以10000
                    long price = priceJson.getLong("price_amount_micros");
                    // For example, 4990000 micros becomes 499. Integer division truncates, so
                    // 4995000 also gives 499.
                    priceInfo.put("price", price/10000);

                    priceInfo.put("price_currency",priceJson.get("price_currency_code"));
                    // Entries are keyed by productId, so a repeated id overwrites the earlier
                    // entry, e.g.
                    // {"p1":{"productId":"p1","price_string":"$4.99","price":499,"price_currency":"USD"}}.
                    data.put(priceJson.getString("productId"),priceInfo);
                }
                UnityPlayer.UnitySendMessage("SdkCenter", "onProductInfoResult", data.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 打开账号中心
    public void accountCenter() {
        MelleRiaSdk.getService().executeSDKFuncSync("showAccountCenter");
    }

    public void FilterWords(String filterType, String content, CallBackUnity call)
    {
        
    }

    public void onPayCallBack(String data) {
        UnityPlayer.UnitySendMessage("SdkCenter", "onPayResult", data);
    }
    public void onLoginOutCallBack(String data){
        // Clearing LoginSuccess lets the next login() call reach the SDK again.
        LoginSuccess = false;
        userId = "";
        Log.i(TAG, "onLoginOutCallBack:"+data);
        UnityPlayer.UnitySendMessage("SdkCenter", "onLogoutResult", data);
    }
    public void onQuitCallBack(String data){
        UnityPlayer.UnitySendMessage("SdkCenter", "onQuitResult", data);
    }

    // 绑定账号面板
    public void bindAccount(){
        MelleRiaSdk.getService().executeSDKFuncSync("showBindAccountView");
    }
    // 切换语言
    public void switchLanguage(String languageCode){

        MelleRiaSdk.getService().executeSDKFuncAsync(new OptCallBack() {
            @Override
            public void onComplete(Object result, Object... objects) {
                Log.d(TAG,"MainActivity "+"切换语言结果："+result);
            }

            @Override
            public void onError(Throwable throwable) {

            }
        },"LocalizationPlugin","switchLanguage",languageCode);
    }

    // 开启大陆屏蔽机制
    public void openMainlandIntercept(boolean isOpen){
        // The flag is passed to the SDK as the text "1" or "0".
        String param = isOpen ? "1" : "0";
        MelleRiaSdk.getService().executeSDKFuncSync("switchMainlandIntercept",param);
    }

    // 开启无感知登录
    public void openNoFeelLogin(boolean isOpen){
        String param = isOpen ? "1" : "0";
        MelleRiaSdk.getService().executeSDKFuncSync("switchSilentLogin",param);
    }

    // 打开客服面板
    public void showHelper() {
        MelleRiaSdk.getService().executeSDKFuncSync("CSPlugin", "showServiceCenter");
    }

    public void SendKFMessage(String filePath)
    {
        // The argument is sent as the body of a text message to the current session id.
        MessageService.sendMessage(UnicornMessageBuilder.buildTextMessage(UnicornMessageBuilder.getSessionId(), filePath));
    }

    // 隐私政策
    public void showPrivacy(){
        // The policy views are opened from the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MelleRiaSdk.getService().executeSDKFuncSync("PolicyPlugin","showPrivacy");
            }
        });
    }

    // 用户协议
    public void showLicense(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MelleRiaSdk.getService().executeSDKFuncSync("PolicyPlugin", "showLicense");
            }
        });
    }
    
    public void onLoginCallBack(String data) {
        try {
            JSONObject loginResultJson = new JSONObject(data);
            // Statuses "1" and "9" both count as success. They are compared with equals on the raw
            // value, so they must arrive as strings.
            if (loginResultJson.get("status").equals("1") || loginResultJson.get("status").equals("9")) {
                JSONObject Result = new JSONObject();

                String oldUserId = userId;
                userId = loginResultJson.get("userId").toString();
                // "relogin" is "true" only when a non-empty earlier id differs from the new one:
                // "" then "A" gives false, "A" then "B" gives true, and "A" then "A" gives false.
                if(oldUserId != null && !oldUserId.equals("") && !oldUserId.equals(userId)){
                    Result.put("relogin", "true");
                }
                else{
                    Result.put("relogin", "false");
                }

                LoginSuccess = true;
                Result.put("status", "success");
                // "param" carries the SDK's raw login JSON text, and "sdkUserId" the extracted id.
                Result.put("param", data);
                Result.put("sdkUserId", userId);
                UnityPlayer.UnitySendMessage("SdkCenter", "onLoginResult", Result.toString());
            } else {
                LoginSuccess = false;
                JSONObject Result = new JSONObject();
                Result.put("status", "fail");
                UnityPlayer.UnitySendMessage("SdkCenter", "onLoginResult", Result.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void loginOutCallBack(String data){
        onLoginOutCallBack(data);
        // Unity is notified first. Then, only when a login parameter object is held, it is
        // reported again with loginMode 2 and no callback.
        if(lastLoginParam != null){
            try {
                lastLoginParam.put("loginMode", 2);
                MelleRiaSdk.getService().executeSDKFuncAsync(null, "reportEvent", "all", "af_login,af_login", lastLoginParam.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /***
     * 异步执行SDK方法
     * @param sdkFuncName 执行SDK方法名
     * @param params 参数
     */
    public void executeSDKFuncAsync(String uCallbackFName, String sdkFuncName, String[] params){
        // Copies the String[] into an Object[] so it can be passed as the SDK's varargs.
        Object[] objects = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            objects[i] = params[i];
        }
        MelleRiaSdk.getService().executeSDKFuncAsync(new OptCallBack() {
            @Override
            public void onComplete(Object result, Object... objects) {
                Log.d(TAG,"executeSDKFuncAsync "+"Complete："+result);
                // An empty callback name means the result is only logged and nothing is sent to
                // Unity. Otherwise the result is cast to String and sent under that name.
                if(!"".equals(uCallbackFName)){
                    UnityPlayer.UnitySendMessage("SdkCenter", uCallbackFName, (String)result);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                Log.d(TAG,"executeSDKFuncAsync "+"Fail:"+throwable.getMessage());
            }
        },sdkFuncName,objects);
    }

    /**
     * 同步执行SDK方法
     * @param sdkFuncName 执行SDK方法名
     * @param params 参数
     * @return 返回结果
     */
    public String executeSDKFuncSync(String sdkFuncName, String[] params) {
        // With null or empty params, the SDK function is called without arguments.
        if (params != null && params.length > 0) {
            Object[] objects = new Object[params.length];
            for (int i = 0; i < params.length; i++) {
                objects[i] = params[i];
            }
            return (String) MelleRiaSdk.getService().executeSDKFuncSync(sdkFuncName, objects);
        }
        return (String) MelleRiaSdk.getService().executeSDKFuncSync(sdkFuncName);
    }

    /**
     * One shared callback for all SdkEventReport calls; it ignores both outcomes.
     */
    private OptCallBack eventReportCallback = new OptCallBack() {
        @Override
        public void onComplete(Object o, Object... objects) {
        }

        @Override
        public void onError(Throwable throwable) {
        }
    };
    public void SdkEventReport(String scope, String eventKey, String eventData){
        // Only exceptions thrown while starting the call are caught here. Asynchronous errors
        // reach eventReportCallback.
        try{
            MelleRiaSdk.getService().executeSDKFuncAsync(eventReportCallback, "reportEvent", scope, eventKey, eventData);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Hook for changing the Unity command line before the player is built; here it returns its
     * argument unchanged.
     */
    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }
}
