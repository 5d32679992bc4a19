package com.calnovo.customer;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.calnovo.api.ApiConstants;
import com.calnovo.http.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/**
 * Keeps the per-order trip logs (one text file per order, named by
 * PreferencesStorage.getLogFileName) in a folder of the public Downloads directory, uploads them
 * gzip-compressed and removes them once uploaded or too old.
 */
public class LogFileManager {

    private static final String TAG = LogFileManager.class.getSimpleName();
    private static final String LOG_DIRECTORY = "calnovo_trip_logs";
    private static final String UPLOAD_PATH = "customers/trip_logs?file_name=";
    /**
     * A log left untouched this long belongs to a finished trip and may be uploaded.
     */
    private static final long UPLOAD_AFTER_MILLIS = TimeUnit.HOURS.toMillis(12);
    /**
     * A log still here after this long could not be uploaded and is dropped.
     */
    private static final long DELETE_AFTER_MILLIS = TimeUnit.DAYS.toMillis(7);
    private static final Pattern ORDER_ID = Pattern.compile("\\d+");

    private File getLogDirectory() {
        File directory = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), LOG_DIRECTORY);
        if (!directory.exists() && !directory.mkdirs()) {
            Log.e(TAG, "cannot create " + directory);
        }
        return directory;
    }

    /**
     * The whole file as text, or null when it does not exist or cannot be read.
     */
    public String readLogsFromFile(Context context, String fileName) {
        File file = new File(getLogDirectory(), fileName);
        if (!file.exists()) {
            return null;
        }
        try {
            return new String(readBytes(file), "UTF-8");
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Appends data as one line, creating the file when it is missing.
     */
    public void writeLogToFile(Context context, String fileName, String data) {
        try (FileWriter writer = new FileWriter(new File(getLogDirectory(), fileName), true)) {
            writer.write(data);
            writer.write('\n');
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Uploads the named log on a background thread and deletes it once the server took it. A
     * missing or empty file is skipped.
     */
    public void uploadLogFile(Context context, LogFileManager logFileManager, String fileName,
                              HttpHandler httpHandler) {
        final File file = new File(logFileManager.getLogDirectory(), fileName);
        new Thread(() -> logFileManager.upload(file, httpHandler)).start();
    }

    /**
     * Uploads every log that has not been written to for a while, each as uploadLogFile does.
     */
    public void uploadOldLogFiles(Context context, LogFileManager logFileManager, HttpHandler httpHandler) {
        File[] files = logFileManager.getLogDirectory().listFiles();
        if (files == null) {
            return;
        }
        long now = System.currentTimeMillis();
        for (File file : files) {
            if (file.isFile() && now - file.lastModified() > UPLOAD_AFTER_MILLIS) {
                logFileManager.uploadLogFile(context, logFileManager, file.getName(), httpHandler);
            }
        }
    }

    /**
     * Deletes the logs older than a week and forgets their stored file names. The order id is
     * taken as the first number in the file name.
     */
    public void deleteOldLogFiles(Context context, PreferencesStorage preferencesStorage) {
        File[] files = getLogDirectory().listFiles();
        if (files == null) {
            return;
        }
        long now = System.currentTimeMillis();
        for (File file : files) {
            if (file.isFile() && now - file.lastModified() > DELETE_AFTER_MILLIS && file.delete()) {
                Matcher matcher = ORDER_ID.matcher(file.getName());
                if (matcher.find()) {
                    preferencesStorage.deleteOldLogFile(matcher.group());
                }
            }
        }
    }

    private void upload(File file, HttpHandler httpHandler) {
        if (!file.exists() || file.length() == 0) {
            return;
        }
        try {
            String response = httpHandler.executePostToUploadGzip(getUploadUrl(file.getName()),
                    gzip(readBytes(file)));
            Log.d(TAG, "upload " + file.getName() + " -> " + response);
            // executePostToUploadGzip answers null for anything but 200.
            if (response != null && !file.delete()) {
                Log.e(TAG, "cannot delete " + file);
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private static String getUploadUrl(String fileName) throws UnsupportedEncodingException {
        return ApiConstants.API_URL + UPLOAD_PATH + URLEncoder.encode(fileName, "UTF-8");
    }

    private static byte[] readBytes(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(data);
        }
        return out.toByteArray();
    }
}
