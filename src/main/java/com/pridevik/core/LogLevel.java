/*
 * Severity levels, with values rising from 1 for Verbose to 5 for Error.
 */
package com.pridevik.core;

public enum LogLevel {
	Verbose(1),
	Debug(2),
	Info(3),
	Warn(4),
	Error(5)
	;

	private int value;
	
	private LogLevel(int value){
		this.value = value;
	}
	
	public final int getValue(){
		return value;
	}
}
