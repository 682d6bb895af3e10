/*
 * Appends log entries to dated files in three directories under a root, one each for info, warn
 * and error, and deletes old files there. One shared instance holds the current file for each
 * directory. init creates the directories and picks today's file in each. writeLog, under the
 * instance lock, switches files when the date changes or a file reaches the size limit, then
 * appends the line. Files are named yyyyMMdd.log, and later ones yyyyMMdd(n).log.
 */
package com.pridevik.core;

import android.os.Environment;
import android.util.Log;

import com.pridevik.util.DateUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FileLogger {

	private static final String TAG = FileLogger.class.getSimpleName();
	private static final String CLASS_TAG = FileLogger.class.getClass().getSimpleName();
	public String infoDir;
	/**
	 * Receives every entry, whatever its level; it is replaced on rotation or when the day
	 * changes.
	 */
	private File currentInfoFile;
	
	/**
	 * 10 × 1024 × 1024 = 10,485,760 bytes; a file at or above this size is rotated before the next
	 * write.
	 */
	private Long maxFileSize = 1024L * 1024 * 10;  // 10m file size
	
	/**
	 * short interval delete old log  (infoFile old files and  warnFile old files)
	 */
	public static final Integer SHORT_KEEP_DAYS = 7;
	/**
	 * unless old log (general only error log, and at least long preserved)
	 */
	public static final Integer LONG_KEEP_DAYS = 30;

	private static FileLogger instance;

	/**
	 * Field initializers run before the constructor body, so the constructor passes this value to
	 * init.
	 */
	public String rootDir = Environment.getExternalStorageDirectory()+"/log";
	
	/**
	 * warn log  (warning, in the user operation has not yet arrived but close to  "error" tip )
	 */
	public String warnDir;
	public String errorDir;
	private File errorFile;
	private File warnFile;
	/**
	 * The yyyyMMdd date of the currently selected files; writeLog compares today's date against it
	 * to detect a new day.
	 */
	private String logDay;

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public synchronized static FileLogger getInstance() {
		if (instance == null) {
			instance = new FileLogger();
		}
		return instance;
	}

	/**
	 *  private constructor, singleton method
	 */
	private FileLogger() {
		// With the default root, info files land in <external storage>/log/log, next to warn and
		// error.
		init(rootDir, maxFileSize);
	}

	/**
	 * A null rootDir skips directory setup and cleanup but still reselects the files in the
	 * existing directories, which is how writeLog uses it on a new day. A null or 0 maxFileSize
	 * keeps the current limit.
	 */
	public void init(String rootDir, Long maxFileSize) {
		if (rootDir != null) {  // init if rootDir not null
			infoDir = rootDir + "/log";
			warnDir = rootDir + "/warn";
			errorDir = rootDir + "/error";
			ensureDir(infoDir);
			ensureDir(warnDir);
			ensureDir(errorDir);
			cleanOldLogs(infoDir, SHORT_KEEP_DAYS);
			cleanOldLogs(warnDir, SHORT_KEEP_DAYS);
			cleanOldLogs(errorDir, LONG_KEEP_DAYS);
		}
		if(maxFileSize!=null && maxFileSize!=0){
			this.maxFileSize = maxFileSize;
		}
		currentInfoFile = findLogFile(DateUtil.currentDate(), infoDir);
		errorFile = findLogFile(DateUtil.currentDate(), errorDir);
		warnFile = findLogFile(DateUtil.currentDate(), warnDir);
		logDay = DateUtil.formatDate(DateUtil.currentDate(), "yyyyMMdd");
	}

	private static void ensureDir(String dirPath) {
		File dir = new File(dirPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	/**
	 * Choosing and rotating files happens under the lock, while the appends run after the lock is
	 * released.
	 */
	public boolean writeLog(LogInfo logInfo ) {
		if(logInfo==null){
			Log.i(TAG,CLASS_TAG+ " logInfo:"+logInfo+" 为空,存入日志文件失败.", null);
			return false;
		}
		synchronized(this) {
			// On the first entry of a new day, old files are pruned, and init(null, null) selects
			// that day's files and updates logDay.
			if (!DateUtil.formatDate(DateUtil.currentDate(), "yyyyMMdd").equals(logDay)) {
				cleanOldLogs(infoDir, SHORT_KEEP_DAYS);
				cleanOldLogs(warnDir, SHORT_KEEP_DAYS);
				cleanOldLogs(errorDir, LONG_KEEP_DAYS);
				init(null, null);
			}
			if(logInfo.getLevel() == LogLevel.Error){
				// A null file is looked up again. Otherwise a file at or over the limit is swapped
				// for the next numbered name. Size is checked before writing, so a file can pass
				// the limit by one entry.
				if (errorFile == null) {
					errorFile = findLogFile(DateUtil.currentDate(), errorDir);
				}else {
					if (!isUnderSizeLimit(errorFile)) {
						errorFile = nextRotatedFile(errorFile,errorDir);
					}
				}
			} else if(logInfo.getLevel() ==LogLevel.Warn){
				if (warnFile == null) {
					warnFile = findLogFile(DateUtil.currentDate(), warnDir);
				}else {
					if (!isUnderSizeLimit(warnFile)) {
						warnFile = nextRotatedFile(warnFile,warnDir);
					}
				}
			}else {  // other logs writed the infoFile.
				if (currentInfoFile == null) {
					currentInfoFile = findLogFile(DateUtil.currentDate(), infoDir);
				}else{
					if (!isUnderSizeLimit(currentInfoFile)) {
						currentInfoFile = nextRotatedFile(currentInfoFile,infoDir);
					}
				}
			}
		}
		if (logInfo.getLevel() == LogLevel.Error) {
			// The line is time, level name, " --> ", content. No line ending is added here, so the
			// content must carry its own.
			writeToFile(logInfo.getRecordLogTime()+" "+logInfo.getLevel().name()+" --> "+logInfo.getLogContent(),errorFile);
		} else if(logInfo.getLevel() == LogLevel.Warn) {
			writeToFile(logInfo.getRecordLogTime()+" "+logInfo.getLevel().name()+" --> "+logInfo.getLogContent(),warnFile);
		}
		// Error and warn entries are appended to the info file as well.
		writeToFile(logInfo.getRecordLogTime()+" "+logInfo.getLevel().name()+" --> "+logInfo.getLogContent(),currentInfoFile);
		return false;
	}

	/**
	 * Opens the file in append mode for each call and closes it in finally. Missing parent
	 * directories are created. Any Throwable is printed and yields false.
	 */
	private static boolean writeToFile(String data,File file) {
		Charset encoding = Charset.forName("UTF-8");
		try  { 
		    if(file.exists()) {
	            if(file.isDirectory()) {
	                throw new IOException("File '" + file + "' exists but is a directory");
	            }
	            if(file.canWrite() == false) {
	                throw new IOException("File '" + file + "' cannot be written to");
	            }
	        } else {
	            File parent = file.getParentFile();
	            // mkdirs returns false when the directory already exists, so the isDirectory check
	            // keeps that case from failing.
	            if((parent != null) && (!parent.mkdirs()) && (!parent.isDirectory())) {
	                throw new IOException("Directory '" + parent + "' could not be created");
	            }
	        }
			OutputStream out = new FileOutputStream(file,true);
			try {
				if (data != null) {
					out.write(data.getBytes(encoding == null ? Charset.defaultCharset() : encoding));
				}
			} finally {
				out.close();
			}
			return true;
		} catch(Throwable e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * True while the length is strictly below the limit; a file not yet on disk has length 0.
	 */
	private boolean isUnderSizeLimit(File currentFile) {
		if (currentFile.length() >= maxFileSize) {
			return false;
		} else {
			return true;
		}

	}
	
	/**
	 * Compares modification times and includes subdirectories. Returns an empty array when the
	 * directory is missing or cannot be listed.
	 */
	private static File[] listFilesBefore(File dir,Date lastModified){
		 File[] files = dir.listFiles();
		 List<File> filesResult = new ArrayList<File>();
		 if (files != null) {
			 for(File file:files){
				 Date fileLastModified = new Date(file.lastModified());
				 boolean before = fileLastModified.before(lastModified);
				 if(before){
					 filesResult.add(file);
				 }
			 }
		 }
		 return filesResult.toArray(new File[filesResult.size()]);
	}
	
	/**
	 * Only regular files are removed. A directory's contents are passed back through this method,
	 * but the directory itself stays. The returned list holds only files deleted at this level.
	 */
	public List<File> deleteFiles(File[] files) {
		List<File> deleteFiles = new ArrayList<File>();
		if (files != null) {
			for(File file:files){
				if(file.isFile()){
					 boolean delete = file.delete();
					 if(delete){
						 Log.i(TAG,CLASS_TAG+ " "+file.getName() +" 删除成功.", null);
						 deleteFiles.add(file);
					 }else{
						 Log.i(TAG,CLASS_TAG+ " "+file.getName() +" 删除失败.", null);
					 }
				}else if(file.isDirectory()){
						Log.i(TAG,CLASS_TAG+ " 正常情况不会进入这个分支.", null);
						File[] listFiles = file.listFiles();
						deleteFiles(listFiles);
					}
				}
			}
		Log.i(TAG,CLASS_TAG+ " delete file List:"+deleteFiles+".", null);
		return deleteFiles;
	}

	/**
	 * Matches names starting with the date's yyyyMMdd. One match is returned as is, and no match
	 * gives a new path. With several matches, the result is the last one, in listing order, whose
	 * name has a number in parentheses. File.listFiles gives no defined order.
	 */
	private static File findLogFile(Date currentDate, String infoDir) {
		File infoDirFile  = new File(infoDir);
		File[] files = infoDirFile.listFiles();
		List<File> cantidateFiles = new ArrayList<File>();
		File logFile = null;
		String prefix = DateUtil.formatDate(currentDate, "yyyyMMdd");
		if (files != null) {
			for (File file : files) {
				String fileName = file.getName();
				if(fileName.startsWith(prefix)) {
					cantidateFiles.add(file);
				}
			}
		}
		boolean needNewFile = false ;
		
		if(cantidateFiles.size()>0){
			if(cantidateFiles.size()==1){
				logFile = cantidateFiles.get(0);
			}else{ // 2 multiple condition
				for(File file :cantidateFiles){
					String fileName = file.getName();
					int indexOfL = fileName.indexOf("(");
					if(indexOfL!=-1){
						int indexOfR = fileName.indexOf(")"); // for example 20140202(12).log
						// Parses the text between the first "(" and the first ")", so a name
						// ending in "(12).log" gives 12. Non-numeric text throws
						// NumberFormatException.
						int parseInt = Integer.parseInt(fileName.substring(indexOfL+1,indexOfR));
						if(parseInt >=0 ) {
							logFile = file;
						}
					}
				}
			}
		}else{
			needNewFile = true;
		}
		if (needNewFile) {
			// The file is only named here; writeToFile creates it on the first append.
			logFile = new File(infoDir + "/" + prefix + ".log" );
		}
		return logFile;

	}
	
	
	/**
	 * Takes the first 8 characters as the date prefix and raises the parenthesized number by one:
	 * yyyyMMdd.log becomes yyyyMMdd(1).log, and yyyyMMdd(12).log becomes yyyyMMdd(13).log. It does
	 * not check whether the new name exists.
	 */
	private static File nextRotatedFile(File lastFile,String parentDir) {
		String oldFileName = lastFile.getName();
		String prefix = oldFileName.substring(0, 8);
		int indexOfL = oldFileName.indexOf("(");
		int currentSize = 0;
		if(indexOfL!=-1){
			int indexOfR = oldFileName.indexOf(")");
			currentSize = Integer.parseInt(oldFileName.substring(indexOfL+1,indexOfR));
		}
		File newFile = new File(parentDir +"/"+ prefix +"("+ (currentSize+1)+ ").log" );
		return newFile;
	}
	
	public void cleanOldLogs(String dirName,int keepDays) {
		Calendar currentCalendar = DateUtil.getCurrentCalendar();
		// The cutoff is now minus (keepDays − 1) days at the same time of day. With keepDays 7,
		// files last modified more than six days ago are deleted.
		currentCalendar.add(Calendar.DAY_OF_YEAR, -(keepDays-1));
		Date deleteDate = currentCalendar.getTime();
		File[] deleteFiles = listFilesBefore(new File(dirName), deleteDate);
		deleteFiles(deleteFiles);
	}
	
}
