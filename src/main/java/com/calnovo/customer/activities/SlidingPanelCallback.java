/*
 * Four no-argument callbacks to disable, enable, open and close a panel.
 */
package com.calnovo.customer.activities;

public interface SlidingPanelCallback {
    void disablePanel();
    void enablePanel();
    void openPanel();
    void closePanel();
}
