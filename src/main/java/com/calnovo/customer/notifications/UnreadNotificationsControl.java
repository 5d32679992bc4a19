package com.calnovo.customer.notifications;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.calnovo.Constants;
import com.calnovo.customer.widgets.HeaderWidget;

/**
 * Keeps the "unread notifications" flag in the "calnovo" preferences, the flag the header reads for
 * the dot on its menu button.
 */
public final class UnreadNotificationsControl {

    private static final String PREFERENCES = "calnovo";

    private UnreadNotificationsControl() {
    }

    public static void setUnreadNotification(Context context, boolean unread) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean(Constants.SHOW_NOTIFICATION_BADGE, unread).apply();
    }

    /**
     * "true" or "false".
     */
    public static String getUnreadNotification(Context context) {
        return String.valueOf(context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean(Constants.SHOW_NOTIFICATION_BADGE, false));
    }

    /**
     * Brings the menu button of the screen's header in line with the flag, since a push may have
     * changed it while the screen was in the background.
     */
    public static void checkUnreadNotification(Activity activity) {
        HeaderWidget header = findHeader(activity.getWindow().getDecorView());
        if (header != null) {
            header.setHamberger(Boolean.valueOf(getUnreadNotification(activity)));
        }
    }

    private static HeaderWidget findHeader(View view) {
        if (view instanceof HeaderWidget) {
            return (HeaderWidget) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                HeaderWidget header = findHeader(group.getChildAt(i));
                if (header != null) {
                    return header;
                }
            }
        }
        return null;
    }
}
