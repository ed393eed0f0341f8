/*
 * Immutable envelope for one API reply, holding the code, the message and a typed data payload.
 */
package com.zalsazo.saas.archive.service.modular.common.client.result;

/**
 * 接口返回结果：{"code": …, "msg": …, "data": …}
 *
 */
public class Result<T> {

    /**
     * 成功代码
     */
    public static final int CODE_SUCCESS = 0;

    private final int code;
    private final String msg;
    private final T data;

    public Result(int code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    /**
     * The argument order is data then msg, which is the reverse of the constructor's msg then
     * data; the code is set to CODE_SUCCESS, 0.
     */
    public static <T> Result<T> success(T data, String msg) {
        return new Result<>(CODE_SUCCESS, msg, data);
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
