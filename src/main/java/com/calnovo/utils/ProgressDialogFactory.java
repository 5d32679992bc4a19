/*
 * Builds and shows ProgressDialogs in the app's dialog themes. The show overloads all lead to the
 * String version, which replaces a null title or body with a default string, builds the dialog
 * through makeDialog and shows it. makeDialog on its own returns a dialog that has not been shown.
 * The simple variants show a non-cancelable SimpleProgressDialog whose layout is a single tinted
 * spinner.
 */
package com.calnovo.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.annotation.StyleRes;
import android.support.v4.content.ContextCompat;
import android.widget.ProgressBar;

import com.calnovo.R;

public final class ProgressDialogFactory {

    private ProgressDialogFactory() {
    }

    /**
     * Shows a {@link ProgressDialog} with the default title and body.
     */
    public static ProgressDialog show(Context context) {
        // Passing null for both selects the default title and body strings.
        return show(context, null, null);
    }

    /**
     * Shows a {@link ProgressDialog} with the given title and body.
     */
    public static ProgressDialog show(Context context, @StringRes int title, @StringRes int body) {
        // Both IDs are resolved at once, so each must name an existing string resource.
        return show(context, context.getString(title), context.getString(body));
    }

    /**
     * Shows a {@link ProgressDialog} with the given title and body.
     */
    public static ProgressDialog show(Context context, String title, String body) {
        // Null is checked separately for each argument, so a caller can give a title and still get
        // the default body.
        ProgressDialog dialog = makeDialog(context, title == null ? context.getString(R.string.progress_dialog_title) : title,
                body == null ? context.getString(R.string.progress_dialog_body) : body);
        dialog.show();
        return dialog;
    }


    /**
     * Creates a new {@link ProgressDialog} with the given title and body.
     */
    public static ProgressDialog makeDialog(Context context, @StringRes int title, @StringRes int body) {
        return makeDialog(context, context.getString(title), context.getString(body));
    }

    /**
     * Creates a new {@link ProgressDialog} with the given title and body.
     */
    public static ProgressDialog makeDialog(Context context, String title, String body) {
        // No null substitution happens here, unlike in show; the title and body go to the dialog
        // as given.
        ProgressDialog dialog = new ProgressDialog(context, R.style.Theme_CalnoVo_Old_DialogActivity);
        dialog.setTitle(title);
        dialog.setMessage(body);
        return dialog;
    }

    /**
     * Shows a non-cancelable progress Dialog.
     */
    public static Dialog showSimpleProgressDialog(Context context) {
        SimpleProgressDialog simpleProgressDialog = new SimpleProgressDialog(context,
                R.style.Theme_CalnoVo_Old_SimpleDialogActivity);
        // Being non-cancelable, the dialog is not dismissed by the back key, so the caller must
        // dismiss the returned dialog.
        simpleProgressDialog.setCancelable(false);
        simpleProgressDialog.show();
        return simpleProgressDialog;
    }

    /**
     * Shows a non-cancelable transparent progress Dialog.
     */
    public static Dialog showSimpleTransparentProgressDialog(Context context) {
        // Same as showSimpleProgressDialog except for the theme, which is the one makeDialog uses.
        SimpleProgressDialog simpleProgressDialog = new SimpleProgressDialog(context,
                R.style.Theme_CalnoVo_Old_DialogActivity);
        simpleProgressDialog.setCancelable(false);
        simpleProgressDialog.show();
        return simpleProgressDialog;
    }

    public static class SimpleProgressDialog extends ProgressDialog {

        public SimpleProgressDialog(Context context) {
            super(context);
        }

        public SimpleProgressDialog(Context context, @StyleRes int theme) {
            super(context, theme);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Replaces the ProgressDialog content with a custom layout. That layout must contain a
            // ProgressBar with id progress_bar, or the tint call below fails.
            setContentView(R.layout.progress_bar);
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
            // MULTIPLY blends the green color with the spinner drawable's own colors.
            progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.green)
                    , PorterDuff.Mode.MULTIPLY);
        }
    }
}
