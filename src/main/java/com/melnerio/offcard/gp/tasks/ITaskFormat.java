package com.melnerio.offcard.gp.tasks;

/**
 * Used for compact toString() representation of an ITask.
 */
public interface ITaskFormat {
}
