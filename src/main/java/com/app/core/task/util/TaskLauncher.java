/*
 * Wraps a Job in an anonymous NamedRunnable and then a CancellableFuture, hands it to an executor,
 * and returns the future so it can be cancelled. The two methods differ only in the executor they
 * use: the cache task scheduler or the logging task manager.
 */
package com.app.core.task.util;

import com.pridevik.core.Logger2;
import com.app.cache.task.CacheTaskScheduler;
import com.app.cache.task.LoggingTaskManager;
import com.app.core.task.future.CancellableFuture;
import com.app.core.task.future.TaskFuture;
import com.app.core.task.job.Job;
import com.app.core.task.named.NamedRunnable;

/**
 *将Job封装为可取消的任务并提交给执行器
 */
public class TaskLauncher{

    private static final String TAG = TaskLauncher.class.getSimpleName();

    public static TaskFuture<Void> submitToExecutor(Job job) {
        // A null job is logged and returns null instead of a future, so callers must check the
        // result before cancelling.
        if (job==null){
            Logger2.warn(TAG,"work is null.");
            return null;
        }
        NamedRunnable runnable = new NamedRunnable() {
            @Override
            public final void run() {
                job.run();
            }
        };
        // The future itself is executed, so cancel and get act on the object the caller receives.
        CancellableFuture<Void> task = new CancellableFuture<>(runnable);
        CacheTaskScheduler.initExecutor().execute(task);
        return task;
    }
    public static TaskFuture<Void> submitToSerialExecutor(Job job){
        if (job==null){
            Logger2.warn(TAG,"work is null.");
            return null;
        }
        NamedRunnable runnable = new NamedRunnable() {
            @Override
            public final void run() {
                job.run();
            }
        };
        CancellableFuture<Void> task = new CancellableFuture<>(runnable);
        LoggingTaskManager.getInstance().execute(task);
        return task;
    }
}
