package com.ads.sdk.tool;

/**
 * A SimpleAsyncTask whose work is runDownload, on the pool, and whose result goes to onPostResult,
 * on the main thread.
 */
public abstract class AsyncTaskBase<Params, Progress, Result> extends SimpleAsyncTask<Params, Progress, Result> {

	@Override
	protected Result doInBackground(Params... params) {
		return runDownload(params);
	}

	protected Result runDownload(Params... params) {
		return null;
	}

	@Override
	protected void onPostExecute(Result result) {
		onPostResult(result);
	}

	protected void onPostResult(Result result) {
	}
}
