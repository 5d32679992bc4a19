package com.calnovo.utils;

import android.widget.EditText;

/**
 * Locks and unlocks a text field without hiding it.
 */
public class ViewUtils {

    private ViewUtils() {
    }

    /**
     * The field keeps its text but can no longer be focused or edited.
     */
    public static void disableEditText(EditText editText) {
        editText.setFocusable(false);
        editText.setFocusableInTouchMode(false);
        editText.setCursorVisible(false);
        editText.setEnabled(false);
    }

    public static void enableEditText(EditText editText) {
        editText.setEnabled(true);
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.setCursorVisible(true);
    }
}
