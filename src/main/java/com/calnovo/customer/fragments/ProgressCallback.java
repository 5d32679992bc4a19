/*
 * Declares show and hide loading callbacks for a host to implement.
 */
package com.calnovo.customer.fragments;

public interface ProgressCallback {
    public void showLoading();
    public void hideLoading();
}
