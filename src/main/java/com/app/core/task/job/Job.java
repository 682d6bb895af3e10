/*
 * A unit of work that TaskLauncher wraps and submits to an executor.
 */
package com.app.core.task.job;

 /**
 * 可执行任务
 */
public interface Job{
	    void run();
 }
