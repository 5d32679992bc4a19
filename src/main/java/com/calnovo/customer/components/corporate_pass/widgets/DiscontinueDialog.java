/*
 * Shows a two-button confirmation dialog built from the discontinue layout. Each constructor calls
 * init, which creates a title-less dialog spanning the screen width. Proceed runs the optional
 * confirm listener and then closes; cancel only closes. The listener can be set or replaced at any
 * time before the user taps proceed.
 */
package com.calnovo.customer.components.corporate_pass.widgets;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.calnovo.customer.R;

public class DiscontinueDialog extends Dialog {
    private View.OnClickListener confirmClickListener;

    public DiscontinueDialog(Context context) {
        super(context);
        init(context);
    }

    public DiscontinueDialog(Context context, int themeResId) {
        super(context, themeResId);
        init(context);
    }

    public DiscontinueDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init(context);
    }

    private void init(@NonNull Context context) {
        // Requested before setContentView, because Android refuses window features once content
        // exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_corporate_pass_discontinue, null, false);
        // Taps outside do not close the dialog; the back key still can.
        setCanceledOnTouchOutside(false);
        setContentView(dialogView);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Keeps the existing window attributes and only widens the dialog to full screen width,
        // with height fitted to the content.
        lp.copyFrom(getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);

        Button confirmButton = (Button) dialogView.findViewById(R.id.proceed);
        confirmButton.setOnClickListener(v -> {
            // The dialog closes after the listener runs, or straight away when none is set.
            if (DiscontinueDialog.this.confirmClickListener != null) {
                DiscontinueDialog.this.confirmClickListener.onClick(v);
            }
            DiscontinueDialog.this.dismiss();
        });

        Button cancelButton = (Button) dialogView.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(v -> {
            DiscontinueDialog.this.dismiss();
        });
    }

    @Nullable
    public View.OnClickListener getConfirmClickListener() {
        return confirmClickListener;
    }

    public void setConfirmClickListener(@Nullable View.OnClickListener confirmClickListener) {
        this.confirmClickListener = confirmClickListener;
    }
}
