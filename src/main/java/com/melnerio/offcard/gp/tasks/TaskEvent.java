package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.open.CardAppletProxy;

/**
 * A <code>TaskEvent</code> object is send to an instance of
 * {@link ITaskUpdateHandler}
 * to indicate execution status of an {@link ITask} object.
 * @see ITaskUpdateHandler
 * @see ITask
 */
public class TaskEvent {
	private ITask _task;
	private CardAppletProxy _selectedCardApplet;
	/**
	 * Null unless the three-argument constructor was used. Task and selected applet may also be
	 * null, since neither is checked.
	 */
	private Exception _exception;

	public TaskEvent(ITask task, CardAppletProxy selected) {
		_task = task;
		_selectedCardApplet = selected;
	}

	public TaskEvent(ITask task, CardAppletProxy selected, Exception cause) {
		_task = task;
		_selectedCardApplet = selected;
		_exception = cause;
	}

	public ITask getTask() {
		return _task;
	}

	public CardAppletProxy getSelectedCardApplet() {
		return _selectedCardApplet;
	}

	public Exception getException() {
		return _exception;
	}
}
