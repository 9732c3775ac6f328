/*
 * execute marks the task RUNNING, calls onPreExecute on the caller's thread, stores the arguments
 * in the worker and submits the FutureTask to the static pool. When the future completes, its done
 * hook posts a message to the main-thread handler. The handler calls finish, and so onPostExecute,
 * for a result, or onCancelled for a cancel. publishProgress goes through the same handler. Status
 * becomes FINISHED only inside finish.
 */
package com.ads.sdk.tool;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs doInBackground on a shared pool and delivers progress, result and cancel callbacks on the
 * main thread through one static handler. Each instance can be executed only once.
 */
public abstract class SimpleAsyncTask<Params, Progress, Result> {
	private static final String TAG = "StatSevice";

	private static final int CORE_POOL_SIZE = 5;
	private static final int MAXIMUM_POOL_SIZE = 128;
	/**
	 * Threads beyond the five core ones exit after ten idle seconds.
	 */
	private static final int KEEP_ALIVE_SECONDS = 10;

	private static final int MESSAGE_POST_RESULT = 0x1;
	private static final int MESSAGE_POST_PROGRESS = 0x2;
	private static final int MESSAGE_POST_CANCEL = 0x3;

	private Context appContext = null;

	private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(10);

	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
		private final AtomicInteger count = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			return new Thread(r, "AsyncTask #" + count.getAndIncrement());
		}
	};

	/**
	 * Five threads start first, and then ten tasks queue, so only the sixteenth concurrent task
	 * starts a sixth thread; once 128 threads are busy and the queue is full, execute throws
	 * RejectedExecutionException under the default policy.
	 */
	private static final ThreadPoolExecutor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);

	private static final InternalHandler sHandler = new InternalHandler(Looper.getMainLooper());

	public enum Status {
		PENDING, RUNNING, FINISHED,
	}

	private volatile Status status = Status.PENDING;
	private final WorkerTask<Params, Result> worker = new WorkerTask<Params, Result>() {
		public Result call() throws Exception {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			return doInBackground(mParams);
		}
	};
	private final FutureTask<Result> future = new FutureTask<Result>(worker) {
		// A cancelled task posts only MESSAGE_POST_CANCEL, so onPostExecute is not called. An
		// interrupt posts a null result. Failures inside doInBackground are rethrown on the pool
		// thread.
		protected void done() {
			Message message;
			Result result = null;
			try {
				// get() doesn't block here, because done runs only after the future has completed.
				result = get();
			} catch (InterruptedException e) {
				Log.w(TAG, e);
			} catch (ExecutionException e) {
				throw new RuntimeException("An error occured while executing doInBackground()", e.getCause());
			} catch (CancellationException e) {
				message = sHandler.obtainMessage(MESSAGE_POST_CANCEL, new AsyncResult<Result>(SimpleAsyncTask.this));
				message.sendToTarget();
				return;
			} catch (Throwable t) {
				throw new RuntimeException("An error occured while executing doInBackground()", t);
			}

			message = sHandler.obtainMessage(MESSAGE_POST_RESULT, new AsyncResult<Result>(SimpleAsyncTask.this, result));
			message.sendToTarget();
		}
	};

	public final SimpleAsyncTask.Status getStatus() {
		return this.status;
	}

	protected abstract Result doInBackground(Params... paramArrayOfParams);

	protected void onPreExecute() {
	}

	protected void onPostExecute(Result result) {
	}

	protected void onProgressUpdate(Progress... values) {
	}

	protected void onCancelled() {
	}

	public final boolean isCancelled() {
		return this.future.isCancelled();
	}

	/**
	 * Delegates to FutureTask.cancel, which returns false once the future has completed; passing
	 * true also interrupts the pool thread running doInBackground.
	 */
	public final boolean cancel(boolean mayInterruptIfRunning) {
		return this.future.cancel(mayInterruptIfRunning);
	}

	/**
	 * Blocks the calling thread until doInBackground ends; a cancelled task throws
	 * CancellationException and a failure surfaces as ExecutionException.
	 */
	public final Result get() throws InterruptedException, ExecutionException {
		return this.future.get();
	}

	public final Result getWithTimeout(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		return this.future.get(timeout, unit);
	}

	public final SimpleAsyncTask<Params, Progress, Result> execute(Params... args) {
		// Only PENDING gets past this check; the switch rejects a second call while RUNNING or
		// after FINISHED.
		if (this.status != Status.PENDING) {
			switch (this.status) {
			case RUNNING:
				throw new IllegalStateException("Cannot execute task: the task is already running.");
			case FINISHED:
				throw new IllegalStateException("Cannot execute task: the task has already been executed " + "(a task can be executed only once)");
			default:
				break;
			}
		}

		this.status = Status.RUNNING;

		onPreExecute();

		// Assigned before submission; handing the future to the executor makes this write visible
		// to the pool thread that reads mParams in call().
		this.worker.mParams = args;
		THREAD_POOL_EXECUTOR.execute(this.future);

		return this;
	}

	/**
	 * Meant to be called from doInBackground; each call posts its own message, so updates reach
	 * the main thread in posting order.
	 */
	protected final void publishProgress(Progress... values) {
		sHandler.obtainMessage(MESSAGE_POST_PROGRESS, new AsyncResult<Progress>(this, values)).sendToTarget();
	}

	private void finish(Result result) {
		// If cancel came after the result was posted but before this ran, onPostExecute receives
		// null.
		onPostExecute(isCancelled() ? null : result);
		this.status = Status.FINISHED;
	}

	private static class InternalHandler extends Handler {
		public InternalHandler(Looper looper) {
			super(looper);
		}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		public void handleMessage(Message msg) {
			SimpleAsyncTask.AsyncResult result = (SimpleAsyncTask.AsyncResult) msg.obj;
			switch (msg.what) {
			case SimpleAsyncTask.MESSAGE_POST_RESULT:
				// The result was wrapped as a one-element varargs array, so index 0 is the result
				// itself, null included.
				result.owner.finish(result.mData[0]);
				break;
			case SimpleAsyncTask.MESSAGE_POST_PROGRESS:
				result.owner.onProgressUpdate(result.mData);
				break;
			case MESSAGE_POST_CANCEL:
				result.owner.onCancelled();
			}
		}
	}

	private static abstract class WorkerTask<Params, Result> implements Callable<Result> {
		Params[] mParams;
	}

	/**
	 * Message payload that pairs the task with a varargs array: one result, the progress values,
	 * or an empty array for a cancel.
	 */
	private static class AsyncResult<Data> {
		final SimpleAsyncTask owner;
		final Data[] mData;

		AsyncResult(SimpleAsyncTask task, Data... data) {
			this.owner = task;
			this.mData = data;
		}
	}

	public Context getContext() {
		return this.appContext;
	}

	public void setContext(Context context) {
		this.appContext = context;
	}

}
