// Stand-in for the Qiyu customer-service library's com.qiyukf.unicorn.api.Unicorn (its server can't
// be had here). Keeps the visitor, the language and the listeners; opening the service screen is
// recorded (and printed) instead of showing one. The host or a test plays the service's part with
// simulateUnreadCount and simulatePushMessage, which reach the listeners.
package com.qiyukf.unicorn.api;

import android.content.Context;

import com.qiyukf.nimlib.sdk.RequestCallback;
import com.qiyukf.unicorn.api.msg.OnPushMessageListener;
import com.qiyukf.unicorn.api.msg.PushMessageExtension;
import com.qiyukf.unicorn.api.msg.UnicornMessageBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Unicorn {

    private static volatile YSFUserInfo sUserInfo;
    private static volatile String sLanguage;
    private static final List<UnreadCountChangeListener> sUnreadListeners = new CopyOnWriteArrayList<>();
    private static final List<OnPushMessageListener> sPushListeners = new CopyOnWriteArrayList<>();
    private static final List<String> sOpenedScreens = new CopyOnWriteArrayList<>();

    public static void init(Context context, String appKey, YSFOptions options, UnicornImageLoader imageLoader) {
        System.out.println("Qiyu init appKey=" + appKey);
    }

    public static void toggleNotification(boolean on) {
    }

    public static void setLocalLanguage(String language, String area) {
        sLanguage = language + "-" + area;
    }

    public static void setUserInfo(YSFUserInfo userInfo) {
        sUserInfo = userInfo;
    }

    public static void setUserInfo(YSFUserInfo userInfo, RequestCallback<Void> callback) {
        sUserInfo = userInfo;
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    public static void openServiceActivity(Context context, String title, ConsultSource source) {
        String userId = sUserInfo == null ? null : sUserInfo.userId;
        sOpenedScreens.add(title);
        System.out.println("Qiyu service screen \"" + title + "\" user=" + userId + " language=" + sLanguage);
    }

    public static void addUnreadCountChangeListener(UnreadCountChangeListener listener, boolean add) {
        if (add) {
            sUnreadListeners.add(listener);
        } else {
            sUnreadListeners.remove(listener);
        }
    }

    public static void addPushMessageListener(OnPushMessageListener listener) {
        sPushListeners.add(listener);
    }

    // ---- the host's side ----

    /** The visitor last set (null after a logout). */
    public static YSFUserInfo userInfo() {
        return sUserInfo;
    }

    /** "language-area" last set, e.g. "en-US". */
    public static String language() {
        return sLanguage;
    }

    /** The titles of the service screens opened so far, oldest first. */
    public static List<String> openedScreens() {
        return new ArrayList<>(sOpenedScreens);
    }

    /** The service's unread count changes to count: every unread listener is told. */
    public static void simulateUnreadCount(int count) {
        for (UnreadCountChangeListener listener : sUnreadListeners) {
            listener.onUnreadCountChange(count);
        }
    }

    /** The service pushes a text message: every push listener gets it. */
    public static void simulatePushMessage(String text) {
        for (OnPushMessageListener listener : sPushListeners) {
            listener.onReceive(UnicornMessageBuilder.buildTextMessage(UnicornMessageBuilder.getSessionId(), text), new PushMessageExtension());
        }
    }
}
