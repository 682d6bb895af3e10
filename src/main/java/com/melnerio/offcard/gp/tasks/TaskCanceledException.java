package com.melnerio.offcard.gp.tasks;

/**
 * A <code>TaskCanceledException</code> is thrown to indicate that
 * a currently performed operation of class <code>Task</code>
 * has been canceled. The operation has been performed only partially.
 * @see Task
 */
public class TaskCanceledException extends RuntimeException {
	private static final long serialVersionUID = -5050595816856052965L;

	public TaskCanceledException() {
		super();
	}

	public TaskCanceledException(String message) {
		super(message);
	}

	public TaskCanceledException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * A null exception gives an empty message and a null cause. Otherwise the message is
	 * e.toString().
	 */
	public TaskCanceledException(Exception e) {
		super((e == null) ? "" : e.toString(), e);
	}
}
