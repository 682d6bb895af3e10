package com.melnerio.offcard.trex.core.internal;

import com.melnerio.offcard.trex.core.logging.NotLogged;

/**
 * This RuntimeError class informs the application that a running thread
 * has terminated due to an uncaught throwable.
 */
@NotLogged
public class ThreadError extends RuntimeError {
	static final long serialVersionUID = -7739135826983477052L;
	private final Thread terminated;

	/**
	 * The message names the thread and the cause's simple class name. Both arguments must be
	 * non-null, because their methods are called here.
	 */
	public ThreadError(final Thread terminated, final Throwable cause) {
		super(("thread \"" + terminated.getName() + "\" terminated with uncaught " + cause.getClass().getSimpleName()), cause);
		this.terminated = terminated;
	}

	public Thread getThread() {
		return this.terminated;
	}
}
