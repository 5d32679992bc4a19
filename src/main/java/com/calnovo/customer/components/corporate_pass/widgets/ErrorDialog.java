/*
 * Shows an error with a title, a message and one button, built from the error layout. Every
 * constructor runs init, which creates a title-less, full-width dialog and caches both text views.
 * Only the constructor that takes an ErrorDialogCallback registers one. Its okClicked runs when
 * the button is pressed, just before the dialog closes.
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

public class ErrorDialog extends Dialog {
    private ErrorDialogCallback errorDialogCallback;
    private TextView message;
    private TextView title;

    public ErrorDialog(Context context) {
        super(context);
        init(context);
    }

    /**
     * The callback is stored after init, which is fine because the button handler reads the field
     * only when clicked.
     */
    public ErrorDialog(Context context,ErrorDialogCallback errorDialogCallback){
        super(context);
        init(context);
        this.errorDialogCallback = errorDialogCallback;
    }

    public ErrorDialog(Context context, int themeResId) {
        super(context, themeResId);
        init(context);
    }

    public ErrorDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init(context);
    }

    private void init(@NonNull Context context) {
        // Placed before setContentView, because Android rejects window features once content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_corporate_pass_error, null, false);
        // Only outside taps are blocked; the back key still cancels, and that path does not call
        // the callback.
        setCanceledOnTouchOutside(false);
        setContentView(dialogView);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Copies the current attributes, then sets full width with height wrapped to the content.
        lp.copyFrom(getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);

        this.title = (TextView) dialogView.findViewById(R.id.title);
        this.message = (TextView) dialogView.findViewById(R.id.message);

        Button cancelButton = (Button) dialogView.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(v -> {
            // The callback runs first and the dialog closes afterwards; with no callback the
            // button just closes.
            if (errorDialogCallback != null) errorDialogCallback.okClicked();
            ErrorDialog.this.dismiss();
        });
    }

    public void setTitle(@NonNull String title) {
        // Empty titles are ignored, so the layout's own title text stays. This overload takes a
        // String and writes to the layout's title view, not the window title removed in init.
        if (!title.isEmpty()) this.title.setText(title);
    }

    public void setMessage(@NonNull String message) {
        this.message.setText(message);
    }

    /**
     * Notified when the user presses the dialog's only button.
     */
    public interface ErrorDialogCallback{
        void okClicked();
    }
}
