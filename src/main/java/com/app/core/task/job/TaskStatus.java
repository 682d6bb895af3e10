package com.app.core.task.job;

/**
 * 任务提交结果枚举类
 */
public enum  TaskStatus {

        /**
        * 执行成功
        */
        SUCCEEDED,
        /**
         * 任务为空
         */
        TASK_IS_NULL,
        /**
        * 任务正在执行
        */
        TASK_IS_RUNNING,
        /**
        * 任务已经执行完毕，结束
        */
        TASK_HAVE_DONE,
        /**
         * 相同的任务正在执行
         */
         TASK_EQUAL_VALUE_RUNNING,
        /**
        * 任务被阻塞
        */
        TASK_IN_BLOCK,
        /**
        * 任务被拒绝
        */
        TASK_IN_REJECT,
        /**
        * 任务已关闭
        */
        TASK_CLOSED,
        /**
        * 未知情况
        */
        TASK_UNKNOWN
    }
