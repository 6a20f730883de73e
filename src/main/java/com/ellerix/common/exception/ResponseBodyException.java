/*
 * Unchecked exception pairing an error code with its message; the test expects both to come back
 * as the returned response's code and msg.
 */
package com.ellerix.common.exception;

/**
 * @desc 业务异常，携带返回给调用方的错误码和错误信息
 */
public class ResponseBodyException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String errCode;

    public ResponseBodyException(String errCode, String message) {
        super(message);
        this.errCode = errCode;
    }

    public String getErrCode() {
        return errCode;
    }
}
