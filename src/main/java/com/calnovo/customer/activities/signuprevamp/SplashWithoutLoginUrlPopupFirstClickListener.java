/*
 * Click listener that keeps the objects given at construction and, on each click, passes them
 * together with the clicked view to SplashWithoutLoginActivity.lambdaShowUrlPopupFirst.
 */
package com.calnovo.customer.activities.signuprevamp;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import java.util.concurrent.atomic.AtomicReference;

public final class SplashWithoutLoginUrlPopupFirstClickListener implements View.OnClickListener {


    private final SplashWithoutLoginActivity activity;

    /**
     * The holder object is passed on, not its current value, so anything set through it is seen by
     * whoever else holds the same reference.
     */
    private final AtomicReference urlReference;

    private final String[] urls;

    private final Dialog dialog;

    private final EditText firstEditText;

    private final EditText secondEditText;

    public SplashWithoutLoginUrlPopupFirstClickListener(SplashWithoutLoginActivity activity, AtomicReference url, String[] urls, Dialog dialog, EditText firstEditText, EditText secondEditText) {
        this.activity = activity;
        this.urlReference = url;
        this.urls = urls;
        this.dialog = dialog;
        this.firstEditText = firstEditText;
        this.secondEditText = secondEditText;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view is appended as the last argument.
        SplashWithoutLoginActivity.lambdaShowUrlPopupFirst(activity, urlReference, urls, dialog, firstEditText, secondEditText, view);
    }
}
