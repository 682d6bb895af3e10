/*
 * Runs Job objects in the background through one shared instance. asyncExecute wraps the job in a
 * named, cancellable task and hands it to the cache scheduler's executor. queueExecute passes the
 * job unwrapped to the task launcher's serial submission.
 */
package com.velrovia.vkeyapp.vkeytools.utils;

import com.app.core.task.util.TaskLauncher;
import com.app.core.task.named.NamedRunnable;
import com.app.cache.task.CacheTaskScheduler;
import com.app.core.task.job.Job;
import com.app.core.task.future.CancellableFuture;

public class AsyncTools {

    private static final class AsyncToolsHolder {
        private static final AsyncTools INSTANCE = new AsyncTools();
    }

    private AsyncTools(){}


    public static AsyncTools getInstance(){
        return AsyncToolsHolder.INSTANCE;
    }

    public void asyncExecute(final Job work) {
        // initExecutor() is invoked on every asyncExecute call, before the wrapped job is queued.
        CacheTaskScheduler.initExecutor().execute(new CancellableFuture<>(new NamedRunnable() {
            @Override
            public void run() {
                work.run();
            }
        }));
    }

    public void queueExecute(Job task) {
        TaskLauncher.submitToSerialExecutor(task);
    }


}
