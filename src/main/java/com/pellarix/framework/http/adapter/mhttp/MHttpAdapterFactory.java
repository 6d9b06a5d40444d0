/*
 * Creates one NativeHttpClient at construction and returns that same instance from every
 * getAdapter() call, so setProxy and release reach the client that executes requests. debug
 * defaults to false.
 */
package com.pellarix.framework.http.adapter.mhttp;

import com.pellarix.framework.http.HttpAdapter;
import com.pellarix.framework.http.HttpAdapterFactory;

import nativehttp.NativeHttpClient;

public class MHttpAdapterFactory extends HttpAdapterFactory {

    public boolean debug = false;
    public NativeHttpClient adapter;

    public MHttpAdapterFactory() {
        adapter = new NativeHttpClient(false);
    }

    public MHttpAdapterFactory(boolean debug) {
        this.debug = debug;
        adapter = new NativeHttpClient(this.debug);
    }

    @Override
    public HttpAdapter getAdapter() {
        return adapter;
    }


}
