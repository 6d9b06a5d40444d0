/*
 * Functional interface for handing back one value of type T.
 */
package com.pellarix.framework.callback;

/**
 * 单一结果回调
 */
public interface SingleCall<T> {
    void call(T data);
}
