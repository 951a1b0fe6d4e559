package com.jalvanex.abelib.task;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Runnable that wraps a FutureTask. doWork runs on the thread that calls run(), and every callback
 * is posted to the main thread.
 */
public abstract class Task<TParams, TProgress, TResult> implements Runnable, Prioritizable {

	private static final String TAG = "Task";
	
	private static Handler handler;

	private int mPriority;

	private WorkerCallable mWorkerCallable;

	private CallbackFutureTask mFutureTask;

	public Task() {
		// One handler, bound to the main looper, is shared by all tasks, so callbacks reach the UI
		// thread whichever thread built the task.
		if (Task.handler == null) {
			Task.handler = new Handler(Looper.getMainLooper());
		}
		mWorkerCallable = new WorkerCallable();
		mFutureTask = new CallbackFutureTask(mWorkerCallable);
	}

	@Override
	public void run() {
		mFutureTask.run();
	}

	/**
	 * done() still fires after a cancel and reports onTaskCancelled. A cancel before run() means
	 * doWork never runs and onTaskStart is never posted.
	 */
	public final boolean cancel(boolean mayInterruptIfRunning) {
		return mFutureTask.cancel(mayInterruptIfRunning);
	}

	public boolean isCancelled() {
		return mFutureTask.isCancelled();
	}

	private void postFailure(final Exception e) {
		// Posts the error runnable on the UI thread
		Task.handler.post(new Runnable() {
			@Override
			public void run() {
				// Reports the exception doWork() threw
				e.printStackTrace();
				Task.this.onTaskFailed(e);
			}
		});
	}

	private void postCancellation(final Exception e) {
		// Posts the cancellation runnable on the UI thread
		Task.handler.post(new Runnable() {
			@Override
			public void run() {
				e.printStackTrace();
				Task.this.onTaskCancelled(e);
			}
		});
	}

	private void postCompletion(final TResult result) {
		// Posts the success runnable on the UI thread
		Task.handler.post(new Runnable() {
			@Override
			public void run() {
				Task.this.onTaskCompleted(result);
			}
		});
	}

	private void postStart() {
		// Posts the start runnable on the UI thread
		Task.handler.post(new Runnable() {
			@Override
			public void run() {
				Task.this.onTaskStart();
			}
		});
	}

	@Override
	public int getPriority() {
		return mPriority;
	}

	public void setPriority(int priority) {
		mPriority = priority;
	}

	protected abstract TResult doWork() throws Exception;

	protected abstract void onTaskStart();

	protected abstract void onTaskCompleted(TResult result);

	protected abstract void onTaskFailed(Exception e);

	protected abstract void onTaskCancelled(Exception e);

	private class WorkerCallable implements Callable<TResult> {

		@Override
		public TResult call() throws Exception {
			// Posted before doWork on the same handler queue, so onTaskStart always reaches the UI
			// thread before the completion or failure callback.
			postStart();
			return doWork();
		}

	}

	private class CallbackFutureTask extends FutureTask<TResult> {

		public CallbackFutureTask(Callable<TResult> callable) {
			super(callable);
		}

		@Override
		protected void done() {
			// Runs the callback, which will run on the UI thread
			try {				
				// get() does not wait here, since done() runs after the future has finished. An
				// ExecutionException wraps what doWork threw, so onTaskFailed gets the wrapper and
				// not the cause.
				TResult result = get();
				Log.e(TAG,"postCompletion");
				postCompletion(result);
			} catch (InterruptedException e) {
				// Executing thread interrupted while waiting.
				Log.e(TAG,"InterruptedException postFailure");
				postFailure(e);
			} catch (ExecutionException e) {
				// doWork() threw an exception.
				Log.e(TAG,"ExecutionException postFailure");
				postFailure(e);
			} catch (CancellationException e) {
				// Task cancelled
				Log.e(TAG,"CancellationException postCancellation");
				postCancellation(e);
			} catch (Exception t) {
				// Generic unknown exception. We log an error and assume it
				// failed.
				Log.e(TAG, "An unexpected error occured while executing doWork().", t);
				postFailure(t);
			}
		}

	}

}
