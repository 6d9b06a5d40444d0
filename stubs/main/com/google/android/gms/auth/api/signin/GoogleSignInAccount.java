// Stand-in for Google sign-in's GoogleSignInAccount (Play services not available here): the account
// the host gave in the sign-in result. Its ID token is "idtoken.<id>" unless the host gave one.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    public static final String ID_TOKEN_PREFIX = "idtoken.";

    private final String id;
    private final String displayName;
    private final String idToken;

    public GoogleSignInAccount(String id, String displayName, String idToken) {
        this.id = id;
        this.displayName = displayName;
        this.idToken = idToken;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getIdToken() {
        return idToken;
    }
}
