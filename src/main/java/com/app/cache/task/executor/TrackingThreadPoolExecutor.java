package com.app.cache.task.executor;

import com.app.core.task.util.ValueUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 线程池（可追踪当前正在执行的任务）
 *
 */
public final class TrackingThreadPoolExecutor extends ThreadPoolExecutor {
    /**
     * 当前任务
     */
    private AtomicReference<Runnable> currentTask = new AtomicReference();

    /**
     * 构造方法
     */
    public TrackingThreadPoolExecutor(TimeUnit unit,
                                      BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory,
                                      RejectedExecutionHandler handler) {
        // Exactly one worker, so at most one task runs at a time and a single currentTask slot
        // suffices. Keep-alive 0 has no effect because core threads do not time out here.
        super(
                // 核心线程数
                1,

                // 最大线程数
                1,

                // 缓存空闲线程的超时时间
                0,

                // 缓存空闲线程的超时时间单位（时、分、秒）
                unit,

                // 任务缓存队列
                workQueue,

                // 线程工厂
                threadFactory,

                // 拒绝策略
                handler);
    }

    /**
     * 当前线程执行前要做的事情
     */
    @Override
    protected final void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        // Only fills an empty slot; if the previous task's slot was not cleared, it is kept.
        currentTask.compareAndSet(null, r);
    }

    /**
     * 当前线程执行后要做的事情
     */
    @Override
    protected final void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        //若暂存的仍是该任务，则置为null
        currentTask.compareAndSet(r, null);
    }

    /**
     * 获取当前任务
     *
     */
    public final synchronized Runnable getCurrentTask() {
        // Returns the task now on the worker thread, or null between tasks once afterExecute has
        // cleared the slot.
        if (ValueUtils.isNull(currentTask)) {
            return null;
        } else {
            return currentTask.get();
        }
    }

}
