/*
 * Shows a two-button prompt built from the edit-pass-details layout. Every constructor calls init,
 * which creates a title-less, full-width dialog. Proceed invokes the optional proceed listener and
 * then closes; cancel only closes. The listener is read at click time, so setting it after
 * construction, or clearing it with null, takes effect on the next tap.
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

public class EditPassDetailsDialog extends Dialog {
    private View.OnClickListener proceedClickListener;

    public EditPassDetailsDialog(Context context) {
        super(context);
        init(context);
    }

    public EditPassDetailsDialog(Context context, int themeResId) {
        super(context, themeResId);
        init(context);
    }

    public EditPassDetailsDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init(context);
    }

    private void init(@NonNull Context context) {
        // Has to precede setContentView; Android throws if a window feature is requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_corporate_pass_edit_pass_details, null, false);
        // Blocks dismissal by outside taps only; back-key cancellation still works.
        setCanceledOnTouchOutside(false);
        setContentView(dialogView);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Copies the current attributes so that only the size is overridden: full width, with
        // height wrapping the content.
        lp.copyFrom(getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);

        Button proceedButton = (Button) dialogView.findViewById(R.id.proceed);
        proceedButton.setOnClickListener(v -> {
            // With no listener the dialog simply closes; with one, the listener runs first and the
            // dialog closes afterwards.
            if (EditPassDetailsDialog.this.proceedClickListener != null) {
                EditPassDetailsDialog.this.proceedClickListener.onClick(v);
            }
            EditPassDetailsDialog.this.dismiss();
        });

        Button cancelButton = (Button) dialogView.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(v -> {
            EditPassDetailsDialog.this.dismiss();
        });
    }

    @Nullable
    public View.OnClickListener getProceedClickListener() {
        return proceedClickListener;
    }

    public void setProceedClickListener(@Nullable View.OnClickListener proceedClickListener) {
        this.proceedClickListener = proceedClickListener;
    }
}
