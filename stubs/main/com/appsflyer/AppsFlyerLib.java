// Stand-in for AppsFlyer's AppsFlyerLib (the AppsFlyer SDK is not available here): keeps and prints
// the key it is started with and every event logged, answers the conversion listener at start (an
// organic install) and each event's listener with success. The AppsFlyer id is made once per
// install and kept in SharedPreferences.
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;

import com.appsflyer.attribution.AppsFlyerRequestListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();
    private static final List<String> sEvents = new ArrayList<>();

    private String mKey;
    private AppsFlyerConversionListener mListener;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    /** "name {values}" of every event logged so far, oldest first. */
    public static List<String> events() {
        synchronized (sEvents) {
            return new ArrayList<>(sEvents);
        }
    }

    public static void clearEvents() {
        synchronized (sEvents) {
            sEvents.clear();
        }
    }

    public void setDebugLog(boolean debug) {
        System.out.println("AppsFlyer debug log " + debug);
    }

    public AppsFlyerLib init(String key, AppsFlyerConversionListener listener, Context context) {
        mKey = key;
        mListener = listener;
        System.out.println("AppsFlyer init " + key);
        return this;
    }

    public void start(Context context) {
        System.out.println("AppsFlyer start " + mKey);
        if (mListener != null) {
            Map<String, Object> conversion = new HashMap<>();
            conversion.put("af_status", "Organic");
            conversion.put("is_first_launch", true);
            mListener.onConversionDataSuccess(conversion);
        }
    }

    public String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appsflyer_standin", Context.MODE_PRIVATE);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + Math.abs(UUID.randomUUID().getMostSignificantBits());
            prefs.edit().putString("uid", uid).commit();
        }
        return uid;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues, AppsFlyerRequestListener listener) {
        String line = eventName + " " + eventValues;
        synchronized (sEvents) {
            sEvents.add(line);
        }
        System.out.println("AppsFlyer <- " + line);
        if (listener != null) {
            listener.onSuccess();
        }
    }
}
