/*
 * The class declares no setters or constructor, so its fields stay null unless something such as a
 * JSON parser fills them from outside.
 */
package com.sq.api;

/**
 * 平台接口的通用应答：{"code":..,"message":..,"data":..}
 */
public class HttpResult<T> {
    /**
     * The code is held as a String, so it is compared as text rather than as a number.
     */
    private String code;
    private String message;
    private T data;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
