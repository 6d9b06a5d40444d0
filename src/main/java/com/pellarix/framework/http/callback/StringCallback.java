package com.pellarix.framework.http.callback;

/**
 * Callback for a text response; progress is ignored.
 */
public abstract class StringCallback extends Callback<String> {

    @Override
    public void onProgress(int percent, long size, boolean completed) {
    }
}
