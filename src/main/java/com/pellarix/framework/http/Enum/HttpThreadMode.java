/*
 * The two threads on which a request result can be delivered.
 */
package com.pellarix.framework.http.Enum;

/**
 * 请求结果回调所在线程
 */
public enum HttpThreadMode {
    MAIN,
    BACKGROUND
}
