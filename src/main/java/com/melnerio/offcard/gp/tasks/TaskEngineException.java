package com.melnerio.offcard.gp.tasks;

/**
 * A <code>TaskEngineException</code> is thrown to indicate a non-card related
 * error or exception in class <code>Task</code> implementation.
 * @see Task
 * @see ITaskEngine
 */
public class TaskEngineException extends RuntimeException {
	private static final long serialVersionUID = 5021802343401621716L;

	public TaskEngineException() {
		super();
	}

	public TaskEngineException(String message) {
		super(message);
	}

	public TaskEngineException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * A null exception gives an empty message and a null cause. Otherwise the message is
	 * e.toString().
	 */
	public TaskEngineException(Exception e) {
		super((e == null) ? "" : e.toString(), e);
	}
}
