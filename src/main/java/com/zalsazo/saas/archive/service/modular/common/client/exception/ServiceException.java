/*
 * Runtime exception that carries a numeric error code next to its message, so callers can branch
 * on the code without declaring checked exceptions.
 */
package com.zalsazo.saas.archive.service.modular.common.client.exception;

/**
 * 业务异常，携带服务端或客户端的错误代码
 *
 */
public class ServiceException extends RuntimeException {

    private final int code;

    public ServiceException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public ServiceException(int code, String msg, Throwable cause) {
        super(msg, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
