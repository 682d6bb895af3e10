/*
 * Gives a task a display name; getTaskName falls back to the runtime class's simple name when the
 * name is null or empty.
 */
package com.app.core.task.named;

import android.text.TextUtils;

/**
 * 可命名的任务
 */
public abstract class NamedTask {

    public String taskName;

    public NamedTask(){
    }

    public NamedTask(String taskName){
        this.taskName = taskName;
    }

    public String getTaskName(){
        return TextUtils.isEmpty(taskName)?getClass().getSimpleName():taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }
}
