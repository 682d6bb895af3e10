/*
 * Holds one log entry: its level, a preformatted time string and the message text, which
 * FileLogger joins into one line and routes to a file by level.
 */
package com.pridevik.core;

import com.pridevik.core.bean.BaseBean;

public class LogInfo extends BaseBean<LogInfo> {
	/**
	 * A null level makes FileLogger treat the entry as info.
	 */
	private LogLevel level;  
	protected String recordLogTime ;
	protected String logContent;
	public String getRecordLogTime() {
		return recordLogTime;
	}
	public void setRecordLogTime(String recordLogTime) {
		this.recordLogTime = recordLogTime;
	}
	public String getLogContent() {
		return logContent;
	}
	public void setLogContent(String logContent) {
		this.logContent = logContent;
	}
	
	public LogLevel getLevel() {
		return level;
	}
	public void setLevel(LogLevel level) {
		this.level = level;
	}
	
	@Override
	public String toString(){
		return "LogInfo [level="+level +", recordLogTime="+recordLogTime+", logConent="+logContent+"]";
	}
	
}
