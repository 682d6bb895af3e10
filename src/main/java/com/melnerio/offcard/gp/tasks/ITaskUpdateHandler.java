package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.util.ICapFile;

/**
 * Interface for allowing sending embedded objects within a task to its parents.
 */
public interface ITaskUpdateHandler {

  /**
   * Updates or sets the task file in the result handler.
   *
   * @param aTaskFile the new Task file
   */
  void setTaskFile(TaskFile aTaskFile);


  /**
   * Updates or sets the macro file in the result handler.
   *
   * @param aTaskFile the new macro file
   */
  void setMacroFile(MacroFile aTaskFile);


  /**
   * Appends the CAP file to the parent update handler.<p>
   * This allows a task to share other embedded tasks with its parents.
   *
   * @param aCapFile The cap file from the embedded item
   */
  void addCapFile(ICapFile aCapFile);
}
