/*
 * Serializable response body with a string code, a message and a generic data payload, each read
 * and written through plain getters and setters; a fresh instance has all three null.
 */
package com.ellerix.common.domain.response;

import java.io.Serializable;

/**
 * @desc 服务返回的响应体
 */
public class ObjectResponse<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private String code;

    private String msg;

    private T data;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
