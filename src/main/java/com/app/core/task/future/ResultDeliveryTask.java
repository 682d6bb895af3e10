/*
 * Runs a BaseTask as a FutureTask and delivers its outcome to a listener on the main thread. When
 * the task finishes or is cancelled, done posts this wrapper and the result to one shared
 * main-looper handler. The result is null if the task was cancelled or failed. The handler then
 * calls the listener given to setListener. Equality and hashing go through the wrapped BaseTask,
 * so wrappers of equal tasks match.
 */
package com.app.core.task.future;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import com.app.core.task.base.BaseTask;
import com.app.core.task.util.ValueUtils;

import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
  在任务完成后将结果投递到主线程回调的FutureTask
 */
public class ResultDeliveryTask<Target,Params,Result> extends FutureTask<Result> implements TaskFuture<Result> {

	private static final String TAG = ResultDeliveryTask.class.getSimpleName();
	/**
	 * Created lazily under the class lock by getHandler and shared by every instance.
	 */
	private static MainThreadHandler handler;
	
	private final BaseTask<Target,Params,Result> baseTask;//提交执行的任务
	//任务是否正在运行
	AtomicBoolean running = new AtomicBoolean(false);
	/**
	 * BaseTask.execute2 sets this before submission; if it is null, the result is dropped.
	 */
	private ResultListener<Result> listener;

	public ResultDeliveryTask(BaseTask<Target,Params,Result> baseTask) {
		super(baseTask);
		this.baseTask = baseTask;
	}

	@Override
	public synchronized void run() {
		// done is called inside super.run, so running is still true while the result is posted.
		running.compareAndSet(false,true);
		super.run();
		running.compareAndSet(true,false);
	}
	
	public AtomicBoolean getRunning(){
		return running;
	}

	/**
	 *@return 返回执行结果result
	 */
	@Override
	public Result get() {
		// Returns null when interrupted or when process threw; the exception is printed and not
		// rethrown.
		Result result = null;
		try {
			result = super.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public Result get(long timeout, @NonNull TimeUnit unit) {
		Result result = null;
		try {
			result = super.get(timeout,unit);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		if (!isDone()){
			// 如果任务尚未完成，则取消任务
			if (!super.cancel(mayInterruptIfRunning)){
				// 取消任务失败
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isCancelled() {
		return super.isCancelled();
	}

	@Override
	public boolean runAndReset() {
		return super.runAndReset();
	}

	// 任务结束后将结果投递到主线程
	@Override
	protected void done() {
		Log.i(TAG,"WrapperTask2.done:async task execute finished");
		// get can't block here because done is called only after completion, and the isCancelled
		// check is needed because get would throw CancellationException on a cancelled task.
		postResult(isCancelled() ? null : get());
	}

	@Override
	public int hashCode() {
		return Objects.hash(baseTask);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ResultDeliveryTask)) {
			return false;
		}
		if (obj==this){
			return true;
		}
		ResultDeliveryTask<Target, Params, Result> resultTask = (ResultDeliveryTask<Target, Params, Result>) obj;
		// This defers to BaseTask.equals, so wrappers of tasks with an equal target and equal
		// params are equal.
		return baseTask.equals(resultTask.baseTask);
	}

	private Result postResult(Result result) {
		// The message carries this wrapper so the handler can call back the right listener, and
		// what code 1 selects the result branch.
		ResultMessage<Result> message = new ResultMessage<>(this,result);
		// 将结果发送到主线程
		getHandler().obtainMessage(1,message).sendToTarget();
		return result;
	}
	private static Handler getHandler() {
		// Locking on the class ensures that only one handler is created, even if several tasks
		// finish at once.
		synchronized (ResultDeliveryTask.class){
			if (handler==null){
				handler = new MainThreadHandler(Looper.getMainLooper());
			}
			return handler;
		}
	}

	private static class ResultMessage<Result> {

		final ResultDeliveryTask task;
		final Result result;

		ResultMessage(ResultDeliveryTask task, Result result) {
			this.task = task;
			this.result = result;
		}
	}

	private static class MainThreadHandler extends Handler {
		public MainThreadHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			ResultMessage message = (ResultMessage) msg.obj;
			// Only code 1 calls notifyListener, so listeners run on the main looper; code 2 and
			// other codes only log.
			switch (msg.what){
				case 1:
				Log.i(TAG,"handle message result");
				message.task.notifyListener(message.result);
				break;
				case 2:
				Log.i(TAG,"handle message progress");
				break;
				default:
				Log.i(TAG,"handle message default");
				break;
			}
		}
	}

	private void notifyListener(Result result) {
		if (!ValueUtils.isNull(listener)){
			listener.onResult(result);
		}
	}

	public interface ResultListener<Result>{
		void onResult(Result result);
	}

	public void setListener(ResultListener<Result> listener) {
		this.listener = listener;
	}
}
