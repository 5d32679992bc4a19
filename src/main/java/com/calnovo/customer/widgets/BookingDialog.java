/*
 * Dialog that tracks a processing flag. Showing it sets the flag to true and dismissing it sets
 * the flag to false; setProcessing lets callers change the flag between those events.
 */
package com.calnovo.customer.widgets;

import android.app.Dialog;
import android.content.Context;

public class BookingDialog extends Dialog {

    private boolean isProcessing = false;

    public BookingDialog(Context context) {
        super(context);

    }

    public void setProcessing(boolean value) {
        isProcessing = value;
    }

    public boolean isProcessing(){
        return isProcessing;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        isProcessing = false;
    }

    @Override
    public void show() {
        super.show();
        isProcessing = true;
    }
}
