/*
 * Base async task for API calls. It shows a progress dialog before the background work, routes any
 * exception to the injected StandardActionsErrorHandler and logs it, and dismisses the dialog when
 * the task ends. Subclasses supply the background call, and the RoboAsyncTask lifecycle runs
 * onPreExecute first and onFinally last.
 */
package com.calnovo.api;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;

import com.google.inject.Inject;
import com.calnovo.utils.ProgressDialogFactory;

import roboguice.util.RoboAsyncTask;

abstract public class DialogApiAsyncTask<T> extends RoboAsyncTask<T> {

    @Inject
    private StandardActionsErrorHandler standardActionsErrorHandler;

    private Dialog progressDialog;
    private String className = null;

    public DialogApiAsyncTask(Context context) {
        super(context);
        // Only the simple class name of the context is kept. A context named SplashActivity,
        // compared case-insensitively, gets no dialog, so progressDialog stays null.
        this.className = context.getClass().getSimpleName();
    }

    @Override
    protected void onPreExecute() throws Exception {
        if (!className.equalsIgnoreCase("SplashActivity")) {
            progressDialog = ProgressDialogFactory.showSimpleProgressDialog(getContext());
        }
    }

    @Override
    protected void onException(Exception userCallException) throws RuntimeException {
        standardActionsErrorHandler.handleException(userCallException);
        Log.e(DialogApiAsyncTask.this.getClass().getName(), "ERROR - API!", userCallException);
        // onFinally also dismisses, so the null and isShowing checks let both paths run without
        // dismissing twice.
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onFinally() throws RuntimeException {
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
