/*
 * Contract for starting a photo capture or a gallery pick, with the chosen image file delivered
 * later through PictureCallback.
 */
package com.calnovo.customer.camera;

import java.io.File;

public interface CameraCallback {
    void takePicture(PictureCallback pictureCallback);

    void pickupPicture(PictureCallback pictureCallback);

    interface PictureCallback {
        void onPictureCaptured(File file);
    }
}
