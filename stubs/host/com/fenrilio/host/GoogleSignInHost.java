// Plays the Google sign-in screen for the sign-in stand-in: answers the sign-in the app started
// (startActivityForResult with Auth.ACTION_SIGN_IN) by delivering the activity result, which the
// activity forwards to the SDK's plugs.
package com.fenrilio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.Auth;

import org.robolectric.shadows.ShadowActivity;

public class GoogleSignInHost {

    /** The user picks the Google account id / name. False when no sign-in is waiting. */
    public static boolean signIn(Activity activity, String id, String name) {
        Intent data = new Intent();
        data.putExtra("id", id);
        data.putExtra("name", name);
        return answer(activity, Activity.RESULT_OK, data);
    }

    /** The user backs out of the sign-in. False when no sign-in is waiting. */
    public static boolean cancel(Activity activity) {
        return answer(activity, Activity.RESULT_CANCELED, null);
    }

    private static boolean answer(Activity activity, int resultCode, Intent data) {
        ShadowActivity shadow = shadowOf(activity);
        for (ShadowActivity.IntentForResult started; (started = shadow.getNextStartedActivityForResult()) != null; ) {
            if (Auth.ACTION_SIGN_IN.equals(started.intent.getAction())) {
                shadow.receiveResult(started.intent, resultCode, data);
                return true;
            }
        }
        return false;
    }
}
