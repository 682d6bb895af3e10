package com.app.cache.task;

import com.app.cache.task.base.AbstractScheduler;

/**
 * 单例模式 IoDH（延迟加载）
 *
 */
public class CacheTaskScheduler extends AbstractScheduler {

    private String tag = CacheTaskScheduler.class.getSimpleName();

    /**
     * Private so Holder.INSTANCE stays the only instance; constructing it starts a thread pool and
     * a scheduler polling every 50 ms.
     */
    private CacheTaskScheduler() {
    }

    public static CacheTaskScheduler initExecutor() {
        return Holder.INSTANCE;
    }

    //静态内部类：因为Holder是私有的，除了initExecutor()之外无法访问它。当第一次加载CacheTaskScheduler类时不会去初始化INSTANCE
    //只有在第一次调用initExecutor()才会导致INSTANCE初始化，而且JVM会帮你确保INSTANCE只被实例化一次，并且所有后续调用都会返回相同的实例。
    private static final class Holder {
        private static final CacheTaskScheduler INSTANCE = new CacheTaskScheduler();
    }


}
