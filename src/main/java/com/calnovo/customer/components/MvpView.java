/*
 * Mosby view contract extended so presenters can run work on the UI thread.
 */
package com.calnovo.customer.components;

public interface MvpView extends com.hannesdorfmann.mosby.mvp.MvpView {
    void runOnUIThread(Runnable r);
}
