package com.app.cache.task.base;

import android.util.Log;

import com.app.cache.task.executor.TrackingThreadPoolExecutor;
import com.app.cache.task.thread.NamedThreadFactory;
import com.app.core.task.future.CancellableFuture;
import com.app.core.task.future.ResultDeliveryTask;
import com.app.core.task.job.TaskStatus;
import com.app.core.task.util.ValueUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 基础任务队列管理抽象类。
 *
 */
public  abstract class BaseTaskQueue implements Runnable, RejectedExecutionHandler {

    /**
     * 日志标签
     */
    private static final String tag = BaseTaskQueue.class.getSimpleName();

    /**
     * 阻塞队列
     */
    private LinkedBlockingQueue<Runnable> queue;

    /**
     * 任务缓存队列，提供{@code transFrom : rejectedTasks} 以及 {@code transTo : executor}
     */
    protected final LinkedBlockingQueue<ResultDeliveryTask> rejectedTasks;
    /**
     * 是否允许持续运行的原子性状态
     */
    protected AtomicBoolean running;
    /**
     * 线程池子类，以改进方式追踪当前执行任务
     */
    protected TrackingThreadPoolExecutor executor;
    /**
     * 定时调度（每50毫秒从等待队列中取出任务重新提交）
     */
    protected final ScheduledExecutorService scheduler;

    /**
     * 构造方法:初始化【线程池】和【定时调度处理任务】。
     */
    public BaseTaskQueue() {
        //初始化任务队列状态值为暂停
        running = new AtomicBoolean(false);
        rejectedTasks = new LinkedBlockingQueue<>();

        //初始化线程池
        this.initExecutor();

        //定时调度，每50毫秒将等待队列中的任务取出来重新执行
        this.scheduler = Executors.newScheduledThreadPool(1);
        // While running is false, a polled task goes to addTask, gets TASK_CLOSED and is not
        // re-queued, so it leaves rejectedTasks.
        this.scheduler.scheduleAtFixedRate(this, 0, 50, TimeUnit.MILLISECONDS);
    }

    /**
     * 初始化线程池
     */
    private void initExecutor() {
        //初始化阻塞队列
        queue = new LinkedBlockingQueue<>();

        //初始化线程池
        this.executor = new TrackingThreadPoolExecutor(
                // 缓存空闲线程的超时时间单位（时、分、秒） （重点）
                TimeUnit.MILLISECONDS,

                // 任务缓存队列（无界）
                queue,

                // 线程工厂（创建线程，关键！！！）
                new NamedThreadFactory(),

                // 拒绝策略
                this);

        //预启动所有核心线程
        int i = executor.prestartAllCoreThreads();
        // With one core thread this logs 1; getActiveCount below counts only threads running a
        // task, so it is usually 0 here.
        Log.i(tag, "线程池创建完毕，预启动的线程条数=" + i);
        Log.i(tag, "线程池创建完毕，当前激活的线程条数=" + executor.getActiveCount());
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
        ResultDeliveryTask task;

        //取出等待队列中最老的一个任务（轮询式）
        if ((task = rejectedTasks.poll()) != null) {
            // 执行
            this.addTask(task);
        }
    }

    /**
     * 拒绝执行处理策略-把过于饱和的任务加载到等待队列中
     */
    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        // With one worker and an unbounded queue, rejection occurs only after the pool shuts down;
        // other runnables are dropped.
        if (r instanceof ResultDeliveryTask) {
            this.rejectedTasks.offer((ResultDeliveryTask) r);
        }
    }

    /**
     * 追加新任务
     */
    public synchronized TaskStatus addTask(ResultDeliveryTask r) {
        // Checks run in order and the first match decides the status, so a null task while closed
        // gets TASK_CLOSED. synchronized keeps the checks and execute atomic against other addTask
        // callers, though the worker still drains queue concurrently.
        try {
            // 调动状态
            if (!running.get())
                return TaskStatus.TASK_CLOSED;

            // 判空
            if (ValueUtils.isNull(r)) {
                Log.i(tag, "不能传入为空的任务");
                return TaskStatus.TASK_IS_NULL;
            }


            // 当前任务正在执行
            if (r.getRunning().get()) {
                // This uses the task's own running flag, which is independent of the executor's
                // currentTask.
                Log.i(tag, "任务正在执行:请勿重复添加");
                return TaskStatus.TASK_IS_RUNNING;
            }

            //任务是否执行完毕
            if (r.isDone()) return TaskStatus.TASK_HAVE_DONE;

            //执行中的任务对象（引用地址）
            ResultDeliveryTask taskInPool = (ResultDeliveryTask) executor.getCurrentTask();
            //与正在执行的任务对象内容一致
            if (ValueUtils.isNull(taskInPool) == false) {
                // Compared by equals, so a distinct but equal task counts as already running.
                if (taskInPool.equals(r))
                    return TaskStatus.TASK_EQUAL_VALUE_RUNNING;
            }

            //阻塞队列中包含该任务
            if (queue.contains(r)) return TaskStatus.TASK_IN_BLOCK;


            //等待队列中包含该任务
            if (rejectedTasks.contains(r)) return TaskStatus.TASK_IN_REJECT;

            //提交到线程池执行
            executor.execute(r);
            Log.i(tag, "block队列中个数=" + queue.size() + " ,rejected队列中的个数=" + rejectedTasks.size());

            // SUCCEEDED means handed to the pool, not finished.
            return TaskStatus.SUCCEEDED;

        } catch (Exception e) {
            e.printStackTrace();
            //获取异常信息
            Log.i(tag, "add task fail:" + e.getMessage(), e);
        }

        // Reached only when a check or execute threw; the exception is logged, not rethrown.
        return TaskStatus.TASK_UNKNOWN;
    }

    /**
     * 判断作业队列is running.
     *
     * @return {@code true} is running.
     */
    public boolean isRunning() {
        return running.get();
    }

    /**
     * 设置作业队列的操作状态.
     */
    public void setRunning(boolean newRunState) {
        //期望状态为: !newRunState  更新状态为:newRunState
        running.compareAndSet(!newRunState, newRunState);
    }

}
