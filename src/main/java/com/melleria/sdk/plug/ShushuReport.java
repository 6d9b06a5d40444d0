/*
 * Collects analytics events for two separate targets, an SDK one and a game one, and posts them as
 * JSON over HTTP to an endpoint configured for each target. init reads each target's app id, URL
 * and on/off switch from ConfigService and gathers game and device fields, AES-encrypting the
 * Android ID, MAC and GAID first. It then uploads any events stored in local files and registers
 * on MBus to pick up the logged-in user. Until then, sdkReport and gameReport append events to a
 * per-target file instead of sending them; afterwards single events go through eventReport and
 * stored files through batchReport. Both build the payload on a shared thread pool and hand it to
 * doReport, which posts synchronously and retries on a non-zero result code.
 */
package com.melleria.sdk.plug;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.melleria.base.utils.AesUtil;
import com.melleria.base.utils.DateUtil;
import com.melleria.base.utils.FileUtil;
import com.melleria.base.utils.PreCheck;
import com.melleria.config.ConfigService;
import com.melleria.config.IConfig;
import com.melleria.config.entity.GameShuShuConfig;
import com.melleria.config.entity.SdkShuShuConfig;
import com.melleria.sdk.bean.LoginBean;
import com.melleria.sdk.utils.PhoneUtil;
import com.pellarix.framework.base.GsonUtil;
import com.pellarix.framework.callback.OptCallBack;
import com.pellarix.framework.eventbus.MBus;
import com.pellarix.framework.eventbus.MBusEvent;
import com.pellarix.framework.eventbus.Subscribe;
import com.pellarix.framework.eventbus.ThreadMode;
import com.pellarix.framework.http.HttpManager;
import com.pellarix.framework.http.callback.StringCallback;
import com.pellarix.framework.log.MLog;
import com.pellarix.framework.plug.Plug;
import com.pellarix.framework.plug.PlugRouter;
import com.pellarix.framework.plug.annotation.APlug;
import com.pellarix.framework.plug.annotation.APlugFunc;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

@APlug(name = "ShushuReportPlugin", category = "EVENT_CATEGORY")
public class ShushuReport extends Plug {

    /**
     * Holds buffered game events as a JSON array of JSON-object strings; the file is deleted after
     * a batch upload returns success.
     */
    private static final String SAVE_SHUSHU_DATA = "shushu_report.txt";
    /**
     * Same format as the game file, for SDK events that sdkReport buffers while bInit is false.
     */
    private static final String SAVE_SHUSHU_SDK_DATA = "shushu_sdk_report.txt";

    /**
     * Fallback SDK app id, used when the SDK config is absent or gives a blank app id.
     */
    private static final String SDK_APP_ID = "YOUR_SHUSHU_SDK_APP_ID";

    /**
     * Number of retries doReport gets after the first attempt, so with 3 a request is posted at
     * most four times.
     */
    private static int TIMES_PUSH = 3;

    private Context mContext;
    private String mGame;
    private String mChannelNo;
    private String mMedia;
    private String mSdkVersion;
    private String mOsVersion;
    private String mDeviceName;
    private String mAndroidId;
    private String mMac;
    private String mResolution;

    /**
     * Cached #distinct_id, filled on first use by getPublicParams from mGaid, or from mAndroidId
     * if that is blank, and not recomputed once non-blank.
     */
    private String mDistinctId;
    /**
     * Encrypted GAID, set either by the async GoogleServicesPlugin callback in init or by setGaid,
     * so it may still be null when the first events are built.
     */
    private String mGaid;

    /**
     * Cached device_id for getCommonParams, chosen with the same GAID-then-Android-ID fallback as
     * mDistinctId.
     */
    private String mDeviceId;

    /**
     * Both user fields stay null until a Login_Success event arrives in onEvent.
     */
    private String mUserName;
    private String mUserId;

    private String mGameReportUrl;
    private String mGameAppId;

    private String mSdkAppId;
    private String mSdkReportUrl;
    /**
     * Starts as true, so SDK reporting stays on when no SDK config exists; only a config switch
     * other than "1" turns it off.
     */
    private boolean bIsSdkReportSwitchOpen = true;

    //是否采集数据
    private boolean mIsGameOpenShushu = true;

    //数数初始化成功
    private boolean bInit = false;

    //上报线程池
    private static ThreadPoolExecutor mExecutor;


    /**
     * Left empty; all setup happens in init, which receives the Context.
     */
    @Override
    public void initOnApplication(Application application) {

    }

    /**
     * Until this method finishes without an exception, bInit stays false and SDK events keep going
     * to the local file. An exception after the config step, such as a null game info, lands in
     * the outer catch, leaving bInit false and skipping the uploads and the MBus registration.
     */
    @Override
    public void init(Context context) {
        mContext = context;

        try {

            ///////////数数配置获取start///////////////////////

            IConfig iConfig = ConfigService.getService().getConfigInfo();
            SdkShuShuConfig sdkShuShuConfig = null;
            GameShuShuConfig gameShuShuConfig = null;
            if (iConfig != null) {
                sdkShuShuConfig = iConfig.getSdkShuShuConfig();
                gameShuShuConfig = iConfig.getGameShuShuConfig();
            }
            // An SDK switch value of "1" enables SDK reporting and any other value disables it;
            // the app id and URL are read either way.
            if (sdkShuShuConfig != null) {
                if ("1".equals(sdkShuShuConfig.getOpenSwitch())) {
                    bIsSdkReportSwitchOpen = true;
                } else {
                    bIsSdkReportSwitchOpen = false;
                }

                mSdkAppId = sdkShuShuConfig.getAppId();
                mSdkReportUrl = sdkShuShuConfig.getUrl();
            }
            // Blank or missing SDK values fall back: the app id to SDK_APP_ID, and the URL to the
            // default that CompanyentityPlugin returns through a synchronous router call.
            if (PreCheck.isAnyBlankOrNull(mSdkAppId)) {
                mSdkAppId = SDK_APP_ID;
            }
            if (PreCheck.isAnyBlankOrNull(mSdkReportUrl)) {
                mSdkReportUrl = (String) PlugRouter.getRouter().executeSDKFuncSync("CompanyentityPlugin", "getShuShuDefaultUrl");

            }

            // The game target has no fallback: without a game config, or with a blank game app id
            // or URL, game reporting is switched off.
            if (gameShuShuConfig == null) {
                MLog.d("游戏shushu配置为空，暂不上报");
                mIsGameOpenShushu = false;
            } else {
                if ("1".equals(gameShuShuConfig.getOpenSwitch())) {
                    mIsGameOpenShushu = true;
                } else {
                    mIsGameOpenShushu = false;
                }

                mGameReportUrl = gameShuShuConfig.getUrl();
                mGameAppId = gameShuShuConfig.getAppId();
                if (PreCheck.isAnyBlankOrNull(mGameAppId) || PreCheck.isAnyBlankOrNull(mGameReportUrl)) {
                    mIsGameOpenShushu = false;
                    MLog.d("数数 配置GameAppId或GameReportUrl为空，暂不上报");
                }
            }


            ///////////数数配置获取end///////////////////////

            try {
                // Asynchronous, so the GAID may arrive after the lines below and after the first
                // reports, and the log line further down can show it as null. A result that
                // PreCheck treats as blank leaves mGaid as it was.
                PlugRouter.getRouter().executeSDKFuncAsync(new OptCallBack() {
                    @Override
                    public void onComplete(Object data, Object... args) {
                        String gaid = String.valueOf(data);
                        MLog.d("数数获取gaid：" + gaid);
                        if (!PreCheck.isAnyBlankOrNull(gaid)) {
                            mGaid = AesUtil.aesEncrypt(gaid);
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        MLog.e("数数获取gaid失败：", throwable);
                    }
                }, "GoogleServicesPlugin", "getGaidAsync", context);
            } catch (Exception e) {
                MLog.e(e);
            }

            // Game, channel, media and SDK version come from the ConfigService game info and are
            // attached to every event by getCommonParams.
            mGame = ConfigService.getService().getGameInfo().getGame();
            mChannelNo = ConfigService.getService().getGameInfo().getChannel();
            mMedia = ConfigService.getService().getGameInfo().getMedia();
            mSdkVersion = ConfigService.getService().getGameInfo().getSdkVer();


            mOsVersion = PhoneUtil.getOsVersion();
            mDeviceName = PhoneUtil.getDeviceMODEL();
            // The Android ID and MAC are kept only in AES-encrypted form, and reports carry that
            // form.
            mAndroidId = AesUtil.aesEncrypt(PhoneUtil.getAndroidId(context));

            mMac = AesUtil.aesEncrypt(PhoneUtil.getMac(context));

            mResolution = PhoneUtil.getResolution(context);
            MLog.d("初始化数数完成：" + mGame + "|" + mChannelNo + "|" + mMedia + "|" + mSdkVersion + "|" + mOsVersion + "|" + mDeviceName + " | " + mGaid);
            MLog.d("数数SdkReportUrl：" + mSdkReportUrl + "\n 数GameReportUrl：" + mGameReportUrl);
            // Stored events are uploaded before bInit becomes true. The upload itself runs on the
            // executor, and each file is deleted only when the server answers with code 0.
            pushSdkReport();
            pushGameReport();
            // Registration makes onEvent receive login events from this point on.
            MBus.getDefault().register(this);
            bInit = true;
        } catch (Exception e) {
            bInit = false;
            MLog.e("ShushuReport_beforeInit:", e);
        }
    }

    /**
     * Runs on the main thread and reacts only to the Login_Success message type. The user id later
     * becomes #account_id and sid, and the user name becomes the account property. A missing login
     * bean or user bean throws inside the try and is only logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MBusEvent<LoginBean> event) {
        MLog.d("Plugin ShushuReport | onEvent event.getMsgType():" + event.getMsgType());
        try {
            if ("Login_Success".equals(event.getMsgType())) {
                LoginBean loginInfo = event.getData();
                mUserId = loginInfo.getUserBean().getUserId();
                mUserName = loginInfo.getUserBean().getUserName();
                MLog.d(String.format("Plugin ShushuReport | onEvent mUserId:%s,mUserName:%s", mUserId, mUserName));
            }
        } catch (Exception e) {
            MLog.e(e);
        }
    }

    /**
     * Plug function through which other code can supply the GAID directly. It is encrypted the
     * same way as in init, and a blank value is ignored. An mDistinctId or mDeviceId already
     * cached is not replaced.
     */
    @APlugFunc("setGaid")
    public void setGaid(String gaid) {
        MLog.d("ShushuReportPlugin | 设置gaid");
        if (!PreCheck.isAnyBlankOrNull(gaid)) {
            mGaid = AesUtil.aesEncrypt(gaid);
        }
    }

    /**
     * Reports one SDK event: key is the event name, and value, if not blank, must be a JSON object
     * string whose fields become event properties. With the switch off, the callback gets false at
     * once. Before init completes, the event is appended to the local file and the callback is not
     * called.
     */
    @APlugFunc("sdkReport")
    public void sdkReport(OptCallBack callBack, String key, String value) {
        if (!bIsSdkReportSwitchOpen) {
            MLog.d("sdk数数上报开关未打开");
            if (callBack != null) {
                callBack.onComplete(false);
            }
            return;
        }

        MLog.d("数数上报sdk事件：" + key + "-" + value);
        if (!bInit) {
            try {
                //初始化完成前，保存需要上报的sdk事件到本地
                List<String> list = new ArrayList<>();
                // Read-modify-write of the whole file: the stored array is parsed, one entry is
                // added and the full array is written back.
                String jsonStr = FileUtil.loadData(SAVE_SHUSHU_SDK_DATA);
                if (!PreCheck.isAnyBlankOrNull(jsonStr)) {
                    MLog.d("本地已有数据：" + jsonStr);
                    list = GsonUtil.gson().fromJson(jsonStr, List.class);
                }
                String date = DateUtil.getTimeFormat(new Date(), "yyyy-MM-dd HH:mm:ss.SSS");
                // Each stored entry keeps the time of this call under #time, not the time of the
                // later upload, and the event name under eventKey, which batchReport turns into
                // #event_name. Example: key "start" with value {"lv":2} is stored as a JSON string
                // holding #time, eventKey "start" and lv 2.
                Map map = new HashMap();
                map.put("#time", date);
                map.put("eventKey", key);
                if (!PreCheck.isAnyBlankOrNull(value)) {
                    // Invalid JSON in value throws here; the catch logs it, and the event is
                    // dropped without touching the file.
                    JSONObject valueObject = new JSONObject(value);
                    Iterator<String> keys = valueObject.keys();
                    String k;
                    while (keys.hasNext()) {
                        k = keys.next();
                        map.put(k, valueObject.opt(k));
                    }
                }
                list.add(GsonUtil.gson().toJson(map));
                jsonStr = GsonUtil.gson().toJson(list);
                FileUtil.saveData(jsonStr, SAVE_SHUSHU_SDK_DATA);
                MLog.d("未初始化完成前的SDK上报保存到本地：" + jsonStr);
            } catch (Exception e) {
                MLog.e(e);
            }
        } else {
            // The empty type makes getPublicParams use "track".
            eventReport(mSdkReportUrl, mSdkAppId, "", key, value, callBack);
        }
    }

    //批量上报本地已经统计的数据
    public void pushSdkReport() {
        // Does nothing when SDK reporting is off, so any buffered file is kept.
        if (!bIsSdkReportSwitchOpen) {
            return;
        }
        try {
            // Both the app id and the URL must be non-blank; after init's fallbacks, this depends
            // on the default URL lookup returning a value.
            if (!PreCheck.isAnyBlankOrNull(mSdkAppId, mSdkReportUrl)) {
                String dataText = FileUtil.loadData(SAVE_SHUSHU_SDK_DATA);

                if (!PreCheck.isAnyBlankOrNull(dataText)) {
                    MLog.d("本地待上报的批量SDK数据：" + dataText);
                    // Only a true result deletes the file; a false result or an error leaves it in
                    // place.
                    batchReport(mSdkReportUrl, mSdkAppId, "", dataText, new OptCallBack<Boolean>() {
                        @Override
                        public void onComplete(Boolean aBoolean, Object... args) {
                            if (aBoolean) {
                                FileUtil.deleteLeitingFile(SAVE_SHUSHU_SDK_DATA);
                                MLog.d("数数上报本地SDK数据成功，删除本地记录");
                            }
                        }

                        @Override
                        public void onError(Throwable throwable) {

                        }
                    });
                } else {
                    MLog.d("本地不存在待上传的SDK事件");
                }
            } else {
                MLog.d("初始化完成后批量上报SDK据失败：sdk数数配置读取为空");
            }
        } catch (Exception e) {
            MLog.e("数数上报本地SDK数据异常 ", e);
        }
    }

    //批量上报本地已经统计的数据
    public void pushGameReport() {
        // Game counterpart of pushSdkReport, with the same skip, upload and delete-on-success
        // steps, using the game file, app id and URL.
        if (!mIsGameOpenShushu) {
            return;
        }
        try {
            if (!PreCheck.isAnyBlankOrNull(mGameAppId, mGameReportUrl)) {
                String dataText = FileUtil.loadData(SAVE_SHUSHU_DATA);
                if (!PreCheck.isAnyBlankOrNull(dataText)) {
                    MLog.d("本地待上报的批量数据：" + dataText);
                    batchReport(mGameReportUrl, mGameAppId, "", dataText, new OptCallBack<Boolean>() {
                        @Override
                        public void onComplete(Boolean aBoolean, Object... args) {
                            if (aBoolean) {
                                FileUtil.deleteLeitingFile(SAVE_SHUSHU_DATA);
                                MLog.d("数数上报本地数据成功，删除本地记录");
                            }
                        }

                        @Override
                        public void onError(Throwable throwable) {
                        }
                    });
                } else {
                    MLog.d("本地不存在待上传的事件");
                }
            } else {
                MLog.d("初始化完成后批量上报游戏数据失败：sdk配置中未配置数数插件");
            }
        } catch (Exception e) {
            MLog.e("数数上报本地数据异常", e);
        }
    }

    /**
     * Reports one game event, and with game reporting off the callback gets false. While the game
     * app id or URL is blank, the event is appended to the game file instead. With the switch at
     * its default of true, that is the state before init has read the config; once init has found
     * both values, events are posted directly.
     */
    @APlugFunc("gameReport")
    public void gameReport(OptCallBack callBack, String key, String value) {
        //数数数据采集
        if (!mIsGameOpenShushu) {
            MLog.d("数数上报开启未开启 mIsGameOpenShushu=" + mIsGameOpenShushu);
            if (callBack != null) {
                callBack.onComplete(false);
            }

            return;
        }
        try {

            if (PreCheck.isAnyBlankOrNull(mGameAppId) || PreCheck.isAnyBlankOrNull(mGameReportUrl)) {

                List<String> list = new ArrayList<>();
                String jsonStr = FileUtil.loadData(SAVE_SHUSHU_DATA);
                if (!PreCheck.isAnyBlankOrNull(jsonStr)) {
                    MLog.d("本地已有数据：" + jsonStr);
                    list = GsonUtil.gson().fromJson(jsonStr, List.class);
                }

                String date = DateUtil.getTimeFormat(new Date(), "yyyy-MM-dd HH:mm:ss.SSS");

                Map map = new HashMap();
                map.put("#time", date);
                map.put("eventKey", key);
                if (!PreCheck.isAnyBlankOrNull(value)) {
                    // Invalid JSON here throws and is passed to the callback's onError below,
                    // whereas sdkReport only logs it.
                    JSONObject valueObject = new JSONObject(value);
                    Iterator<String> keys = valueObject.keys();
                    String k;
                    while (keys.hasNext()) {
                        k = keys.next();
                        map.put(k, valueObject.opt(k));
                    }
                }
                list.add(GsonUtil.gson().toJson(map));
                jsonStr = GsonUtil.gson().toJson(list);
                FileUtil.saveData(jsonStr, SAVE_SHUSHU_DATA);
                MLog.d("未初始化完成前的上报保存到本地：" + jsonStr);
            } else {
                //初始化完成后其他事件直接上报
                eventReport(mGameReportUrl, mGameAppId, "", key, value, callBack);
            }
        } catch (Exception e) {
            // Also catches failures while reading or writing the game file.
            MLog.e("数数上报异常", e);
            if (callBack != null) {
                callBack.onError(e);
            }
        }
    }

    /**
     * Builds a single-event payload and posts it off the caller's thread. Fields from value are
     * sorted: #time replaces the generated time, and a non-blank account_id or event_type becomes
     * #account_id or #type. Every other field goes into properties alongside the common fields.
     * The posted form has appid, client "1" and data, which is the JSON text of the event.
     */
    public void eventReport(String url, String appId, String type, String key, String value, OptCallBack callBack) {
        // The executor is static and is created lazily by whichever of eventReport or batchReport
        // runs first. With zero core threads and a SynchronousQueue, each task starts on an idle
        // or new thread, and idle threads end after 60 seconds.
        if (mExecutor == null) {
            mExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Map params = getPublicParams(type);
                    if (!PreCheck.isAnyBlankOrNull(key)) {
                        params.put("#event_name", key);
                    }
                    Map properties = getCommonParams();

                    if (!PreCheck.isAnyBlankOrNull(value)) {
                        JSONObject valueObject = new JSONObject(value);
                        Iterator<String> keys = valueObject.keys();
                        String k;
                        while (keys.hasNext()) {
                            k = keys.next();
                            //预置属性放在最外层
                            if ("#time".equals(k)) {
                                params.put("#time", valueObject.opt(k));
                            } else if ("account_id".equals(k)) {
                                if (!PreCheck.isAnyBlankOrNull(String.valueOf(valueObject.opt(k)).trim())) {
                                    params.put("#account_id", valueObject.opt(k));
                                }
                            } else if ("event_type".equals(k)) {
                                if (!PreCheck.isAnyBlankOrNull(String.valueOf(valueObject.opt(k)).trim())) {
                                    params.put("#type", valueObject.opt(k));
                                }
                            } else {//其他的放在properties
                                properties.put(k, valueObject.opt(k));
                            }
                        }
                    }
                    // Only track events keep #event_name and get #zone_offset; for any other #type
                    // the name is removed. Example: value {"event_type":"user_set","lv":3} gives
                    // #type user_set, no #event_name, and lv 3 in properties.
                    if ("track".equals(String.valueOf(params.get("#type")))) {
                        properties.put("#zone_offset", DateUtil.getZoneOffset());
                    } else {
                        params.remove("#event_name");
                    }


                    params.put("properties", properties);

                    Map paramsData = new HashMap();
                    paramsData.put("appid", appId);
                    paramsData.put("client", "1");
                    paramsData.put("data", GsonUtil.gson().toJson(params));

                    doReport(url, paramsData, TIMES_PUSH, callBack);
                } catch (Exception e) {
                    // Errors while building the payload reach the callback's onError; HTTP results
                    // arrive through doReport.
                    MLog.e("数数上报异常_eventReport:", e);
                    if (callBack != null) {
                        callBack.onError(e);
                    }
                }
            }
        });


    }

    /**
     * Uploads a buffered file in one request. value is the file text, a JSON array of JSON-object
     * strings. Each entry becomes an event the same way as in eventReport, with eventKey mapped to
     * #event_name, and all events are posted together as data_list.
     */
    public void batchReport(String url, String appId, String type, String value, OptCallBack callBack) {
        if (mExecutor == null) {
            mExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {

                try {
                    List paramsList = new ArrayList();

                    // Public and common fields are built once for the whole batch, so all entries
                    // share the generated #time default and the current user and device values; an
                    // entry with its own #time keeps it.
                    Map params = getPublicParams(type);
                    Map properties = getCommonParams();


                    //解析json数据
                    List<String> list = GsonUtil.gson().fromJson(value, ArrayList.class);
                    for (String item : list) {
                        // Blank entries are skipped.
                        if (PreCheck.isAnyBlankOrNull(item)) {
                            continue;
                        }

                        // Fresh copies for each entry keep one entry's fields from leaking into
                        // the next.
                        Map cloneParams = new HashMap();
                        cloneParams.putAll(params);
                        Map cloneProperties = new HashMap();
                        cloneProperties.putAll(properties);

                        JSONObject valueObject = new JSONObject(item);
                        Iterator<String> keys = valueObject.keys();
                        String k;
                        while (keys.hasNext()) {
                            k = keys.next();

                            //预置属性放在最外层
                            if ("#time".equals(k)) {
                                cloneParams.put("#time", valueObject.opt(k));
                            } else if ("eventKey".equals(k)) {
                                cloneParams.put("#event_name", valueObject.opt(k));
                            } else if ("account_id".equals(k)) {
                                if (!PreCheck.isAnyBlankOrNull(String.valueOf(valueObject.opt(k)).trim())) {
                                    cloneParams.put("#account_id", valueObject.opt(k));
                                }
                            } else if ("event_type".equals(k)) {
                                if (!PreCheck.isAnyBlankOrNull(String.valueOf(valueObject.opt(k)).trim())) {
                                    cloneParams.put("#type", valueObject.opt(k));
                                }
                            } else {//其他的放在properties
                                cloneProperties.put(k, valueObject.opt(k));
                            }
                        }

                        if ("track".equals(String.valueOf(cloneParams.get("#type")))) {
                            cloneProperties.put("#zone_offset", DateUtil.getZoneOffset());
                        } else {
                            cloneParams.remove("#event_name");
                        }

                        cloneParams.put("properties", cloneProperties);
                        paramsList.add(cloneParams);
                    }

                    Map paramsData = new HashMap();
                    paramsData.put("appid", appId);
                    paramsData.put("client", "1");
                    paramsData.put("data_list", GsonUtil.gson().toJson(paramsList));

                    doReport(url, paramsData, TIMES_PUSH, callBack);


                } catch (Exception e) {
                    // An exception here is only logged and the callback is not called, so the
                    // buffered file stays in place.
                    MLog.e("ShushuLogHelper_batchReport_error:", e);
                }
            }
        });


    }

    /**
     * Posts the form synchronously on the executor thread, with a timeout of 5. Success means a
     * non-blank response whose code field is 0; any other response is retried with times reduced
     * by one until times drops below 1. Tracing times 3: attempts run with 3, 2, 1 and 0, and the
     * fourth failure reports false. A transport error or an unparsable response goes to onError
     * without a retry.
     */
    private void doReport(String url, Map params, int times, OptCallBack callBack) {

        HttpManager.getInstanse().httpRequest()
                .setTimeout(5).post()
                .Sync()
                .url(url)
                .addParams(params).execute(new StringCallback() {
            @Override
            public void onError(Throwable e, long stateCode) {
                MLog.e("shushuLogHelper_doReport_onError:", e);
                if (callBack != null) callBack.onError(e);
            }

            @Override
            public void onResponse(String result, long allsize, double speed, double progress) {
                MLog.d("数数上报返回：" + result);
                try {
                    //数数 返回{"code":0}
                    if (!PreCheck.isAnyBlankOrNull(result) && new JSONObject(result).getInt("code") == 0) {
                        MLog.d("shushu report success");
                        if (callBack != null) callBack.onComplete(true);
                    } else {
                        if (times < 1) {
                            MLog.d("shushu report fail");
                            if (callBack != null) callBack.onComplete(false);
                        } else {
                            // Each retry is a nested call from inside the response callback and
                            // reuses the same params map.
                            doReport(url, params, times - 1, callBack);
                        }
                    }
                } catch (Exception e) {
                    MLog.e("doReport_onResponse:", e);
                    if (callBack != null) callBack.onError(e);
                }
            }
        });
    }


    /**
     * Builds the top-level event fields. #account_id is the logged-in user id, which is null
     * before login. #time is the current time formatted to milliseconds, and a blank type becomes
     * "track".
     */
    private Map getPublicParams(String type) {
        Map params = new HashMap();
        try {
            String date = DateUtil.getTimeFormat(new Date(), "yyyy-MM-dd HH:mm:ss.SSS");
            params.put("#account_id", mUserId);//需要放在最外层
            params.put("#time", date);

            if (PreCheck.isAnyBlankOrNull(type)) {
                type = "track";
            }
            params.put("#type", type);

            // The distinct id is chosen once: the GAID if known, otherwise the Android ID. Once
            // non-blank it is kept, so a GAID that arrives later does not replace an Android ID
            // already in use.
            if (PreCheck.isAnyBlankOrNull(mDistinctId)) {
                mDistinctId = mGaid;

                if (PreCheck.isAnyBlankOrNull(mDistinctId)) {
                    mDistinctId = mAndroidId;
                }
            }
            params.put("#distinct_id", mDistinctId);

        } catch (Exception e) {
            MLog.e("shushuLogHelper_getPublicParams:", e);
        }
        return params;
    }

    /**
     * Builds the properties added to every event: user fields from onEvent, and game, channel, SDK
     * and device fields from init. A blank user name is sent as an empty string rather than null.
     */
    private Map getCommonParams() {
        Map properties = new HashMap();
        try {
            String account = mUserName;
            if (PreCheck.isAnyBlankOrNull(account)) {
                properties.put("leiting_account", "");
            } else {
                properties.put("leiting_account", account);
            }

            properties.put("sid", mUserId);
            properties.put("version", mSdkVersion);
            properties.put("game_code", mGame);
            properties.put("channel", mChannelNo);
            properties.put("os_version", mOsVersion);
            properties.put("device_name", mDeviceName);
            properties.put("media", mMedia);
            properties.put("androidid", mAndroidId);
            properties.put("mac", mMac);
            properties.put("screen_dpi", mResolution);

            // Uses the same once-only fallback as the distinct id in getPublicParams.
            if (PreCheck.isAnyBlankOrNull(mDeviceId)) {
                mDeviceId = mGaid;
                if (PreCheck.isAnyBlankOrNull(mDeviceId)) {
                    mDeviceId = mAndroidId;
                }
            }
            properties.put("device_id", mDeviceId);

            // gaid is added only when known, whereas the other fields are sent even when null.
            if (!PreCheck.isAnyBlankOrNull(mGaid)) {
                properties.put("gaid", mGaid);
            }
        } catch (Exception e) {
            MLog.e("shushuLogHelper_getCommonParams:", e);
        }
        return properties;
    }

    private Map<String, Object> getParams(Object data) {
        try {
            if (data == null) {
                MLog.d("data 不能为空！");
                return null;
            }
            Map<String, Object> params = null;
            if (data instanceof String) {
                String jsonData = (String) data;
                JSONObject jsonObject = new JSONObject(jsonData);
                params = jsonToHashMap(jsonObject);
            } else if (data instanceof Map) {
                params = (Map) data;
            } else {
                MLog.d("data 必须为map对象或者json字符串！");
            }
            return params;
        } catch (Exception e) {
            MLog.e("shushuLogHelper_getParams:", e);
        }
        return null;
    }

    private Map<String, Object> jsonToHashMap(JSONObject jsonObject) throws Exception {
        Map<String, Object> data = new HashMap<String, Object>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = String.valueOf(keys.next());
            Object value = jsonObject.optString(key);
            data.put(key, value);
        }
        return data;
    }

    /**
     * This and the lifecycle hooks below have empty bodies; reporting is driven only by init, the
     * MBus subscription and the plug functions.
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
    public void onDestroy() {

    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onNewIntent(Intent intent) {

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
}
