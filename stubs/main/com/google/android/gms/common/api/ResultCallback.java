// Stand-in for Google sign-in's ResultCallback (Play services not available here).
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
