/*
 * Tests BaseTaskQueue and ResultDeliveryTask under Robolectric, reading the queue's
 * package-visible scheduler, executor and rejectedTasks fields directly because the test shares
 * their package.
 */
package com.app.cache.task.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.app.core.task.base.BaseTask;
import com.app.core.task.future.ResultDeliveryTask;
import com.app.core.task.job.TaskStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseTaskQueueTest {

    @Test
    public void taskRefusedByTheStoppedPoolWaitsInTheRejectedQueue() {
        BaseTaskQueue queue = new BaseTaskQueue() {
        };
        // The queue is marked running while both pools are stopped, so addTask sees a running
        // queue whose executor refuses the work.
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
        // addTask still reports SUCCEEDED for the refused task, which is then held in
        // rejectedTasks instead of being lost.
        assertEquals(TaskStatus.SUCCEEDED, queue.addTask(task));
        assertTrue(queue.rejectedTasks.contains(task));
    }

    @Test
    public void onlyACancelledTaskReportsCancellation() {
        ResultDeliveryTask<String, String, String> waiting = new ResultDeliveryTask<>(new DoneTask());
        // Cancelling before run succeeds and returns true.
        assertTrue(waiting.cancel(true));
        assertTrue(waiting.isCancelled());
        ResultDeliveryTask<String, String, String> finished = new ResultDeliveryTask<>(new DoneTask());
        // run executes process in the test thread, so get returns "done" at once without blocking.
        finished.run();
        assertEquals("done", finished.get());
        assertFalse(finished.isCancelled());
    }

    /**
     * Minimal task whose process ignores its arguments and returns "done", and whose onResult does
     * nothing.
     */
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
