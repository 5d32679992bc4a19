/*
 * Asks the user to confirm switching from one company to another. Every constructor runs init,
 * which builds a title-less, full-width dialog from its layout. Confirm runs the optional listener
 * and then closes; cancel only closes. The text is filled in by setCompanies, which works at any
 * time after construction because init has already found the message view.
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
import android.widget.TextView;

import com.calnovo.customer.R;

public class ConfirmCompanyChangeDialog extends Dialog {
    private View.OnClickListener confirmClickListener;

    private TextView message;

    public ConfirmCompanyChangeDialog(Context context) {
        super(context);
        init(context);
    }

    public ConfirmCompanyChangeDialog(Context context, int themeResId) {
        super(context, themeResId);
        init(context);
    }

    public ConfirmCompanyChangeDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init(context);
    }

    private void init(@NonNull Context context) {
        // Must come before setContentView, since Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_corporate_pass_confirm_company_change, null, false);
        // Only taps outside the dialog are ignored; the back key can still cancel it.
        setCanceledOnTouchOutside(false);
        setContentView(dialogView);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Starts from the current window attributes so that only the size changes: full screen
        // width, with height fitted to the content.
        lp.copyFrom(getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);

        Button confirmButton = (Button) dialogView.findViewById(R.id.confirm);
        confirmButton.setOnClickListener(v -> {
            // The listener is optional, and the dialog closes after it runs either way. Cancel
            // never calls it.
            if (ConfirmCompanyChangeDialog.this.confirmClickListener != null) {
                ConfirmCompanyChangeDialog.this.confirmClickListener.onClick(v);
            }
            ConfirmCompanyChangeDialog.this.dismiss();
        });

        Button cancelButton = (Button) dialogView.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(v -> {
            ConfirmCompanyChangeDialog.this.dismiss();
        });

        message = (TextView) dialogView.findViewById(R.id.message);
    }

    public void setCompanies(@NonNull String oldCompany, @NonNull String newCompany) {
        // The old and new company names fill the string's first and second placeholders, in that
        // order.
        message.setText(getContext().getString(R.string.corporate_pass_confirm_company_change_text, oldCompany, newCompany));
    }

    @Nullable
    public View.OnClickListener getConfirmClickListener() {
        return confirmClickListener;
    }

    public void setConfirmClickListener(@Nullable View.OnClickListener confirmClickListener) {
        this.confirmClickListener = confirmClickListener;
    }
}
