/*
 * Wraps a NamedRunnable in a FutureTask whose result is always null, so it signals completion and
 * carries no value. Both get methods catch interruption and failure (and, for the timed one,
 * timeout), cancel the task with interruption and return null. cancel returns true once the task
 * is done, unlike the base FutureTask.
 */
package com.app.core.task.future;

import androidx.annotation.NonNull;

import com.app.core.task.named.NamedRunnable;
import com.app.core.task.named.NamedTask;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class CancellableFuture<T> extends FutureTask<T> implements TaskFuture<T> {
	
	NamedTask task;

	public CancellableFuture(@NonNull NamedRunnable r) {
		super(r,null);
		this.task = r;
	}

	@Override
	public T get() {
		T t = null;
		try {
			t =  super.get();
		} catch (InterruptedException e) {
			cancelTask();
			e.printStackTrace();
		} catch (ExecutionException e) {
			cancelTask();
			e.printStackTrace();
		}
		return t;
	}

	@Override
	public T get(long timeout, @NonNull TimeUnit unit) {
		T t = null;
		try {
			t = super.get(timeout, unit);
		} catch (InterruptedException e) {
			cancelTask();
			e.printStackTrace();
		} catch (ExecutionException e) {
			cancelTask();
			e.printStackTrace();
		} catch (TimeoutException e) {
			cancelTask();
			e.printStackTrace();
		}
		return t;
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		// A finished task returns true without calling super, so the caller can't tell a completed
		// task from one it cancelled.
		if (!isDone()){
			if (!super.cancel(mayInterruptIfRunning)){
				return false;
			}
		}
		return true;
	}

	public boolean cancelTask(){
		return cancel(true);
	}

	@Override
	public boolean isCancelled() {
		return super.isCancelled();
	}

	@Override
	public boolean runAndReset() {
		return super.runAndReset();
	}

	@Override
	public int hashCode() {
		// A constant hash stays consistent with equals, which falls back to Object identity.
		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof CancellableFuture){
			return super.equals(obj);
		}
		return false;
	}
}
