package com.af.v4.system.common.core.domain;

import com.af.v4.system.common.core.exception.ServiceException;

import org.json.JSONObject;

/**
 * 服务响应
 */
public class R<T> {

    private final int code;

    private final String msg;

    private final T data;

    public R(int code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public JSONObject parseResponseJson() {
        if (code != 200) {
            throw new ServiceException(msg);
        }
        return data instanceof JSONObject json ? json : new JSONObject(String.valueOf(data));
    }
}
