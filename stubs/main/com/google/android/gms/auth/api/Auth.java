// Stand-in for Google sign-in (Play services auth API, not available here): the sign-in intent is a
// plain Intent the host answers; the account comes from the activity result's data Intent the host
// delivers (extras "id", "name", optional "idToken"); no data means no account.
package com.google.android.gms.auth.api;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public final class Auth {

    /** The action of the sign-in intent GoogleSignInApi hands out. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    public static final Object GOOGLE_SIGN_IN_API = new Object();

    public static final SignInApi GoogleSignInApi = new SignInApi();

    private Auth() {
    }

    public static final class SignInApi {

        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent(ACTION_SIGN_IN);
        }

        /** Signing out always succeeds; the result arrives on the main thread. */
        public PendingStatus signOut(GoogleApiClient client) {
            return new PendingStatus();
        }

        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            String id = data == null ? null : data.getStringExtra("id");
            if (id == null || id.isEmpty()) {
                return new GoogleSignInResult(null);
            }
            String idToken = data.getStringExtra("idToken");
            return new GoogleSignInResult(new GoogleSignInAccount(id, data.getStringExtra("name"),
                    idToken != null ? idToken : GoogleSignInAccount.ID_TOKEN_PREFIX + id));
        }
    }

    public static final class PendingStatus {

        public void setResultCallback(final ResultCallback<Status> callback) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onResult(new Status(0)));
        }
    }
}
