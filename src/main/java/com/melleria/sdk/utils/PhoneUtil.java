/*
 * Collects device details from Android system services: area, OS and model, identifiers and screen
 * size, plus helpers for full screen, locale and dp conversion. mArea is shared static state, and
 * getArea only ever moves it to "1". getAndroidId and getMac fall back to the host context through
 * orHost, so they work even when given a null context.
 */
package com.melleria.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;

import com.melleria.base.BaseManager;
import com.melleria.base.utils.KVUtil;
import com.melleria.base.utils.PreCheck;
import com.pellarix.framework.log.MLog;

import java.util.Locale;
import java.util.UUID;

/**
 * 设备信息工具，取值均来自系统接口，不访问网络
 */
public class PhoneUtil {

    /**
     * 手机地区："0" 大陆，"1" 海外，"3" 未知（登录前走大陆检测地址确定）
     */
    public static String mArea = "3";

    /**
     * 初始化手机地区：SIM 卡或网络的国家码为非中国时定为海外 "1"；中国或取不到时保持原值，
     * 由登录前的大陆检测决定
     */
    public static String getArea() {
        try {
            Context context = BaseManager.getInstance().getHostContext();
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // SIM country first, then the network's; both come back as lower-case ISO country
            // codes or empty.
            String country = tm.getSimCountryIso();
            if (PreCheck.isAnyBlank(country)) {
                country = tm.getNetworkCountryIso();
            }
            // A missing code or "cn" leaves mArea as it is, so a later call never moves an
            // overseas result back. For example, "fr" sets "1", while "cn" on a first call keeps
            // "3".
            if (!PreCheck.isAnyBlank(country) && !"cn".equalsIgnoreCase(country)) {
                mArea = "1";
            }
        } catch (Exception e) {
            // A null host context or telephony service throws here, and the current value is kept.
            MLog.e(e);
        }
        MLog.d("手机地区：" + mArea);
        return mArea;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceMODEL() {
        return Build.MODEL;
    }

    public static String getSerialno() {
        return Build.SERIAL;
    }

    public static String getAndroidId(Context context) {
        // May return null; getUniqueSerial treats null and blank alike.
        return Settings.Secure.getString(orHost(context).getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * 取不到时返回 ""；Android 6.0 起系统对应用统一返回 02:00:00:00:00:00
     */
    public static String getMac(Context context) {
        try {
            // The Wi-Fi service comes from the application context, so no Activity is held by it.
            WifiManager wm = (WifiManager) orHost(context).getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm.getConnectionInfo();
            if (info != null && info.getMacAddress() != null) {
                return info.getMacAddress();
            }
        } catch (Exception e) {
            MLog.e(e);
        }
        return "";
    }

    /**
     * 插件尚未 init（如游戏 onCreate 中即取设备信息）时用宿主上下文
     */
    private static Context orHost(Context context) {
        return context != null ? context : BaseManager.getInstance().getHostContext();
    }

    /**
     * 屏幕分辨率，如 "1080*2340"
     */
    public static String getResolution(Context context) {
        // Values follow the current orientation, so a landscape activity reports the larger number
        // first.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels + "*" + dm.heightPixels;
    }

    /**
     * 设备唯一标识：优先 androidId，取不到时用首次生成并保存在默认 KV 中的 UUID
     */
    public static String getUniqueSerial(Activity activity) {
        String androidId = null;
        // A failed system lookup is logged, and the code falls through to the stored UUID.
        try {
            androidId = getAndroidId(activity);
        } catch (Exception e) {
            MLog.e(e);
        }
        if (!PreCheck.isAnyBlankOrNull(androidId)) {
            return androidId;
        }
        KVUtil.KV kv = KVUtil.getKVService().getDefaultKV();
        String serial = kv.getString("unique_serial");
        // The UUID is made once and stored, so later calls on the same install return the same
        // value until the KV data is cleared.
        if (PreCheck.isAnyBlank(serial)) {
            serial = UUID.randomUUID().toString();
            kv.putString("unique_serial", serial);
        }
        return serial;
    }

    /**
     * 隐藏状态栏和导航栏（沉浸式全屏），activity 为空时不处理
     */
    public static void setFullScreen(Activity activity) {
        if (activity == null) {
            return;
        }
        // IMMERSIVE_STICKY lets a swipe show the bars briefly before they hide again. The LAYOUT
        // flags lay content out as if the bars were absent, so it does not jump when they appear.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * 切换 context 资源使用的语言
     */
    public static void setLanguage(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        // Updates only the Resources of the given context.
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    public static int dp2px(Context context, int dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.625 gives
        // 26.25 + 0.5 = 26.75, so 26 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
