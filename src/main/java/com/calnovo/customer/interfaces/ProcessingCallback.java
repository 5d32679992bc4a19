/*
 * Callback pair that shows a loading state labelled by a string resource id, then hides it.
 */
package com.calnovo.customer.interfaces;

import android.support.annotation.StringRes;

public interface ProcessingCallback {
    void showLoading(@StringRes int  resourceId);

    void hideLoading();
}
