/*
 * Stand-in for droid-fu's BetterAsyncTask, which no registry serves. Written from its callers in
 * FacebookLib, with only what they use: a real AsyncTask that runs doCheckedInBackground off the
 * main thread, then, on the main thread, after() with its result, or handleError() when it threw.
 */
package com.github.droidfu.concurrent;

import android.content.Context;
import android.os.AsyncTask;

public abstract class BetterAsyncTask<ParameterT, ProgressT, ReturnT>
		extends AsyncTask<ParameterT, ProgressT, ReturnT> {
	private final Context mContext;
	private Exception mError;

	public BetterAsyncTask(Context context) {
		mContext = context;
	}

	protected abstract ReturnT doCheckedInBackground(Context context, ParameterT... params)
			throws Exception;

	protected abstract void after(Context context, ReturnT result);

	protected abstract void handleError(Context context, Exception error);

	@Override
	protected final ReturnT doInBackground(ParameterT... params) {
		try {
			return doCheckedInBackground(mContext, params);
		} catch (Exception e) {
			mError = e;
			return null;
		}
	}

	@Override
	protected final void onPostExecute(ReturnT result) {
		if (mError != null) {
			handleError(mContext, mError);
		} else {
			after(mContext, result);
		}
	}
}
