package com.calnovo.customer.utils;

import android.content.Context;
import android.util.Log;

import com.calnovo.customer.CalnovoApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StorageUtils {

    private static final String TAG = StorageUtils.class.getSimpleName();

    private StorageUtils() {
    }

    /**
     * Copies the asset into the app's own folder on external storage, which other apps can be
     * given through the FileProvider, and returns the copy. Without external storage, or when the
     * copy fails, returns null.
     */
    public static File copyAssetToExternalStorage(String assetName) {
        Context context = CalnovoApp.getInstance();
        File directory = context.getExternalFilesDir(null);
        if (directory == null) {
            return null;
        }
        File file = new File(directory, assetName);
        try (InputStream in = context.getAssets().open(assetName);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return file;
        } catch (IOException e) {
            Log.e(TAG, "Could not copy asset " + assetName, e);
            return null;
        }
    }
}
