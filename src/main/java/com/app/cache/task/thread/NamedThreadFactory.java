package com.app.cache.task.thread;

import androidx.annotation.NonNull;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 生成线程名字的线程工厂
 *
 */
public final class NamedThreadFactory implements ThreadFactory {

    /**
     * 线程个数统计（原子性）
     */
    private AtomicInteger threadNumber = new AtomicInteger(1);

    /**
     * 线程配置项
     */
    ThreadConfig config = null;

    /**
     * @see ThreadFactory#newThread(Runnable)
     */
    @Override
    public final Thread newThread(@NonNull Runnable r) {
        Thread thread;

        //有线程配置项时按配置创建线程
        if (config != null) {
            // Each thread gets a new ThreadGroup under the creating thread's group. Stack size 0
            // means the platform default. getThreadName stores its name in config, so all threads
            // from one config share it.
            thread = new Thread(
                    //线程组
                    new ThreadGroup(config.getGroupName()),

                    //子线程任务
                    r,

                    //线程名称
                    config.getThreadName(),

                    //当前线程需要新分配的JVM栈大小
                    0);

            //thread中的配置项
            thread.setDaemon(config.daemon);
            //未配置优先级时使用普通优先级
            if (config.priority <= 0) {
                // 5 equals Thread.NORM_PRIORITY and is written back into the shared config.
                // setPriority throws IllegalArgumentException above 10.
                config.priority = 5;
            }
            thread.setPriority(config.priority);
        }
        //无配置项时使用默认线程组和名称
        else {
            // The counter starts at 1: "thread——1", "thread——2", and so on.
            thread = new Thread(
                    //线程组
                    new ThreadGroup("CommonThreadFactory_test"),

                    //子线程任务
                    r,

                    //线程名称
                    "thread——" + threadNumber.getAndIncrement(),

                    //当前线程需要新分配的JVM栈大小
                    0);
        }

        // 返回
        return thread;
    }
}
