/*
 * Shows a full-screen, zoomable image loaded by Picasso from the optional "image_url" extra. The
 * image is fitted and centred inside the touch-zoom view. When the extra is missing, the activity
 * finishes right after logging the open event, without loading anything.
 */
package com.calnovo.customer.activities;

import android.os.Bundle;

import com.google.inject.Inject;
import com.squareup.picasso.Picasso;
import com.calnovo.customer.R;
import com.calnovo.customer.analytics.AnalyticsProvider;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import roboguice.inject.ContentView;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_show_image)
public class ShowImageActivity extends BaseCustomerActivity {

    @InjectView(R.id.image)
    private ImageViewTouch image;

    @InjectExtra(optional = true, value = "image_url")
    private String imageUrl;

    @Inject
    private AnalyticsProvider analyticsProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (analyticsProvider != null) analyticsProvider.logOpenScreenEvent("Show Image");
        // The extra is marked optional, so a missing URL arrives as null instead of failing
        // injection. The early return also skips the Picasso load.
        if(imageUrl == null) {
            finish();
            return;
        }
        image.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        Picasso.with(this).load(imageUrl).fit().centerInside().into(image);
    }
}
