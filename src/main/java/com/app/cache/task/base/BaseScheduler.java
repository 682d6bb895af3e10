package com.app.cache.task.base;

import com.app.cache.task.thread.NamedThreadFactory;
import com.app.core.task.future.CancellableFuture;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 轮询执行异步任务的自管理模式（连续不断接纳新任务）
 * 任务的size()限制（数量不限制）
 *
 */
public abstract class BaseScheduler implements Runnable, RejectedExecutionHandler {

    /**
     * 线程池（SingleThreadExecutor）
     */
    protected ThreadPoolExecutor executor;

    /**
     * 定时调度（每50毫秒从等待队列中取出任务重新提交）
     */
    protected final ScheduledExecutorService scheduler;


    /**
     * 队列，泛型定义为具体的 Runnable 类型
     */
    private LinkedBlockingQueue<Runnable> queue;

    /**
     * 任务缓存队列 © rejectedTasks,
     * 提供{@code transFrom : rejectedTasks} 以及 {@code transTo : executor}
     */
    protected final LinkedBlockingQueue<CancellableFuture> rejectedTasks;

    /**
     * 构造方法
     */
    public BaseScheduler() {
        //初始化阻塞队列
        queue = new LinkedBlockingQueue<>();
        // Separate from queue: queue is the pool's own work queue, rejectedTasks holds rejected
        // tasks awaiting retry.
        rejectedTasks = new LinkedBlockingQueue<>();

        //初始化线程池
        this.executor = new ThreadPoolExecutor(
                // 核心线程数
                1,

                // 最大线程数
                1,

                // 缓存空闲线程的超时时间(重点)
                0,

                // 缓存空闲线程的超时时间单位（时、分、秒） （重点）
                TimeUnit.MILLISECONDS,

                // 任务缓存队列（无界）
                queue,

                // 线程工厂（创建线程，关键！！！）
                new NamedThreadFactory(),

                // 拒绝策略
                this);

        // 定时调度，每50毫秒将等待队列中的任务取出来重新执行
        this.scheduler = Executors.newScheduledThreadPool(1);
        // Every 50 ms, this moves at most one task from rejectedTasks into the pool.
        this.scheduler.scheduleAtFixedRate(this, 0, 50, TimeUnit.MILLISECONDS);
    }

    /**
     * Called by the scheduler thread, not by the pool.
     */
    @Override
    public void run() {
        // 定义一个任务
        CancellableFuture task;

        // 从等待队列取出一个任务（轮询式）
        if ((task = this.rejectedTasks.poll()) != null) {
            // 执行
            this.execute(task);
        }
    }

    /**
     * 拒绝执行处理策略-把过于饱和的任务加载到等待队列中
     */
    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
        // With one worker and an unbounded work queue, the pool rejects only after shutdown, so
        // this queue fills only then. Non-CancellableFuture runnables are dropped.
        if (r instanceof CancellableFuture) {
            this.rejectedTasks.offer((CancellableFuture) r);
        }
    }

    /**
     * 执行任务
     */
    public final synchronized void execute(CancellableFuture r) {
        // 当前任务正在等待
        if (this.rejectedTasks.contains(r)) {
            // Already waiting for retry; the next poll resubmits it.
            return;
        }
        // 提交到线程池执行
        this.executor.execute(r);
    }

}
