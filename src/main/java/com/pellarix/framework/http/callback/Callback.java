/*
 * Receiver an adapter reports to: an error with a code, a typed response, or progress.
 */
package com.pellarix.framework.http.callback;

public abstract class Callback<R> {

    public abstract void onError(Throwable t, long code);

    public abstract void onResponse(R r, long code, double connectTime, double totalTime);

    public abstract void onProgress(int percent, long size, boolean completed);
}
