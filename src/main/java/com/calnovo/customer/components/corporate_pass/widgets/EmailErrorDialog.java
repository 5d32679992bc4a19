/*
 * Shows an error message with a single cancel button, using the email-error layout. Each
 * constructor runs init, which creates a title-less, full-width dialog and caches the message
 * view. setMessage fills in that view, and the button only closes the dialog.
 */
package com.calnovo.customer.components.corporate_pass.widgets;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.calnovo.customer.R;

public class EmailErrorDialog extends Dialog {
    private TextView message;

    public EmailErrorDialog(Context context) {
        super(context);
        init(context);
    }

    public EmailErrorDialog(Context context, int themeResId) {
        super(context, themeResId);
        init(context);
    }

    public EmailErrorDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init(context);
    }

    private void init(@NonNull Context context) {
        // Must run before setContentView, since Android rejects feature requests after content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_corporate_pass_email_error, null, false);
        // Outside taps are ignored; the back key can still cancel the dialog.
        setCanceledOnTouchOutside(false);
        setContentView(dialogView);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Copies the existing window attributes, then sets full screen width and content height.
        lp.copyFrom(getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);

        // Cached here so that setMessage can fill it in after construction.
        this.message = (TextView) dialogView.findViewById(R.id.message);

        Button cancelButton = (Button) dialogView.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(v -> {
            EmailErrorDialog.this.dismiss();
        });
    }

    public void setMessage(@NonNull String message) {
        this.message.setText(message);
    }
}
