package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.terminal.TerminalException;

/**
 * Common interface for executing a single task.
 */
public interface ITaskInvoker {
  /**
   * Executes the specified task.
   *
   * @param aTask The task to execute
   * @throws com.melnerio.offcard.terminal.TerminalException if the execution failed
   */
  void execute(ITask aTask) throws TerminalException;
}
