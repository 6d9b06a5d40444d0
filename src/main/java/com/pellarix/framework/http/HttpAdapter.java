package com.pellarix.framework.http;

import com.pellarix.framework.http.callback.Callback;

/**
 * Transport that HttpManager delegates proxy setup, request execution and release to.
 */
public interface HttpAdapter {
    void setProxy2(String proxy);

    void execute2(RequestParams params, Callback call);

    void release2();


}
