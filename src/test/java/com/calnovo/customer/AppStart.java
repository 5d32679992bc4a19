package com.calnovo.customer;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a phone would (README: "Start the app"): not a test. Robolectric creates the
 * real CalnovoApp, the launcher activity is started with a plain launch intent, and the screen the
 * app settles on is printed and drawn to target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        System.out.println("Backend stand-in listening on " + AppHost.backend().url());
        Activity activity = AppHost.follow(AppHost.launch());
        System.out.println("Activity: " + activity.getClass().getName());
        for (String text : AppHost.texts(activity)) {
            System.out.println("  " + text);
        }
        AppHost.savePicture(activity, "target/app-start.png");
        System.out.println("Picture: target/app-start.png");
    }
}
