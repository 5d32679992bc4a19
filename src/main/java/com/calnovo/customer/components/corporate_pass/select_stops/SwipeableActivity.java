/*
 * Lets a host activity advance to its next page on the fragment's request.
 */
package com.calnovo.customer.components.corporate_pass.select_stops;

public interface SwipeableActivity {
    void onNextButtonClick();
}
