package com.pellarix.framework.http.adapter.httpconnection;

import com.pellarix.framework.http.HttpAdapter;
import com.pellarix.framework.http.HttpAdapterFactory;

import http.RequestDispatcher;

public class HttpConnectionAdapterFactory extends HttpAdapterFactory {

    /**
     * Read on every getAdapter() call, so a change affects only adapters created afterwards.
     */
    public boolean debug = false;

    public HttpConnectionAdapterFactory() {

    }

    public HttpConnectionAdapterFactory(boolean debug) {
        this.debug = debug;
    }

    /**
     * Builds a new RequestDispatcher with the current debug flag on each call. Nothing is cached
     * here.
     */
    @Override
    public HttpAdapter getAdapter() {
        return new RequestDispatcher(debug);
    }

}
