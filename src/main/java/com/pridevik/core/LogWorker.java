/*
 * Runs a loop that takes queued log entries one at a time and hands them to the shared FileLogger.
 * File writes happen off the callers' threads, in the order the entries were queued.
 */
package com.pridevik.core;

import android.util.Log;

import com.app.core.task.job.Job;

import java.util.concurrent.LinkedBlockingQueue;

public class LogWorker implements Job {

	private static final String TAG = LogWorker.class.getSimpleName();
	private static LogWorker instance;
    private LinkedBlockingQueue<LogInfo> queue = new LinkedBlockingQueue<LogInfo>();
    private boolean running = true;

    public synchronized static LogWorker getInstance() {
        if (instance == null) {
            instance = new LogWorker();
        }
        return instance;
    }

	@Override
	public void run() {
		Log.i(TAG, "log thread start.");
		FileLogger fileLogger = FileLogger.getInstance();
		LogInfo logInfo = null;
		while (isRunning()) {
			Log.i(TAG, "log thread running.");
			try {
				// Blocks until an entry is available.
				logInfo = queue.take();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (logInfo != null) {
				fileLogger.writeLog(logInfo);
			}
		}
		Log.i(TAG, "log thread end.");
	}

	public void enqueue(LogInfo logInfo) {
		// The queue is unbounded, so add never blocks or fails for capacity; a null entry throws
		// NullPointerException.
		queue.add(logInfo);
	}
	public boolean isRunning() {
		return running;
	}
}
