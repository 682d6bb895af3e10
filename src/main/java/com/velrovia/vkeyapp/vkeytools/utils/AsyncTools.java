package com.velrovia.vkeyapp.vkeytools.utils;

import com.app.cache.task.queue.SerialTaskQueue;
import com.app.cache.task.runnable.TaskRunnable;
import com.app.cache.task.CacheTaskScheduler;
import com.app.cache.task.work.WorkTask;
import com.app.cache.task.wrapper.TaskWrapper;

public class AsyncTools {

    private static final class AsyncToolsHolder {
        private static final AsyncTools INSTANCE = new AsyncTools();
    }

    private AsyncTools(){}


    public static AsyncTools getInstance(){
        return AsyncToolsHolder.INSTANCE;
    }

    /**
     * The work is captured and only dereferenced inside the wrapper when the executor runs it, so
     * a null work fails there rather than here.
     */
    public void asyncExecute(final WorkTask work) {
        CacheTaskScheduler.initExecutor().execute(new TaskWrapper<>(new TaskRunnable() {
            @Override
            public void run() {
                work.run();
            }
        }));
    }

    /**
     * This hands the task over as given, without the TaskRunnable and TaskWrapper used by
     * asyncExecute.
     */
    public void queueExecute(WorkTask task) {
        SerialTaskQueue.submitToSerialExecutor(task);
    }


}
