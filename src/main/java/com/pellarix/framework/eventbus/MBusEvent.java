/*
 * Generic event carrying a message type string and a payload; MBus matches it by raw class only,
 * so subscribers must check msgType themselves.
 */
package com.pellarix.framework.eventbus;

/**
 * 通用事件：订阅者按 msgType 区分
 */
public class MBusEvent<T> {

    private String msgType;
    private T data;

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
