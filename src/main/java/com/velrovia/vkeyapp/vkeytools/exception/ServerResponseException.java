/*
 * Exception for server reply failures that forwards a message and an int or String code to
 * BaseException.
 */
package com.velrovia.vkeyapp.vkeytools.exception;

public class ServerResponseException extends BaseException {

	public ServerResponseException(String msg, int code) {
		super(msg, code);
	}

	public ServerResponseException(String msg, String code) {
		super(msg, code);
	}

}
