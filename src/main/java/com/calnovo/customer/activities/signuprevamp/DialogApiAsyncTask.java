/*
 * Base async task for API calls that shows a transparent progress dialog before running, unless it
 * was created from a context whose class is named SplashActivity. Failures go to the injected
 * error handler and are logged. The dialog is dismissed on both the exception path and the finally
 * path.
 */
package com.calnovo.customer.activities.signuprevamp;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;

import com.google.inject.Inject;
import com.calnovo.api.StandardActionsErrorHandler;
import com.calnovo.utils.ProgressDialogFactory;

import roboguice.util.RoboAsyncTask;

public abstract class DialogApiAsyncTask<T> extends RoboAsyncTask<T> {

	private Dialog progressDialog;
	@Inject
	private StandardActionsErrorHandler standardActionsErrorHandler;
	private String className = null;

	public DialogApiAsyncTask(Context context) {
		super(context);
		// Captured from the context class at construction and later compared ignoring case.
		className = context.getClass().getSimpleName();
	}

	@Override
	protected void onPreExecute() throws Exception {
		if(!className.equalsIgnoreCase("SplashActivity")) {
			progressDialog = ProgressDialogFactory
					.showSimpleTransparentProgressDialog(getContext());
		}
	}

	@Override
	protected void onException(final Exception e) throws RuntimeException {
		standardActionsErrorHandler.handleException(e);

		Log.e(getClass().getName(), "ERROR - API!", e);
		// onFinally repeats this check, and the isShowing guard keeps the dismiss from running
		// twice.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onFinally() throws RuntimeException {
		// progressDialog stays null when the splash-screen check skipped it.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
}
