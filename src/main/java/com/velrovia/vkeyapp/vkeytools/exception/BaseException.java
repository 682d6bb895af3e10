/*
 * Checked exception holding a message and a string code; an int code becomes its decimal text, so
 * 5 gives "5", and the message also serves as getMessage.
 */
package com.velrovia.vkeyapp.vkeytools.exception;

/**
 * SDK异常基类：携带错误码与错误信息
 */
public class BaseException extends Exception {

	private final String exceptionCode;
	private final String exceptionMsg;

	public BaseException(String msg, int code) {
		this(msg, String.valueOf(code));
	}

	public BaseException(String msg, String code) {
		super(msg);
		this.exceptionMsg = msg;
		this.exceptionCode = code;
	}

	public String getExceptionCode() {
		return exceptionCode;
	}

	public String getExceptionMsg() {
		return exceptionMsg;
	}
}
