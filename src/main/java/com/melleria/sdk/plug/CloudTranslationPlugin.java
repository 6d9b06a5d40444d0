/*
 * Offers games a text translation call over HTTP. init reads game and channel from ConfigService,
 * plus an optional CloudTranslateConfig that can switch the feature off, replace the default
 * endpoint and supply a secret id. translation checks the caller's JSON parameter, and
 * requestTranslation builds an AES-encrypted JSON body and posts it asynchronously. Each result
 * goes back through notifyGame as a JSON string with status, message and data, and the data always
 * echoes the original param. The callback's onError is used only when an exception escapes
 * translation or notifyGame.
 */
package com.melleria.sdk.plug;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melleria.base.utils.AesUtil;
import com.melleria.base.utils.PreCheck;
import com.melleria.config.ConfigService;
import com.melleria.config.entity.CloudTranslateConfig;
import com.pellarix.framework.base.GsonUtil;
import com.pellarix.framework.callback.OptCallBack;
import com.pellarix.framework.http.HttpManager;
import com.pellarix.framework.http.callback.StringCallback;
import com.pellarix.framework.log.MLog;
import com.pellarix.framework.plug.Plug;
import com.pellarix.framework.plug.annotation.APlug;
import com.pellarix.framework.plug.annotation.APlugFunc;

import java.util.HashMap;
import java.util.Map;

@APlug()
public class CloudTranslationPlugin extends Plug {

    private String mGame="";
    private String mChannelId="";
    private String mUrl;
    private String mYdSecretId="";
    /**
     * Java's default of false makes translation report "close" until init has run; init sets it
     * true, and only the exact config value "0" turns it off.
     */
    private boolean mIsOpen;

    /**
     * Built lazily by getGson and reused for every result.
     */
    private Gson mGson;

    @Override
    public void init(Context context) {
        mIsOpen = true;
        // Kept unless the config supplies a non-blank URL starting with "http".
        mUrl = "https://translate.example/sdk/translate/text";
        try {
            mGame = ConfigService.getService().getGameInfo().getGame();
            mChannelId = ConfigService.getService().getGameInfo().getChannel();
            CloudTranslateConfig config = ConfigService.getService().getConfigInfo().getCloudTranslateConfig();
            if(config!=null){
                if("0".equals(config.getOpenSwitch())){
                    mIsOpen = false;
                }
                String tempUrl = config.getUrl();
                if(!PreCheck.isAnyBlankOrNull(tempUrl)){
                    // The "http" prefix also matches "https"; any other value keeps the default
                    // endpoint.
                    if(tempUrl.startsWith("http")){
                        mUrl = tempUrl;
                    }
                }
                // Added to the request only when PreCheck reports it non-blank.
                mYdSecretId = config.getSecretId();
            }
        } catch (Exception e) {
            // Fields assigned before the exception keep their values, so the config can be applied
            // in part.
            MLog.e("CloudTranslation初始化失败",e);
        }
    }

    /**
     * 调用翻译方法
     */
    @APlugFunc("translateText")
    public void translation(OptCallBack<Object> optCallBack,String param){
        try{
            // Without a callback nothing can be reported, so the call only logs.
            if(optCallBack == null){
                MLog.e("传入回调为空！");
                return;
            }
            if(!mIsOpen){
                MLog.e("功能不可用！");
                // Status "30" with message "close"; data holds only the echoed param.
                notifyGame("30","close",null,param,optCallBack);
                return;
            }
            if (PreCheck.isAnyBlankOrNull(param)) {
                MLog.e("param 参数不能为空！");
                notifyGame("2","fail",null,param,optCallBack);
                return;
            }
            Map<String,Object> paramMap = GsonUtil.fromJson(param, Map.class);
            if (paramMap == null || paramMap.size() < 1) {
                MLog.e("参数解析异常，请检查！");
                notifyGame("2","fail[-101]",null,param,optCallBack);
                return;
            }
            // A missing targetLanguage or userId becomes the text "null" rather than "" as for
            // sourceLanguage and content. Gson reads a numeric userId as a Double, so 12345
            // becomes "12345.0".
            String targetLanguage = String.valueOf(paramMap.get("targetLanguage"));
            String sourceLanguage = null == paramMap.get("sourceLanguage")?"":String.valueOf(paramMap.get("sourceLanguage"));
            String sid = String.valueOf(paramMap.get("userId"));
            String content = null == paramMap.get("content")?"":String.valueOf(paramMap.get("content"));
            // Every validation failure uses status "2", and the fail[-10x] message tells the cases
            // apart.
            if(PreCheck.isAnyBlank(content)){
                MLog.e("content为空！");
                notifyGame("2","fail[-102]",null,param,optCallBack);
                return;
            }
            if(PreCheck.isAnyBlankOrNull(targetLanguage)){
                MLog.e("目标语言代码为空！");
                notifyGame("2","fail[-103]",null,param,optCallBack);
                return;
            }
            if(PreCheck.isAnyBlankOrNull(sid)){
                MLog.e("userId为空！");
                notifyGame("2","fail[-104]",null,param,optCallBack);
                return;
            }
            requestTranslation(content, targetLanguage, sid, sourceLanguage, param, optCallBack);
        }catch (Exception e){
            MLog.e(e);
            if(optCallBack!=null) optCallBack.onError(e);
        }
    }

    private void requestTranslation(String content,String targetLanguage,String sid,String sourceLanguage,String param,OptCallBack<Object> optCallBack){
        try {
            Map<String,Object> paramMap = new HashMap<>();
            paramMap.put("game",mGame);
            paramMap.put("channelId",mChannelId);
            paramMap.put("content",content);
            paramMap.put("targetLanguage",targetLanguage);
            paramMap.put("sid", sid);
            // os is always sent as 1.
            paramMap.put("os", 1);
            if(!PreCheck.isAnyBlankOrNull(sourceLanguage)){
                paramMap.put("sourceLanguage",sourceLanguage);
            }
            if(!PreCheck.isAnyBlankOrNull(mYdSecretId)){
                paramMap.put("ydSecretId",mYdSecretId);
            }
            String requestBody = GsonUtil.toJson(paramMap);
            requestBody = AesUtil.encrypt(requestBody);
            // Runs asynchronously, so translation returns before any result; every path in both
            // callbacks ends in one notifyGame call.
            HttpManager.getInstanse().httpRequest().postJson().url(mUrl).addJsonStr(requestBody).Async().execute(new StringCallback() {
                @Override
                public void onError(Throwable e, long id) {
                    MLog.e("翻译结果处理出现异常！",e);
                    notifyGame("2","fail[-105]",null,param,optCallBack);
                }

                @Override
                public void onResponse(String response, long id, double speed, double progress) {
                    if(PreCheck.isAnyBlankOrNull(response)){
                        MLog.e("翻译请求失败！");
                        notifyGame("2","fail[-106]"+response,response,param,optCallBack);
                        return;
                    }
                    try{
                        // 服务器返回的数据
                        Map<String, Object> resultMap = GsonUtil.fromJson(response, Map.class);
                        if(resultMap!=null&&resultMap.size()>0){
                            // status is matched as text, so a numeric status parsed by Gson, e.g.
                            // 0 read as "0.0", falls to the default branch.
                            String status = String.valueOf(resultMap.get("status"));
                            String message = String.valueOf(resultMap.get("message"));
                            Object data = resultMap.get("data");
                            // A map is turned back into a JSON string so that notifyGame can parse
                            // it into the result's data map; other types pass through unchanged.
                            if(data instanceof Map){
                                data = GsonUtil.toJson(data);
                            }
                            switch (status){
                                // Server "0" becomes "1" and server "1" becomes "2"; 40001, 40002
                                // and 70002 pass through, and any other status keeps its value but
                                // gets message fail[-107].
                                case "0":
                                    message=PreCheck.isAnyBlankOrNull(message)?"success":message;
                                    notifyGame("1", message, data, param, optCallBack);
                                    break;
                                case "1":
                                    notifyGame("2", message, data, param, optCallBack);
                                    break;
                                case "40001":
                                    notifyGame(status, message, data, param, optCallBack);
                                    break;
                                case "40002":
                                    MLog.e("文字长度超过限制");
                                    notifyGame(status, message, data, param, optCallBack);
                                    break;
                                case "70002":
                                    MLog.e("请求过于频繁");
                                    notifyGame(status, message, data, param, optCallBack);
                                    break;
                                default:
                                    notifyGame(status, "fail[-107]", data, param, optCallBack);
                                    break;
                            }
                        }else{
                            MLog.e("翻译返回数据解析失败！");
                            notifyGame("2","fail[-108]",null,param,optCallBack);
                        }
                    }catch (Exception e){
                        MLog.e("翻译结果处理出现异常！",e);
                        notifyGame("2","fail[-109]",null,param,optCallBack);
                    }
                }
            });
        }catch (Exception e){
            MLog.e(e);
            notifyGame("2","fail[-110]!",null,param,optCallBack);
        }
    }

    private void notifyGame(String status,String message,Object data,String param,OptCallBack optCallBack){
        try{
            // 最终数据
            final Map<String,Object> resultMap = new HashMap<>();
            // 内部数据
            Map<String,Object> dataMap = null;
            // data is parsed from its String.valueOf text; when that is blank or the parse yields
            // null, an empty map is used instead.
            if(!PreCheck.isAnyBlankOrNull(String.valueOf(data))){
                dataMap = GsonUtil.fromJson(String.valueOf(data), Map.class);
            }
            if(dataMap==null){
                dataMap = new HashMap<>();
            }
            // The caller's param is always echoed, replacing any "param" key from the server data.
            dataMap.put("param",param);

            resultMap.put("status", status);
            resultMap.put("message", message);
            resultMap.put("data", dataMap);
            if(optCallBack!=null) optCallBack.onComplete(getGson().toJson(resultMap));
        }catch (Exception e){
            MLog.e(e);
            if(optCallBack!=null) optCallBack.onError(e);
        }
    }

    /**
     * Lazy and not synchronized; concurrent first calls may each build their own instance.
     */
    private Gson getGson() {
        if (mGson == null) {
            mGson = new GsonBuilder().disableHtmlEscaping().create();
        }
        return mGson;
    }

    @Override
    public void initOnApplication(Application application) {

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
}
