package com.pellarix.framework.http;

/**
 * Supplies the HttpAdapter that HttpManager sends requests through.
 */
public abstract class HttpAdapterFactory {
    public abstract HttpAdapter getAdapter();
}
