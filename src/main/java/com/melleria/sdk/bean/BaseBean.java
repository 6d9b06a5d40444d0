/*
 * Generic server response envelope with status, message and untyped data. Because data is an
 * Object, its runtime type is whatever the deserializer produced, and message may itself need a
 * second JSON parse.
 */
package com.melleria.sdk.bean;

/**
 * 服务器通用返回：{"status": ..., "message": ..., "data": ...}；message 常为一段 JSON 文本
 */
public class BaseBean {

    private String status;
    private String message;
    private Object data;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
