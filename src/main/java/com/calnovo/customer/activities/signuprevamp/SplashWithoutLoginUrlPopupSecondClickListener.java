/*
 * Click listener that keeps the activity, the URL and name holders, and the popup's views and
 * dialog given at construction. On each click it forwards them, together with the clicked view, to
 * SplashWithoutLoginActivity.lambdaShowUrlPopupSecond.
 */
package com.calnovo.customer.activities.signuprevamp;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.concurrent.atomic.AtomicReference;

public final class SplashWithoutLoginUrlPopupSecondClickListener implements View.OnClickListener {

    private final SplashWithoutLoginActivity activity;

    /**
     * The holder object itself is forwarded, so values placed in it are shared with the caller
     * that created it.
     */
    private final AtomicReference urlReference;

    private final RecyclerView recyclerView;

    private final LinearLayout layout;

    private final EditText editText;

    private final Dialog dialog;

    private final Button firstButton;

    private final Button secondButton;

    /**
     * Like urlReference, this holder is shared by reference with the caller.
     */
    private final AtomicReference nameReference;

    private final EditText nameEditText;

    /**
     * The button2 parameter is stored as secondButton and is forwarded in the same position.
     */
    public SplashWithoutLoginUrlPopupSecondClickListener(SplashWithoutLoginActivity activity, AtomicReference url, RecyclerView recyclerView, LinearLayout layout, EditText editText, Dialog dialog, Button firstButton, Button button2, AtomicReference name, EditText nameEditText) {
        this.activity = activity;
        this.urlReference = url;
        this.recyclerView = recyclerView;
        this.layout = layout;
        this.editText = editText;
        this.dialog = dialog;
        this.firstButton = firstButton;
        this.secondButton = button2;
        this.nameReference = name;
        this.nameEditText = nameEditText;
    }

    @Override
    public final void onClick(View view) {
        // Arguments keep the constructor's order, with the clicked view appended last.
        SplashWithoutLoginActivity.lambdaShowUrlPopupSecond(activity, urlReference, recyclerView, layout, editText, dialog, firstButton, secondButton, nameReference, nameEditText, view);
    }
}
