package com.app.cache.task;

import com.app.cache.task.base.BaseScheduler;

/**
 * 日志任务管理器（延迟加载）
 *
 */
public class LoggingTaskManager extends BaseScheduler {

    private String tag = LoggingTaskManager.class.getSimpleName();

    /**
     * The first call builds the instance, starting a single-thread pool and a polling scheduler
     * that ticks every 50 ms.
     */
    public static LoggingTaskManager getInstance() {
        return Holder.INSTANCE;
    }

    //静态内部类：因为Holder是私有的，除了getInstance()之外无法访问它。当第一次加载LoggingTaskManager类时不会去初始化INSTANCE
    //只有在第一次调用getInstance()才会导致INSTANCE初始化，而且JVM会帮你确保INSTANCE只被实例化一次，并且所有后续调用都会返回相同的实例。
    private static final class Holder {
        private static final LoggingTaskManager INSTANCE = new LoggingTaskManager();
    }

}
