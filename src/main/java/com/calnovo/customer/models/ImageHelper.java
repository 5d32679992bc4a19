/*
 * Draws a bitmap into a new 50 by 50 ARGB bitmap clipped to a circle, producing a round thumbnail.
 */
package com.calnovo.customer.models;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;

/**
 * Helper class to return rounded image
 */

public class ImageHelper {
    public static Bitmap getRoundedShape(Bitmap bitmap) {
        Bitmap resultBitmap;
        int targetWidth = 50, targetHeight = 50;

        resultBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);

        Path path = new Path();
        // The circle's centre is at (24.5, 24.5) with radius 25. The whole source image is scaled
        // into the 50 by 50 square, so a non-square image is stretched, and pixels outside the
        // circle stay transparent.
        path.addCircle(((float) targetWidth - 1) / 2,
                ((float) targetHeight - 1) / 2,
                (Math.min(((float) targetWidth), ((float) targetHeight)) / 2),
                Path.Direction.CCW);

        canvas.clipPath(path);
        canvas.drawBitmap(bitmap,
                new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new Rect(0, 0, targetWidth, targetHeight), null);

        return resultBitmap;
    }
}
