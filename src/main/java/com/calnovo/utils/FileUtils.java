package com.calnovo.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * File utils.
 */
public final class FileUtils {

    private static final String TAG = FileUtils.class.getSimpleName();

    /**
     * Gets mime type of file.
     *
     * @param file File to get mime type.
     * @return MIME type.
     */
    @NonNull
    public static String getMimeType(@NonNull File file) {
        return getMimeType(file.getAbsolutePath());
    }

    /**
     * Gets mime type of file.
     *
     * @param filePath File to get mime type.
     * @return MIME type.
     */
    @NonNull
    public static String getMimeType(@NonNull String filePath) {
        // Takes the text from the last dot onward and lowercases it, so "/sdcard/Photo.JPG"
        // becomes ".jpg" and then extension "jpg". A path with no dot is passed whole, and
        // then yields no extension.
        final String extension
                = MimeTypeMap.getFileExtensionFromUrl(filePath.substring(Math.max(0, filePath.lastIndexOf("."))).toLowerCase());
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /**
     * Generates new file for a user photo.
     *
     * @param context Context for query.
     * @return Newly created file.
     * @throws IOException If the filesystem layer cannot create a file.
     */
    @NonNull
    public static File generateNewFileForUserPhoto(@NonNull Context context) throws IOException {
        // Locale.US keeps the timestamp digits ASCII whatever the device locale is.
        final String imageFileName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss",
                Locale.US).format(DateUtils.getToday()) + "_";

        // createTempFile adds a generated part between the prefix and ".jpg", so two photos taken
        // in the same second still get distinct names. If getExternalFilesDir returns null, the
        // system temp directory is used.
        return File.createTempFile(
                imageFileName,   /* prefix */
                ".jpg",         /* suffix */
                context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) /* directory */
        );
    }

    /**
     * Gets path to image file taken by user from gallery.
     *
     * @param context Context for query.
     * @param uri     Uri to query.
     * @return Path to file in storage or null.
     */
    @Nullable
    public static String getPathForGalleryImage(@NonNull Context context, @NonNull Uri uri) {
        final String[] filePathColumn = {MediaStore.Images.Media.DATA};
        final ContentResolver resolver = context.getContentResolver();
        final Cursor cursor = resolver.query(uri, filePathColumn, null, null, null);
        // A null or empty cursor means there is no path, and the method returns null.
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        } else {
            cursor.moveToFirst();
            // Only the DATA column of the first row is read.
            final String result = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
            cursor.close();
            return result;
        }
    }

    /**
     * Serializes the object into the app's private files directory under fileName. Returns false
     * on any failure, including a non-Serializable object, and then deletes the partly written
     * file.
     */
    public static boolean saveObject(@NonNull final Context context, @NonNull final String fileName, @NonNull final Object object) {
        final File file = new File(context.getFilesDir(), fileName);
        boolean successful = true;
        FileOutputStream fileOutput = null;
        ObjectOutputStream objectOutput = null;

        try {
            fileOutput = new FileOutputStream(file);
            objectOutput = new ObjectOutputStream(fileOutput);
            objectOutput.writeObject(object);

        } catch (final Exception e) {
            successful = false;
            if (e.getMessage() != null) {
                Log.i(TAG, e.getMessage());
            }

        } finally {

            // The object stream is closed first so its buffered bytes reach the file stream before
            // that stream closes.
            try {
                if (objectOutput != null) {
                    objectOutput.close();
                }
            } catch (final Exception e) {
                successful = false;
            }
            try {
                if (fileOutput != null) {
                    fileOutput.close();
                }
            } catch (final Exception e) {
                successful = false;
            }
            // Deleting only after both streams are closed avoids leaving a truncated file.
            if (!successful) {
                file.delete();
            }
        }

        return successful;
    }

    /**
     * Returns null when the file is missing or unreadable, or when the class cannot be resolved.
     * The cast is unchecked, so asking for the wrong T fails later at the caller with
     * ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getObject(@NonNull final Context context, @NonNull final String fileName) {
        final File file = new File(context.getFilesDir(), fileName);
        T result = null;
        FileInputStream fileInput = null;
        ObjectInputStream objectInput = null;

        try {
            fileInput = new FileInputStream(file);
            objectInput = new ObjectInputStream(fileInput);
            result = (T) objectInput.readObject();

        } catch (final Exception e) {
            if (e.getMessage() != null) {
                Log.i(TAG, e.getMessage());
            }
        } finally {

            try {
                if (fileInput != null) {
                    fileInput.close();
                }
                if (objectInput != null) {
                    objectInput.close();
                }
            } catch (final Exception e) {
                // Do nothing
            }
        }

        return result;
    }
}
