// Stand-in for Firebase's FirebaseAnalytics (Firebase is not available here): keeps and prints every
// event logged and the consent given.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseAnalytics {

    public enum ConsentType {ANALYTICS_STORAGE, AD_STORAGE}

    public enum ConsentStatus {GRANTED, DENIED}

    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();
    private static final List<String> sEvents = new ArrayList<>();

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /** "name {key=value, ...}" of every event logged so far, oldest first (keys sorted). */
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

    public void logEvent(String name, Bundle params) {
        Map<String, Object> values = new TreeMap<>();
        if (params != null) {
            for (String key : params.keySet()) {
                values.put(key, params.get(key));
            }
        }
        String line = name + " " + values;
        synchronized (sEvents) {
            sEvents.add(line);
        }
        System.out.println("Firebase <- " + line);
    }

    public void setConsent(Map<ConsentType, ConsentStatus> consent) {
        System.out.println("Firebase consent " + consent);
    }
}
