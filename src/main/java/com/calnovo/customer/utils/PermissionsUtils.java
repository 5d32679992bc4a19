package com.calnovo.customer.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.calnovo.customer.activities.PermissionActivity;

/**
 * Runtime permission flow: ask while the caller still has tries left, then send the user to the
 * place where the permission can be granted by hand.
 */
public final class PermissionsUtils {

    /**
     * Request code under which showPermissionSheet starts its screen from the fragment.
     */
    public static final int PERMISSION_SHEET_REQUEST = 101;

    private PermissionsUtils() {
    }

    public interface PermissionListener {
        /**
         * Not granted and tries remain: the listener should request it.
         */
        void onPermissionNotAsked(String permission);

        void onPermissionGranted(String permission);

        void onPermissionDenied(String permission);

        /**
         * Not granted and no tries remain.
         */
        void onPermissionForeverDenied(String permission);
    }

    /**
     * remainingTries is kept by the caller, which lowers it on each denial.
     */
    public static void checkPermission(@NonNull Activity activity, @NonNull String permission, int remainingTries,
                                       @NonNull PermissionListener listener) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            listener.onPermissionGranted(permission);
        } else if (remainingTries > 0) {
            listener.onPermissionNotAsked(permission);
        } else {
            listener.onPermissionForeverDenied(permission);
        }
    }

    /**
     * Location permissions go to the app's PermissionActivity; any other permission to the app's
     * system settings page. The result reaches the fragment under PERMISSION_SHEET_REQUEST.
     */
    public static void showPermissionSheet(@NonNull Activity activity, @NonNull Fragment fragment, @NonNull String permission) {
        Intent intent;
        if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)
                || Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)) {
            intent = new Intent(activity, PermissionActivity.class);
        } else {
            intent = PermissionActivity.newAppDetailsIntent(activity.getPackageName());
        }
        fragment.startActivityForResult(intent, PERMISSION_SHEET_REQUEST);
    }
}
