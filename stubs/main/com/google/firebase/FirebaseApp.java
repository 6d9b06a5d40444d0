// Stand-in for Firebase's FirebaseApp (Firebase is not available here): keeps the application
// context it is initialized with, for the other Firebase stand-ins.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp sApp;

    private final Context mContext;

    private FirebaseApp(Context context) {
        mContext = context;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (sApp == null) {
            sApp = new FirebaseApp(context.getApplicationContext());
            System.out.println("Firebase initializeApp");
        }
        return sApp;
    }

    public static synchronized FirebaseApp getInstance() {
        if (sApp == null) {
            throw new IllegalStateException("FirebaseApp is not initialized");
        }
        return sApp;
    }

    public Context getApplicationContext() {
        return mContext;
    }
}
