package com.app.cache.task.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.app.cache.task.CacheTaskManager;
import com.app.core.task.base.BaseTask;
import com.app.core.task.future.ResultDeliveryTask;
import com.app.core.task.job.TaskStatus;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseTaskQueueTest {

    @Test
    public void taskRefusedByTheStoppedPoolWaitsInTheRejectedQueue() {
        BaseTaskQueue queue = new BaseTaskQueue() {
        };
        queue.setRunning(true);
        queue.scheduler.shutdownNow();
        queue.executor.shutdown();
        ResultDeliveryTask<String, String, String> task = new ResultDeliveryTask<>(new BaseTask<String, String, String>() {
            @Override
            public String process(String... params) {
                return "done";
            }

            @Override
            public void onResult(String result) {
            }
        });
        assertEquals(TaskStatus.SUCCEEDED, queue.addTask(task));
        assertTrue(queue.rejectedTasks.contains(task));
    }

    @Test
    public void onlyACancelledTaskReportsCancellation() {
        ResultDeliveryTask<String, String, String> waiting = new ResultDeliveryTask<>(new DoneTask());
        assertTrue(waiting.cancel(true));
        assertTrue(waiting.isCancelled());
        ResultDeliveryTask<String, String, String> finished = new ResultDeliveryTask<>(new DoneTask());
        finished.run();
        assertEquals("done", finished.get());
        assertFalse(finished.isCancelled());
    }

    @Test
    public void execute2RunsTheTaskWithItsArguments() throws InterruptedException {
        CacheTaskManager manager = CacheTaskManager.initExecutor();
        boolean wasRunning = manager.isRunning();
        manager.setRunning(true);
        try {
            AtomicReference<String> seen = new AtomicReference<>();
            CountDownLatch ran = new CountDownLatch(1);
            BaseTask<String, String, String> task = new BaseTask<String, String, String>() {
                @Override
                public String process(String... params) {
                    seen.set(params == null ? null : params[0]);
                    ran.countDown();
                    return seen.get();
                }

                @Override
                public void onResult(String result) {
                }
            };
            assertEquals(TaskStatus.SUCCEEDED, task.execute2("first"));
            assertTrue(ran.await(10, TimeUnit.SECONDS));
            assertEquals("first", seen.get());
        } finally {
            manager.setRunning(wasRunning);
        }
    }

    private static class DoneTask extends BaseTask<String, String, String> {
        @Override
        public String process(String... params) {
            return "done";
        }

        @Override
        public void onResult(String result) {
        }
    }
}
