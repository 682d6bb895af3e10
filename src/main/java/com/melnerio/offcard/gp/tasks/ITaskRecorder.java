package com.melnerio.offcard.gp.tasks;

/**
 * The interface for recording tasks of an engine.
 */
public interface ITaskRecorder {
  void start();

  /**
   * Ends recording and returns the recorded tasks.
   */
  ITask[] stop();

  void pause();

  void resume();

  void toggle();

  void abort();

  boolean isRecording();

  void setFilter(Class[] aTasksToExclude, boolean aExclude);
}
