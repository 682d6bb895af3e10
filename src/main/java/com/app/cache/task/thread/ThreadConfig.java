package com.app.cache.task.thread;

import android.text.TextUtils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程属性配置
 *
 */
public final class ThreadConfig {

    /**
     * 线程名称序号（原子性）
     */
    private final static AtomicInteger counter = new AtomicInteger(1);

    /**
     * 线程组名称
     */
    String groupName;

    /**
     * 线程名称
     */
    String threadName;

    /**
     * 是否是守护线程
     */
    boolean daemon;

    /**
     * 线程优先级
     */
    int priority;

    /**
     * 获取线程组名称
     */
    public final String getGroupName() {
        //优先使用配置名
        return TextUtils.isEmpty(groupName) ? Thread.currentThread().getThreadGroup().getName() : groupName;
    }

    /**
     * 获取线程名称
     */
    public final String getThreadName() {
        //优先使用配置名
        threadName = TextUtils.isEmpty(threadName) ? getGroupName() + "_thread_" + counter.getAndIncrement() : threadName;
        // The generated name is stored in threadName, so later calls return the same name. For
        // example, a group "main" gives "main_thread_1" once per config.
        return threadName;
    }

}
