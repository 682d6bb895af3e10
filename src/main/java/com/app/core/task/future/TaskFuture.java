package com.app.core.task.future;

/**
 * 执行任务的Future接口
 */
public interface TaskFuture<T> {
}
