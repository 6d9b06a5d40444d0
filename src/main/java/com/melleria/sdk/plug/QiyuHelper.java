/*
 * Connects the game SDK to the Unicorn customer-service library as a plugin. initOnApplication
 * starts the library with an app key read from manifest metadata. init then reads game info and
 * the service config (background notices, server push, orientation, open switch) and registers for
 * bus events. Login and logout events feed setUserInfo, which builds the visitor identity and
 * hands it to the library after a delay. showServiceCenter applies the current language and opens
 * the chat screen, while the listener methods pass unread counts and pushed messages to game
 * callbacks as JSON and may post a local notification.
 */
package com.melleria.sdk.plug;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.NotificationCompat;

import com.melleria.base.utils.ApkUtil;
import com.melleria.base.utils.PreCheck;
import com.melleria.base.utils.ResUtil;
import com.melleria.config.ConfigService;
import com.melleria.config.entity.QiyuHelperConfig;
import com.melleria.sdk.base.account.UserManager;
import com.melleria.sdk.bean.LoginBean;
import com.melleria.sdk.bean.UserBean;
import com.melleria.sdk.global.SdkConfigManager;
import com.melleria.sdk.overseaui.view.OverseaShowTipDialogManager;
import com.melleria.sdk.plug.bean.QiyuLanguageBean;
import com.melleria.sdk.utils.LocalizationLanguageUtil;
import com.melleria.sdk.utils.SeaResUtil;
import com.pellarix.framework.base.GsonUtil;
import com.pellarix.framework.callback.OptCallBack;
import com.pellarix.framework.eventbus.MBus;
import com.pellarix.framework.eventbus.MBusEvent;
import com.pellarix.framework.eventbus.Subscribe;
import com.pellarix.framework.eventbus.ThreadMode;
import com.pellarix.framework.log.MLog;
import com.pellarix.framework.plug.Plug;
import com.pellarix.framework.plug.annotation.APlug;
import com.pellarix.framework.plug.annotation.APlugFunc;
import com.qiyukf.nimlib.sdk.RequestCallback;
import com.qiyukf.nimlib.sdk.StatusBarNotificationConfig;
import com.qiyukf.nimlib.sdk.msg.model.IMMessage;
import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.UICustomization;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.UnreadCountChangeListener;
import com.qiyukf.unicorn.api.YSFOptions;
import com.qiyukf.unicorn.api.YSFUserInfo;
import com.qiyukf.unicorn.api.msg.OnPushMessageListener;
import com.qiyukf.unicorn.api.msg.PushMessageExtension;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @description 七鱼--客服SDK
 */
@APlug(name = "CSPlugin")
public class QiyuHelper extends Plug {
    /**
     * Set in initOnApplication; showNotification falls back to it when no activity context is
     * available.
     */
    private Context mApplicationContext;

    /**
     * Cast from the context given to init, so init must receive an Activity; otherwise the cast
     * throws and the rest of init is skipped by the catch.
     */
    private Activity mActivity;
    /**
     * Options object shared by initOnApplication and init; built lazily by options().
     */
    private YSFOptions mYSFOptions;
    /**
     * Created and registered at most once; the null check in setUnreadCountChangeListener keeps
     * repeat calls from adding duplicate listeners.
     */
    private UnreadCountChangeListener mUnreadCountChangeListener;
    /**
     * Same once-only rule as the unread listener, guarded in addPushMessageListener.
     */
    private OnPushMessageListener mPushMessageListener;

    /**
     * Overwritten from the logged-in user in setUserInfo and cleared to empty on logout.
     */
    private String mUserId = "";//userId
    private String mUserName = "";//userName
    private String mToken = "";//token
    /**
     * Copied from config as text; any value other than "0", including "null" when the getter
     * yields null, leaves the service center enabled.
     */
    private String mOpenSwitch = "1";//客服开关(0：关闭，1：打开)

    private String mGameName;
    private String mPlatformName;
    private String mGame;
    private String mLanguage;

    private static final String GUEST = "-游客";

    /**
     * Becomes false when config turns background notices off; combined with
     * isShowServerPushNotice, this decides whether pushes get a locally built notification.
     */
    private boolean isShowNoticeBackground = true;//是否在后台时显示通知栏
    private boolean isShowServerPushNotice = false;//默认不推送

    /**
     * Receives unread counts as JSON. It may hold null, in which case sendNoReadMsgCount only
     * logs.
     */
    private OptCallBack<String> mUnreadMsgCallback;//未读消息监听
    private OptCallBack<String> mServerNotifyCallback;//服务端消息推送

    //客服初始化时options设置=>通知栏显示、横竖屏显示
    private YSFOptions options() {
        // Reuses one options instance so that later tweaks in init land on the same object.
        if (mYSFOptions == null) {
            mYSFOptions = new YSFOptions();
        }

        // Every call installs a fresh notification config and UI customization with orientation 2.
        // A caller that wants another orientation must set it on the returned object after the
        // call, as init does.
        StatusBarNotificationConfig statusBarNotificationConfig = new StatusBarNotificationConfig();
        mYSFOptions.statusBarNotificationConfig = statusBarNotificationConfig;

        mYSFOptions.uiCustomization = new UICustomization();
        mYSFOptions.uiCustomization.screenOrientation = 2;
        return mYSFOptions;
    }

    @Override
    public void initOnApplication(Application application) {
        try {
            mApplicationContext = application.getApplicationContext();
            // The app key comes from manifest metadata, not from the remote config.
            String appKey = ApkUtil.getMetaDataString(application.getApplicationContext(), "lt_qiyu_helper_app_id");
            MLog.d("初始化qiyuHelper， appKey：" + appKey);
            // Any failure here, such as missing metadata or an init error, is caught and logged,
            // so the plugin stays loaded without a working library.
            Unicorn.init(application.getApplicationContext(), appKey, options(),
                    new GlideImageLoader(application.getApplicationContext()));
            MLog.d("qiyuHelper Initialization Done!");
        } catch (Exception e) {
            MLog.e("qiyuHelper Init failed!", e);
        }
    }

    @Override
    public void init(Context context) {
        try {
            mActivity = (Activity) context;

            mGameName = ConfigService.getService().getGameInfo().getGameName();
            mGame = ConfigService.getService().getGameInfo().getGame();

            MBus.getDefault().register(this);

            QiyuHelperConfig qiyuHelperConfig = ConfigService.getService().getConfigInfo().getQiyuHelperConfig();
            if (qiyuHelperConfig != null) {
                //控制在后台时是否显示通知栏
                if ("0".equals(String.valueOf(qiyuHelperConfig.getShowNoticeBackground()))) {
                    isShowNoticeBackground = false;
                    // Turns off the library's own status-bar notifications. From then on, the push
                    // listener may post its own notification instead.
                    toggleNotification(false);
                }

                //是否展示七鱼推送的消息
                if ("1".equals(String.valueOf(qiyuHelperConfig.getShowServerPushNotice()))) {
                    isShowServerPushNotice = true;
                }

                //控制客服布局横竖屏展示
                String screenOrientation = String.valueOf(qiyuHelperConfig.getScreenOrientation());
                if (!PreCheck.isAnyBlankOrNull(screenOrientation)) {
                    // The config values are swapped relative to the library: config "0" maps to 1
                    // and config "1" maps to 0; anything else maps to 2.
                    if ("0".equals(screenOrientation)) {//设置为竖屏
                        options().uiCustomization.screenOrientation = 1;
                    } else if ("1".equals(screenOrientation)) {//设置为横屏
                        options().uiCustomization.screenOrientation = 0;
                    } else {
                        options().uiCustomization.screenOrientation = 2;
                    }
                }

                //客服开关(0：关闭，1：打开)
                mOpenSwitch = String.valueOf(qiyuHelperConfig.getOpenSwitch());
            }

            //平台名称设置
            String tempPlatformCode = ConfigService.getService().getGameInfo().getChannel();

            // A channel starting with "31", such as "3101", selects the lt_platform_ltoversea
            // string; any other channel selects lt_platform_leiting. A null channel leaves
            // mPlatformName unset, so user names omit the platform.
            if (tempPlatformCode != null) {
                if (tempPlatformCode.startsWith("31")) {
                    mPlatformName = ResUtil.getString(context, "lt_platform_ltoversea");
                } else {
                    mPlatformName = ResUtil.getString(context, "lt_platform_leiting");
                }
            }

        } catch (Exception e) {
            MLog.e("qiyuHelper初始化失败", e);
        }
    }

    private void toggleNotification(boolean toggle) {
        Unicorn.toggleNotification(toggle);
    }

    /**
     * Exposed to callers under the name changeLanguage but has an empty body. The language is
     * applied by setLanguage each time the service center opens.
     */
    @APlugFunc("changeLanguage")
    public void changeLanguage(String language) {
    }

    private void setLanguage(Context context) {
        try {
            //使用时切换：获取当前选择国家、语言
            mLanguage = LocalizationLanguageUtil.getInstance().getCurrentLanguage();
            QiyuLanguageBean languageBean = QiyuHelperLanguageUtil.getQiyuLanguageCode(context, mLanguage);

            Unicorn.setLocalLanguage(languageBean.getLanguage(), languageBean.getArea());

            MLog.d("qiyuHelper setLanguage：" + mLanguage + " <----> " + languageBean.getLanguage() + "-" + languageBean.getArea());
        } catch (Exception e) {
            // This catch also covers a null bean from the mapping step; in every failure case the
            // library falls back to English, US.
            MLog.e("qiyuHelper setLanguage failed!", e);

            //出现异常时，默认国家、语言为美国、英语
            Unicorn.setLocalLanguage("en", "US");
        }
    }

    /**
     * 事件监听
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MBusEvent<Object> event) {
        try {
            String msgType = event.getMsgType();
            // If the event carries no LoginBean, the user currently held by UserManager is used
            // instead.
            if ("Login_Success".equals(msgType)) {//登录成功后
                LoginBean loginBean = (LoginBean) event.getData();
                UserBean userBean = loginBean != null ? loginBean.getUserBean() : UserManager.getInstance().getLoginUser();
                setUserInfo(userBean);
            }

            // Only the sid entry is used here. The resulting UserBean carries just a user id,
            // which then drives the same identity setup as a normal login.
            if ("Event_Area_Stint".equals(msgType)) {
                Map map = (Map) event.getData();
                if (map != null) {
                    UserBean userBean = new UserBean();
                    userBean.setUserId((String) map.get("sid"));
                    setUserInfo(userBean);
                }
            }

            // Clears the library's user so the next session starts as an anonymous visitor.
            if ("Login_Out".equals(msgType)) {
                mUserName = "";
                mUserId = "";
                Unicorn.setUserInfo(null);
            }
        } catch (Exception e) {
            MLog.e(e);
        }
    }

    /**
     * Builds the visitor identity from the user and cached game and platform names, then applies
     * it with a 1.5 s delay. A null userBean keeps the previous id and token but still rebuilds
     * the name.
     */
    private void setUserInfo(UserBean userBean) {
        //清除旧用户缓存信息
        try {
            // Clears the previous identity first so data from the old user is not merged into the
            // new one. A failure here is swallowed so setup continues.
            Unicorn.setUserInfo(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String isGuest = "";
            if (userBean != null) {
                mUserId = userBean.getUserId();
                mToken = userBean.getToken();
                isGuest = userBean.getIsGuest();
            }

            //设置用户名称：(平台+)游戏名称，(-游客)
            mUserName = PreCheck.isAnyBlankOrNull(mPlatformName) ? mGameName : mPlatformName + "-" + mGameName;

            if ("1".equals(isGuest)) {//游客身份
                mUserName += GUEST;
            }

            String channel = ConfigService.getService().getGameInfo().getChannel();//平台渠道

            final YSFUserInfo userInfo = new YSFUserInfo();
            // The library id is prefixed with the channel, so the same account id in two channels
            // stays distinct. For example, channel "3101" and id "abc" give "3101-abc".
            userInfo.userId = channel + "-" + mUserId;
            userInfo.authToken = mToken;
            try {
                // The data field is a JSON array of key/value entries. real_name carries the
                // prefixed id, and userId carries the raw id at index 0 with its display label.
                JSONObject entryOfRealName = new JSONObject();
                entryOfRealName.put("key", "real_name");
                entryOfRealName.put("value", channel + "-" + mUserId);

                JSONObject entryOfUserId = new JSONObject();
                entryOfUserId.put("index", 0);
                entryOfUserId.put("key", "userId");
                entryOfUserId.put("label", "用户ID");
                entryOfUserId.put("value", mUserId);

                JSONArray dataArray = new JSONArray();
                dataArray.put(entryOfRealName);
                dataArray.put(entryOfUserId);

                userInfo.data = dataArray.toString();
            } catch (Exception e) {
                e.printStackTrace();
                // If JSON building throws, the same two entries are assembled by hand. Values are
                // joined in without escaping.
                userInfo.data =
                        "[{\"key\":\"real_name\", \"value\":\"" + channel + "-" + mUserId + "\"}, "
                                + "{\"index\":0, \"key\":\"userId\", \"label\":\"用户ID\", \"value\":\"" + mUserId + "\"}]";
            }

            //切换用户时延时 1.5 秒再设置用户信息
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Unicorn.setUserInfo(userInfo, new RequestCallback<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            // Reads mUserId when the callback fires, so it logs whatever id is
                            // current at that moment.
                            MLog.d("qiyuHelper 设置用户信息成功，userId：" + mUserId);
                        }

                        @Override
                        public void onFailed(int code) {
                            MLog.e("qiyuHelper 设置用户信息失败：" + code);
                        }

                        @Override
                        public void onException(Throwable throwable) {
                            MLog.e("qiyuHelper 设置用户信息异常：" + throwable.getMessage());
                        }
                    });
                }
            }, 1500);
            MLog.d("qiyuHelper传入的参数"
                    + "\nuserInfo.userId：" + userInfo.userId
                    + "\nuserInfo.data：" + userInfo.data);

        } catch (Exception e) {
            e.printStackTrace();
            MLog.d("qiyuHelper设置访客信息失败");
        }
    }

    /**
     * 监听未读消息
     */
    @APlugFunc
    public void setNoReadListener(OptCallBack onComplete) {
        {
            // A null callback is only logged and still stored, so unread updates are later logged
            // as errors instead of delivered.
            if (null == onComplete) {
                MLog.e("监听未读消息 callback is null !!");
            }

            // Replacing the callback takes effect at once, because the listeners read this field
            // on each event.
            this.mUnreadMsgCallback = onComplete;

            // Registering both listeners here means pushed messages are watched only after the
            // game asks for unread counts.
            setUnreadCountChangeListener();

            addPushMessageListener();
        }
    }

    /**
     * 监听七鱼客服-服务端推送消息
     */
    @APlugFunc
    public void setServerPushMsgListener(OptCallBack onComplete) {
        {
            if (null == onComplete) {
                MLog.e("七鱼客服-服务端推送 callback is null !!");
            }

            // Only stores the callback. Push messages arrive solely through the listener added by
            // setNoReadListener, so this callback alone receives nothing.
            this.mServerNotifyCallback = onComplete;
        }
    }

    /**
     * 显示客服界面
     */
    @APlugFunc
    public void showServiceCenter() {
        try {
            //设置了关闭客服联系或者不支持客服时直接返回
            //客服开关(0：关闭，1：打开)
            if (mOpenSwitch.equals("0") || !SdkConfigManager.getInstance().isSupportCustomerService()) {
                OverseaShowTipDialogManager.getInstance().showEmailTipsDialog(mActivity);
                return;
            }

            // Language is applied just before opening, so the chat screen matches the SDK's
            // current selection.
            setLanguage(mActivity);

            ConsultSource source = new ConsultSource("", "", "");

            //获取客服联系title
            String customerTitle = SeaResUtil.getString("lt_customer_common_contact");

            // mActivity is the activity given to init; showing the screen before init leaves it
            // null.
            Unicorn.openServiceActivity(mActivity, customerTitle, source);
        } catch (Exception e) {
            MLog.e("qiyuHelper调用异常", e);
        }
    }

    private void setUnreadCountChangeListener() {
        if (mUnreadCountChangeListener == null) {
            mUnreadCountChangeListener = new UnreadCountChangeListener() {
                @Override
                public void onUnreadCountChange(int count) {
                    sendNoReadMsgCount("" + count);
                }
            };

            // The second argument passes true to the library's add call for this listener.
            Unicorn.addUnreadCountChangeListener(mUnreadCountChangeListener, true);
        }
    }

    private void addPushMessageListener() {

        if (null == mPushMessageListener) {

            mPushMessageListener = new OnPushMessageListener() {
                @Override
                public void onReceive(IMMessage msg, PushMessageExtension extension) {
                    if (null == msg) {
                        MLog.d("qiyu helper server push msg is null!");
                        return;
                    }

                    sendServerPushMsgContent(msg.getContent());

                    //需要APP自己实现通知栏提示
                    if (!isShowNoticeBackground && isShowServerPushNotice) {
                        // Uses the game name as the title and falls back to the application
                        // context if mActivity is null.
                        showNotification(mActivity, mGameName, msg.getContent());
                    }
                }
            };

            Unicorn.addPushMessageListener(mPushMessageListener);
        }
    }

    /**
     * 七鱼qiyu helper-未读消息
     *
     * @param unReadMsgCount 未读消息数
     */
    private void sendNoReadMsgCount(String unReadMsgCount) {
        // A count of 3 is sent to the game as {"msgCount":"3"}.
        try {
            if (mUnreadMsgCallback != null) {
                Map<String, String> map = new HashMap<>();
                map.put("msgCount", unReadMsgCount);
                String msgCountJson = GsonUtil.toJson(map);
                mUnreadMsgCallback.onComplete(msgCountJson);
                MLog.d("qiyu helper callback not read msg to game：" + unReadMsgCount);
            } else {
                MLog.e("qiyu helper not read msg error: callback is null");
            }
        } catch (Exception e) {
            MLog.e("qiyu helper not read msg error: exception", e);
        }
    }

    /**
     * 七鱼qiyu helper-服务端推送消息
     *
     * @param msgContent 消息内容
     */
    private void sendServerPushMsgContent(String msgContent) {
        try {
            if (mServerNotifyCallback != null) {
                Map<String, String> map = new HashMap<>();
                // The pushed content travels under the key msgCount in the same shape as unread
                // counts.
                map.put("msgCount", msgContent);
                String callbackData = GsonUtil.toJson(map);
                mServerNotifyCallback.onComplete(callbackData);
                MLog.d("qiyu helper server push msg content callback：" + callbackData);
            } else {
                MLog.e("qiyu helper server push msg content error: callback is null");
            }
        } catch (Exception e) {
            MLog.e("qiyu helper server push msg content error: exception");
        }
    }

    /**
     * These lifecycle overrides do nothing; the plugin's state is set only through initialization,
     * events and the exposed functions.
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onNewIntent(Intent data) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    /**
     * 发送通知
     *
     * @param title   标题
     * @param content 内容
     */
    private void showNotification(Context context, String title, String content) {
        try {
            if (null == context) {
                context = mApplicationContext;
            }

            // One fixed channel is used for every local notification; on Android 8.0 and later it
            // is created before notify.
            String channelID = "qiyu_default_channel";
            // The launch intent reopens the app, and CLEAR_TOP with SINGLE_TOP reuses an existing
            // task instead of stacking a new copy.
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getApplicationContext().getPackageName());
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent;

            // Android 12 and later require an explicit mutability flag. Older versions use a
            // one-shot intent that works for a single tap.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_ONE_SHOT);
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelID)
                    .setLargeIcon(ApkUtil.getBitmap(context.getApplicationContext()))
                    .setSmallIcon(ResUtil.getResId(context.getApplicationContext(), "drawable", "ic_launcher"))
                    .setContentTitle(title)
                    .setContentText(content)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // 8.0及以上通知适配
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(channelID, "Helper", NotificationManager.IMPORTANCE_DEFAULT);
                manager.createNotificationChannel(channel);
            }

            // A fixed id means each new push notification replaces the previous one instead of
            // adding another.
            manager.notify(291, builder.build());
        } catch (Exception e) {
            MLog.e("Show qiyu notification failed: ", e);
        }
    }
}
