package com.calnovo.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.calnovo.R;

import es.dmoral.toasty.Toasty;

/**
 * Factory for generating different types of toasts, including custom toast views
 * and different colored toasts.
 */

public class ToastFactory {

    /**
     * Default static toast builder. Reusable toast object with custom formatting
     * @param context Some valid context
     * @return Valid toast with the given message
     */
    public static Toast generateStatic(@NonNull Context context, @StringRes int message) {
        // The convenience overloads default to Toast.LENGTH_SHORT.
        return generateStatic(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast generateStatic(@NonNull Context context, CharSequence message) {
        return generateStatic(context, message, Toast.LENGTH_SHORT);
    }

    /**
     * Builds the toast but does not show it; the caller must call show(). Every call inflates a
     * fresh view and creates a new Toast.
     */
    public static Toast generateStatic(@NonNull Context context, CharSequence message, int duration) {
        // Inflate the resource with our custom view
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, so layout_* attributes on the layout's root element are
        // ignored.
        View layout = inflater.inflate(R.layout.toast_custom, null);

        // Set the toast text to the string we were given
        TextView text = (TextView) layout.findViewById(R.id.tv_message);
        // toast_custom must contain a TextView with id tv_message, or this line throws
        // NullPointerException.
        text.setText(message);

        // Build and return the toast
        Toast toast = new Toast(context);
        // Expected to be Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
        toast.setDuration(duration);
        toast.setView(layout);

        return toast;
    }

    public static Toast generateStatic(@NonNull Context context, @StringRes int message, int duration) {
        // getText keeps any styling spans in the resource, unlike getString. An unknown id throws
        // Resources.NotFoundException.
        return generateStatic(context, context.getText(message), duration);
    }

    /*
        End static provision methods

                    ---

        Begin dynamic provision methods
     */

    /**
     * Show an error toast (generally for errors)
     */
    public static void showErrorToast(@NonNull Context context, @StringRes int message) {
        showErrorToast(context, context.getText(message), Toast.LENGTH_SHORT);
    }

    public static void showErrorToast(@NonNull Context context, CharSequence message) {
        showErrorToast(context, message, Toast.LENGTH_SHORT);
    }

    public static void showErrorToast(@NonNull Context context, @StringRes int message, int duration) {
        showErrorToast(context, context.getText(message), duration);
    }

    /**
     * Any exception from Toasty falls back to the plain custom toast, so the message still appears
     * without the coloured styling. An exception thrown by the fallback itself propagates to the
     * caller.
     */
    public static void showErrorToast(@NonNull Context context, CharSequence message, int duration) {
        try {
            // The last argument is Toasty's withIcon flag. Error and success toasts show no icon,
            // while info and warning toasts do.
            Toasty.error(context, message, duration, false).show();
        } catch (Exception ex) {
            // Fall back to the plain custom toast if Toasty fails
            generateStatic(context, message, duration).show();
        }
    }

    /**
     * Show an info toast (generally for updates and changes)
     */
    public static void showInfoToast(@NonNull Context context, @StringRes int message) {
        showInfoToast(context, context.getText(message), Toast.LENGTH_SHORT);
    }

    public static void showInfoToast(@NonNull Context context, CharSequence message) {
        showInfoToast(context, message, Toast.LENGTH_SHORT);
    }

    public static void showInfoToast(@NonNull Context context, @StringRes int message, int duration) {
        showInfoToast(context, context.getText(message), duration);
    }

    public static void showInfoToast(@NonNull Context context, CharSequence message, int duration) {
        try {
            Toasty.info(context, message, duration, true).show();
        } catch (Exception ex) {
            // Fall back to the plain custom toast if Toasty fails
            generateStatic(context, message, duration).show();
        }
    }

    /**
     * Show a success toast (generally for acknowledgements)
     */
    public static void showSuccessToast(@NonNull Context context, @StringRes int message) {
        showSuccessToast(context, context.getText(message), Toast.LENGTH_SHORT);
    }

    public static void showSuccessToast(@NonNull Context context, CharSequence message) {
        showSuccessToast(context, message, Toast.LENGTH_SHORT);
    }

    public static void showSuccessToast(@NonNull Context context, @StringRes int message, int duration) {
        showSuccessToast(context, context.getText(message), duration);
    }

    public static void showSuccessToast(@NonNull Context context, CharSequence message, int duration) {
        try {
            Toasty.success(context, message, duration, false).show();
        } catch (Exception ex) {
            // Fall back to the plain custom toast if Toasty fails
            generateStatic(context, message, duration).show();
        }
    }

    /**
     * Show a warning toast (generally for problems like slow data)
     */
    public static void showWarningToast(@NonNull Context context, @StringRes int message) {
        showWarningToast(context, context.getText(message), Toast.LENGTH_SHORT);
    }

    public static void showWarningToast(@NonNull Context context, CharSequence message) {
        showWarningToast(context, message, Toast.LENGTH_SHORT);
    }

    public static void showWarningToast(@NonNull Context context, @StringRes int message, int duration) {
        showWarningToast(context, context.getText(message), duration);
    }

    public static void showWarningToast(@NonNull Context context, CharSequence message, int duration) {
        try {
            Toasty.warning(context, message, duration, true).show();
        } catch (Exception ex) {
            // Fall back to the plain custom toast if Toasty fails
            generateStatic(context, message, duration).show();
        }
    }

}
