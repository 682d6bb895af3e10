/*
 * SDK initialization failure built from a message and a code, or copied from a ResponseHeader's
 * message and code; a factory supplies a generic default with code "1".
 */
package com.velrovia.vkeyapp.vkeytools.exception;

import com.velrovia.vkeyapp.vkeytools.beans.ResponseHeader;

public class SdkInitException extends BaseException {

	public SdkInitException(String msg, int code) {
		super(msg, code);
	}

	public SdkInitException(String msg, String code) {
		super(msg, code);
	}

	public SdkInitException(ResponseHeader head) {
		super(head.getMsg(), head.getCode());
	}

	public static SdkInitException getDefaultInitSDKException() {
		return new SdkInitException("init sdk error", "1");
	}
}
