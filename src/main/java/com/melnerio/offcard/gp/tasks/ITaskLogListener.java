package com.melnerio.offcard.gp.tasks;

import java.util.EventListener;

/**
 * The listeners that observe the TaskLogModel.
 */
public interface ITaskLogListener extends EventListener {

  /**
   * Method that is invoked when the model has been reset.
   */
  void modelChanged();


  /**
   * Method that is invoked when a task has been added to the model.
   *
   * @param aElement The added task log model
   */
  void taskAdded(TaskLogElement aElement);


  /**
   * Method that is invoked when a new APDU has been added to the model.
   *
   * @param aElement the added APDU
   */
  void apduAdded(ApduLogElement aElement);


  /**
   * Method that is invoked when the state of the task has changed.
   *
   * @param aLog The updated task log model
   */
  void taskUpdated(TaskLogElement aLog);


  /**
   * Method that is invoked when the model element has been removed from the model.
   *
   * @param aTask The removed task
   */
  void taskRemoved(TaskLogElement aTask);
}
