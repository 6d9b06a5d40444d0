// Stand-in for the Unity engine's com.unity3d.player.UnityPlayer (the engine is not available here).
// A plain FrameLayout: the lifecycle calls do nothing, and UnitySendMessage prints the message and
// keeps it so the host (and tests) can read what the game would have received.
package com.unity3d.player;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {

    private static final List<String> sSentMessages = new ArrayList<>();

    public UnityPlayer(Context context, IUnityPlayerLifecycleEvents lifecycleEvents) {
        super(context);
    }

    /**
     * Prints "Unity <- object.method message" and keeps that line.
     */
    public static void UnitySendMessage(String object, String method, String message) {
        String line = "Unity <- " + object + "." + method + " " + message;
        synchronized (sSentMessages) {
            sSentMessages.add(line);
        }
        System.out.println(line);
    }

    /**
     * A copy of the lines sent so far, oldest first.
     */
    public static List<String> sentMessages() {
        synchronized (sSentMessages) {
            return new ArrayList<>(sSentMessages);
        }
    }

    public static void clearSentMessages() {
        synchronized (sSentMessages) {
            sSentMessages.clear();
        }
    }

    public void newIntent(Intent intent) {
    }

    public void lowMemory() {
    }

    public void configurationChanged(Configuration newConfig) {
    }

    public void windowFocusChanged(boolean hasFocus) {
    }

    public boolean injectEvent(KeyEvent event) {
        return false;
    }

    public boolean injectEvent(MotionEvent event) {
        return false;
    }

    public void destroy() {
    }

    public void pause() {
    }

    public void resume() {
    }
}
