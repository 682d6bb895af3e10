package com.melnerio.offcard.gp.tasks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Task recorder
 */
public class TaskRecorder implements ITaskRecorder {
	
	// *****************************************************************************
	// Fields
	// *****************************************************************************
	
	/**
	 * Recording mode?
	 */
	private boolean _recording = false;

	/**
	 * Started?
	 */
	private boolean _started = false;

	/**
	 * Recorded tasks
	 */
	private List _tasks = new ArrayList();	// List<ITask>
	
	/**
	 * Task filter
	 */
	private Set _filter = new HashSet();	// Set<ITask.class>
	
	/**
	 * Include or exclude tasks specified in the filter?
	 */
	private boolean _exclude = true;
	
	
	// *****************************************************************************
	// Constructor
	// *****************************************************************************
	
	/**
	 * Constructor
	 */
	public TaskRecorder() {
	}
	
	
	// *****************************************************************************
	// Methods
	// *****************************************************************************
	
	/*
	 * @see com.melnerio.offcard.gp.tasks.ITaskRecorder#abort()
	 */
	@Override
	public void abort() {
		// Unlike stop, abort discards the recorded tasks instead of returning them.
		if (_started) {
			_started = false;
			_recording = false;
			_tasks.clear();
		}
	}

	/*
	 * @see com.melnerio.offcard.gp.tasks.ITaskRecorder#isRecording()
	 */
	@Override
	public boolean isRecording() {
		return _recording;
	}

	/*
	 * @see com.melnerio.offcard.gp.tasks.ITaskRecorder#pause()
	 */
	@Override
	public void pause() {
		if (_started)
			_recording = false;
	}
	
	/*
	 * Record a task while recording, if it passes the filter.
	 */
	public void record(ITask task) {
		// Tasks offered while paused or before start are dropped, not buffered. With the default
		// empty filter and exclude true, contains is false, false XOR true is true, so every task
		// is recorded.
		if (_started && _recording) {
			// Record if the task type is in an include filter or not in an exclude filter.
			if (_filter.contains(task.getClass()) ^ _exclude)
				_tasks.add(task);
		}
	}
	
	/*
	 * @see com.melnerio.offcard.gp.tasks.ITaskRecorder#resume()
	 */
	@Override
	public void resume() {
		if (_started)
			_recording = true;
	}
	
	/**
	 * Set the filter for the task types to be recorded.
	 * 
	 * @param taskTypes Array of task types to be [in|ex]cluded or <i>null</i>
	 * @param exclude <i>true</i> for <i>exclude</i> or <i>false</i> for <i>include</i> filter type
	 */
	@Override
	public void setFilter(Class[] taskTypes, boolean exclude) {
		// clear filter types
		_filter.clear();
		// A null taskTypes resets to an empty exclude filter, which records everything; the
		// exclude argument is then ignored.
		_exclude = true;
		
		if (taskTypes != null) {
			for (int i=0; i<taskTypes.length; ++i) {
				_filter.add(taskTypes[i]);
			}
			_exclude = exclude;
		}
	}
	
	/*
	 * @see com.melnerio.offcard.gp.tasks.ITaskRecorder#start()
	 */
	@Override
	public void start() {
		// Starting again discards any unfinished recording.
		_tasks.clear();
		_started = true;
		_recording = true;
	}

	/*
	 * @see com.melnerio.offcard.gp.tasks.ITaskRecorder#stop()
	 */
	@Override
	public ITask[] stop() {
		// Returns null, not an empty array, when no recording was started.
		if (!_started)
			return null;
		
		_started = false;
		_recording = false;
		// The returned array is separate from the internal list, which is cleared next.
		ITask[] tasks = (ITask[]) _tasks.toArray(new ITask[_tasks.size()]);
		_tasks.clear();
		
		return tasks;
	}
	
	/*
	 * @see com.melnerio.offcard.gp.tasks.ITaskRecorder#toggle()
	 */
	@Override
	public void toggle() {
		if (_started)
			_recording = !_recording;
	}
}
