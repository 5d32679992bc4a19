/*
 * Starts the camera or the gallery for a host activity and hands the resulting image file to the
 * caller's PictureCallback. takePicture and pickupPicture store the callback and start an activity
 * for result. This class is not an activity, so the host must forward its onActivityResult and
 * onRequestPermissionsResult calls here. For the camera, a file is created first and its content
 * URI is passed to the camera app, so the result is read from the stored photoFile rather than
 * from the returned intent. For the gallery, on Android 6.0 and later read-storage permission is
 * requested first when it is missing. detachView drops both the activity and the callback.
 */
package com.calnovo.customer.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.calnovo.customer.activities.Intents;
import com.calnovo.utils.FileUtils;
import com.calnovo.widget.ToastFactory;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class CameraCallbackActivityDelegate implements CameraCallback, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * onActivityResult uses these two codes to tell camera results from gallery results, so the
     * host must not use 500 or 501 for other requests.
     */
    public static final int PICKUP_PHOTO_REQUEST_CODE = 501;
    public static final int TAKE_PHOTO_REQUEST_CODE = 500;
    private static final String TAG = CameraCallbackActivityDelegate.class.getSimpleName();

    /**
     * Weak, so the delegate does not keep a finished activity alive; detachView also sets it to
     * null, which is why the entry points check both the reference and its referent.
     */
    private WeakReference<Activity> activity;

    /**
     * Holds only the callback from the latest takePicture or pickupPicture call; each call
     * overwrites it, so only the most recent caller is notified.
     */
    private PictureCallback pictureCallback;

    private File photoFile;

    public CameraCallbackActivityDelegate(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    public void detachView() {

        activity.clear();
        activity = null;
        pictureCallback = null;
    }

    /**
     * Returns true only when a callback was notified; other request codes, cancelled results, a
     * lost activity, an unresolved gallery path or a missing callback all return false, leaving
     * the result to the host.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // The camera app writes into photoFile through EXTRA_OUTPUT and returns no image in the
        // intent, so the stored file is what gets reported.
        if (requestCode == TAKE_PHOTO_REQUEST_CODE && resultCode == Activity.RESULT_OK && photoFile != null) {
            Log.d(TAG, "Capture photo: " + photoFile.getAbsolutePath());
            if (pictureCallback != null) {
                pictureCallback.onPictureCaptured(photoFile);
                return true;
            }
        } else if (requestCode == PICKUP_PHOTO_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (activity == null || activity.get() == null) return false;
            // The gallery returns a content URI; FileUtils turns it into a filesystem path, and
            // null means no file could be found.
            String realPath = FileUtils.getPathForGalleryImage(activity.get(), data.getData());
            if (realPath != null) {
                Log.d(TAG, "Pick photo: " + realPath);
                if (pictureCallback != null) {
                    pictureCallback.onPictureCaptured(new File(realPath));
                    return true;
                }
            } else {
                Log.i(TAG, "Can't find file: " + data.getData().toString());
            }
        }
        return false;
    }

    @Override
    public void takePicture(PictureCallback pictureCallback) {
        if (activity == null || activity.get() == null) return;

        Activity activity = this.activity.get();

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // resolveActivity returns null when no app can take a picture; nothing starts then, and
        // the callback is never called.
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            // Create the File where the photo should go
            try {
                // The callback is stored before the file is created, so it stays set even when an
                // IOException stops the camera from launching.
                this.pictureCallback = pictureCallback;
                photoFile = FileUtils.generateNewFileForUserPhoto(activity);

                // Get the URI for the file so it can be passed to the camera app.
                Uri photoURI = FileProvider.getUriForFile(FacebookSdk.getApplicationContext(),
                        FacebookSdk.getApplicationContext().getPackageName() + ".provider", photoFile);

                //Add the URI into the camera so that when the picture is captured, it will go to this file
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                // The content URI uses the package name plus ".provider" as its authority;
                // getUriForFile throws if no FileProvider with that authority covers photoFile.
                activity.startActivityForResult(takePictureIntent, TAKE_PHOTO_REQUEST_CODE);
            } catch (IOException e) {
                // A failed file creation is only logged; the caller gets no callback.
                Log.e(TAG, e.getMessage());
            }
        }
    }

    @Override
    public void pickupPicture(PictureCallback pictureCallback) {
        if (activity == null || activity.get() == null) return;

        Activity activity = this.activity.get();

        this.pictureCallback = pictureCallback;

        // Runtime permission requests exist only from API 23; below that the permission is granted
        // at install, so the gallery opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // The answer arrives in onRequestPermissionsResult under
                // PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE, and that method opens the gallery.
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        Intents.PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
            } else {
                getImageFromGallery(activity);
            }
        } else {
            getImageFromGallery(activity);
        }
    }

    public void getImageFromGallery(Activity activity) {
        Intent getContentIntent = new Intent(Intent.ACTION_PICK);
        getContentIntent.setType("image/*");
        // If no app handles ACTION_PICK for images, nothing starts and no result arrives.
        if (getContentIntent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(getContentIntent, PICKUP_PHOTO_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case Intents.PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE:
                // An empty grantResults array, as when the request is interrupted, counts as a
                // denial and shows the error toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getImageFromGallery(activity.get());
                } else {
                    ToastFactory.showErrorToast(activity.get(), "Cannot get the image from gallery.");
                }
                break;
        }
    }
}
