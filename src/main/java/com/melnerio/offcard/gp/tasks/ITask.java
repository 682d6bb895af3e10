package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.IXmlNsSerializable;

/**
 * Common interface for all elementary tasks (e.g. AuthenticateTask, InitializeUpdateTask).
 * Every XML based elementary task implements this interface.
 */
public interface ITask extends IXmlNsSerializable {

  /**
   * Returns the name attribute of the task.
   *
   * @return The name attribute
   */
  String getName();


  /**
   * Sets a name for this task. This name attribute contains a simple text that associates an additional information
   * for the task, e.g. a description of the task.
   *
   * @param name The new name for the task
   */
  void setName(String name);


  /**
   * Returns the task as string representation.
   *
   * @param inclResult <code>true</code> returns the task's result (empty if it has none), <code>false</code> the task itself
   * @return        the string representative of the task
   */
  String toString(boolean inclResult);


  /**
   * Returns the task as string representation.
   *
   * @param inclResult <code>true</code> returns the task's result (empty if it has none), <code>false</code> the task itself
   * @param format  The specific task format
   * @return        the string representative of the task
   */
  String toString(boolean inclResult, ITaskFormat format);


  /**
   * Updates the context in the code generation manager.
   *
   * @param aCodeGenerationContext the code generation manager
   */
  void toSourceCode(ITaskCodeGenerationContext aCodeGenerationContext);


  /**
   * Executes the task.
   *
   * @param process The process the processes the tasks
   * @throws com.melnerio.offcard.terminal.TerminalException if the execution failed
   */
  void execute(ITaskEngine process) throws TerminalException;


  /**
   * Registers the specified ITaskUpdateHandler to the task.
   *
   * @param handler the handler to add
   */
  void acceptUpdateHandler(ITaskUpdateHandler handler);
}
