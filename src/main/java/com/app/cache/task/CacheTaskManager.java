package com.app.cache.task;

import com.app.cache.task.base.BaseTaskQueue;

/**
 * 缓存任务管理器（延迟加载）
 *
 */
public class CacheTaskManager extends BaseTaskQueue {

    private String tag = CacheTaskManager.class.getSimpleName();

    /**
     * Always returns the one shared instance; its first call runs the BaseTaskQueue constructor,
     * which starts the pool and the 50 ms poller.
     */
    public static CacheTaskManager initExecutor() {
        return Holder.INSTANCE;
    }

    //静态内部类：因为Holder是私有的，除了initExecutor()之外无法访问它。当第一次加载CacheTaskManager类时不会去初始化INSTANCE
    //只有在第一次调用initExecutor()才会导致INSTANCE初始化，而且JVM会帮你确保INSTANCE只被实例化一次，并且所有后续调用都会返回相同的实例。
    private static final class Holder {
        private static final CacheTaskManager INSTANCE = new CacheTaskManager();
    }


}
