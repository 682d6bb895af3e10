package com.pridevik.core;

import android.util.Log;

import com.app.core.task.util.TaskLauncher;
import com.pridevik.util.DateUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Logger util.
 */
public class Logger2 {

    private static final String TAG = Logger2.class.getSimpleName();

    private static LogLevel level;

    static{
        Log.i(TAG, "Logger load finish.");
        TaskLauncher.submitToExecutor(LogWorker.getInstance());
        level = LogLevel.Verbose;
    }

    /**
     * init logger setting.
     * @param rootDir the root dir.
     * @param maxFileSize the max file size (bytes)
     * @param level the log level
     */
    public static void init(String rootDir,Long maxFileSize,LogLevel level){
    	// The new threshold applies to later calls only. The level must not be null, because every
    	// call reads its value.
    	FileLogger.getInstance().init(rootDir,maxFileSize);
        Logger2.level = level;
    }

    /**
     * log in debug mode.
     * @param tag the tag.
     * @param msg the msg string.
     * @param outFile if write msg to file.
     */
    public static void debug(String tag, String msg,boolean outFile) {
    	// Passes when the message level is at least the threshold. For example, threshold Warn(4)
    	// blocks Debug(2).
    	if(LogLevel.Debug.getValue()>=level.getValue()){
    		Log.d(tag, nullToEmpty(msg));
    		saveLog(LogLevel.Debug, msg, outFile);
    	}
    }

    /**
     * log in verbose mode.
     * @param tag the tag.
     * @param msg the msg string.
     * @param outFile if write msg to file.
     */
    public static void verbose(String tag, String msg,boolean outFile) {
    	if(LogLevel.Verbose.getValue()>=level.getValue()){
    		Log.v(tag, nullToEmpty(msg));
    		saveLog(LogLevel.Verbose, msg, outFile);
    	}
    }

    /**
     * log in info mode.
     * @param tag the tag.
     * @param msg the msg string.
     * @param outFile if write msg to file.
     */
	public static void info(String tag, String msg,boolean outFile) {
		if(LogLevel.Info.getValue()>=level.getValue()){
			Log.i(tag, nullToEmpty(msg));
			saveLog(LogLevel.Info, msg, outFile);
		}
	}


    /**
     * log in info mode.
     * @param tag the tag.
     * @param msg the msg string.
     * @param tr the Throwable need print out.
     */
    public static void info(String tag, String msg,Throwable tr) {
    	if(LogLevel.Info.getValue()>=level.getValue()){
    		// When tr is given, the file receives the stack trace instead of msg.
    		if(tr!=null){
    			Log.e(tag, nullToEmpty(msg),tr);
    			ByteArrayOutputStream out = new ByteArrayOutputStream();
    			// printStackTrace writes into the buffer with the default charset, and toString
    			// decodes with the same one.
    			tr.printStackTrace(new PrintStream(out));
    			saveLog(LogLevel.Error, out.toString(), true);
    		}else{
    			Log.e(tag, nullToEmpty(msg));
    			saveLog(LogLevel.Error, msg, true);
    		}
    	}
    }

    /**
     * log in warn mode.
     * @param tag the tag.
     * @param msg the msg string.
     */
    public static void warn(String tag, String msg) {
    	if(LogLevel.Warn.getValue()>=level.getValue()){
    		Log.w(tag, nullToEmpty(msg));
    		saveLog(LogLevel.Warn, msg, true);
    	}
    }

    /**
     * log in warn mode.
     * @param tag the tag.
     * @param msg the msg string.
     * @param tr the Throwable need print out.
     */
    public static void warn(String tag, String msg,Throwable tr) {
    	if(LogLevel.Warn.getValue()>=level.getValue()){
    		if(tr!=null){
    			Log.w(tag, nullToEmpty(msg),tr);
    			ByteArrayOutputStream out = new ByteArrayOutputStream();
    			tr.printStackTrace(new PrintStream(out));
    			saveLog(LogLevel.Warn, out.toString(), true);
    		}else{
    			Log.w(tag, nullToEmpty(msg));
    			saveLog(LogLevel.Warn, msg, true);
    		}
    	}
    }


    /**
     * log in error mode.
     * @param tag the tag.
     * @param msg the msg string.
     */
    public static void error(String tag, String msg) {
    	if(LogLevel.Error.getValue()>=level.getValue()){
    		Log.e(tag, nullToEmpty(msg));
    		saveLog(LogLevel.Error, msg,true);
    	}
    }


    /**
     * log in error mode.
     * @param tag the tag.
     * @param msg the msg string.
     * @param tr the Throwable need print out.
     */
    public static void error(String tag, String msg,Throwable tr) {
    	if(LogLevel.Error.getValue()>=level.getValue()){
    		if(tr!=null){
    			Log.e(tag, nullToEmpty(msg),tr);
    			ByteArrayOutputStream out = new ByteArrayOutputStream();
    			tr.printStackTrace(new PrintStream(out));
    			saveLog(LogLevel.Error, out.toString(), true);
    		}else{
    			Log.e(tag, nullToEmpty(msg));
    			saveLog(LogLevel.Error, msg, true);
    		}
    	}
    }
    
    /**
     * Console output happens in the callers. This only queues the entry when outFile is true, and
     * Warn and Error callers always pass true.
     */
    public static void saveLog(LogLevel level,String msg,boolean outFile){
    	if(outFile){
			LogInfo logInfo = new LogInfo();
			logInfo.setLevel(level);
			logInfo.setRecordLogTime(DateUtil.formatCurrentTime());
			// A null msg is stored as "null". The newline is added here because writeToFile adds
			// none.
			logInfo.setLogContent(String.valueOf(msg)+ "\n");
			LogWorker logWorker = LogWorker.getInstance();
			logWorker.enqueue(logInfo );
    	}
    }

    /**
     * Keeps android.util.Log calls from receiving null.
     */
    public static String nullToEmpty(String str){
        return str==null?"":str;
    }
}
