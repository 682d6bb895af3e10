package com.melnerio.offcard.gp.tasks;

import java.util.EventListener;

/**
 * Listener interface for observing the process of the task execution.
 *
 * @see TaskEvent
 */
public interface ITaskListener extends EventListener {

  /**
   * Method that is invoked when a task is going to be executed.
   *
   * @param aEvent The task event
   */
  void taskExecuting(TaskEvent aEvent);


  /**
   * method that is invoked when a task was executed successfully.
   *
   * @param aEvent The task event
   */
  void taskExecuted(TaskEvent aEvent);


  /**
   * Method that is invoked when a task was executed unsuccessfully.
   *
   * @param aEvent The task event containing the exception that caused the error
   */
  void taskFailed(TaskEvent aEvent);
}
