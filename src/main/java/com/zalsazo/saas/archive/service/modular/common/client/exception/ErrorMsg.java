/*
 * Lists error kinds, each pairing a numeric code with a message, and turns either a listed kind or
 * a caller-supplied code and message into a thrown ServiceException.
 */
package com.zalsazo.saas.archive.service.modular.common.client.exception;

/**
 * 异常信息枚举类
 *
 *
 */
public enum ErrorMsg {
    /**
     * 未知异常
     */
    UNKNOWN(-1, "未知异常"),
    /**
     * 无效Token
     */
    INVALID_TOKEN(1001, "无效的访问令牌"),

    /**
     * 无效签名
     */
    INVALID_SIGN(1002, "无效的签名"),

    /**
     * 未登记客户端无法访问
     */
    UNKNOWN_CLIENT(1003, "未知的认证信息"),

    /**
     * 未知服务或未授权访问
     */
    HAS_NO_AUTH(1004, "没有访问接口的权限"),

    /**
     * 返回错误
     */
    RESPONSE_PARSE_ERROR(2003, "返回结果格式错误"),

    /**
     * 客户端调用异常
     */
    CLIENT_INVOKE_ERROR(2004, "客户端调用异常");

    private final int code;
    private final String msg;

    ErrorMsg(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }


    /**
     * Never returns normally, because it always throws. The ServiceException return type only lets
     * a caller write throw ErrorMsg.X.throwException() so the compiler treats that branch as
     * ended.
     */
    public ServiceException throwException() throws ServiceException {
        throw new ServiceException(this.code, this.msg);
    }

    public ServiceException throwException(Throwable throwable) throws ServiceException {
        throw new ServiceException(this.code, this.msg, throwable);
    }

    /**
     * Static variants throw with any code and message the caller passes, for errors that fit none
     * of the listed kinds.
     */
    public static ServiceException throwException(int code, String msg) throws ServiceException {
        throw new ServiceException(code, msg);
    }

    public static ServiceException throwException(int code, String msg, Throwable throwable) throws ServiceException {
        throw new ServiceException(code, msg, throwable);
    }
}
