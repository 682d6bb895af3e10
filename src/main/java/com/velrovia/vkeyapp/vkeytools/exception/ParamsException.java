/*
 * Exception for argument errors that passes its message and an int or String code to
 * BaseException.
 */
package com.velrovia.vkeyapp.vkeytools.exception;

public class ParamsException extends BaseException {

	public ParamsException (String msg,int code){
		super(msg, code);
	}

	public ParamsException (String msg,String code){
		super(msg, code);
	}

}
