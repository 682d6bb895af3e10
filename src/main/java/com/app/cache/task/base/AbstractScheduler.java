package com.app.cache.task.base;

import com.app.cache.task.thread.NamedThreadFactory;
import com.app.core.task.future.CancellableFuture;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 任务管理器(抽象类)抽象模板模式
 *
 */
public abstract class AbstractScheduler implements Runnable, RejectedExecutionHandler {

    /**
     * 任务缓存队列
     */
    protected final LinkedBlockingQueue<CancellableFuture> rejectedTasks = new LinkedBlockingQueue<CancellableFuture>();

    /**
     * 队列，泛型定义为所有类型的父类（不明确指定）
     */
    private BlockingQueue queue;

    /**
     * 线程池
     */
    protected ThreadPoolExecutor executor;

    /**
     * 定时调度（每50毫秒从等待队列中取出任务重新提交）
     */
    protected final ScheduledExecutorService scheduler;

    /**
     * 构造方法
     */
    public AbstractScheduler() {

        // 初始化线程池
        this.initExecutor();

        // 定时调度，每50毫秒将等待队列中的任务取出来重新执行
        this.scheduler = Executors.newScheduledThreadPool(1);
        // Every 50 ms, this moves at most one task from rejectedTasks back to the pool, on its own
        // scheduler thread separate from the pool.
        this.scheduler.scheduleAtFixedRate(this, 0, 50, TimeUnit.MILLISECONDS);
    }

    /**
     * 初始化线程池
     */
    private void initExecutor() {
        // 初始化阻塞队列
        queue = new ArrayBlockingQueue(3);

        /**
         * 线程池
         *
         * 核心线程数、存活最大线程数、空闲线程生存时长、生存时长单位、任务缓存队列、线程工厂（详见线程工厂类说明）、拒绝执行策略
         */
        executor = new ThreadPoolExecutor(

                2,
                5,
                5000, TimeUnit.SECONDS,

                //任务缓存队列 【容量限制为3】
                queue,

                //线程工厂 【详见线程工厂类说明】
                new NamedThreadFactory(),

                //拒绝执行策略 【被拒绝的任务放入 rejectedTasks】
                this);
    }

    /**
     * @see Runnable#run()
     */
    @Override
    public void run() {

        // 执行
        this.runNext();
    }

    /**
     * 定时循环执行下一个任务
     */
    void runNext() {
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
        // With 2 core threads, 5 max and a queue of 3, rejection starts once 5 threads run and 3
        // tasks wait, i.e. at the 9th concurrent task. Rejected runnables that are not
        // CancellableFuture are dropped.
        if (r instanceof CancellableFuture) {
            // The unbounded queue always accepts; the task is retried on a later 50 ms tick, one
            // per tick.
            this.rejectedTasks.offer((CancellableFuture) r);
        }
    }

    /**
     * 执行任务
     */
    public synchronized void execute(CancellableFuture r) {
        // 当前任务正在等待
        if (this.rejectedTasks.contains(r)) {
            // A task waiting for retry is not submitted twice; run() polls it off the queue before
            // resubmitting, so the check then passes.
            return;
        }
        // 提交到线程池执行
        this.executor.execute(r);
    }

}
