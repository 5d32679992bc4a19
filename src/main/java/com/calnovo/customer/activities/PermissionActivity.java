/*
 * Holds the user on a screen until location access is granted, then either restarts the app (when
 * the "isFromSplash" extra is true) or simply closes. The settings button first asks for fine
 * location through the system dialog. Once a denial is marked as final in PreferencesStorage, the
 * same button opens this app's system settings page instead. checkPermissionAndFinish runs on
 * every resume, after any activity result and after a granted request, so granting by any of these
 * routes ends the screen.
 */
package com.calnovo.customer.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.widget.Button;

import com.google.inject.Inject;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;

public class PermissionActivity extends BaseCustomerActivity {

    @Inject
    private PreferencesStorage mPreferencesStorage = null;
    /**
     * Request code for the settings page; onActivityResult does not check it and re-checks
     * permission after any result.
     */
    int REQUEST_PERMISSION_SETTING = 107;
    boolean isFromSplash = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        Button settingBtn;
        Intent intent = getIntent();
        if (intent != null) {
            isFromSplash = getIntent().getBooleanExtra("isFromSplash", false);
        }
        settingBtn = (Button) findViewById(R.id.settingBtn);
        settingBtn.setOnClickListener(v -> {

            // Once the do-not-ask-again flag is stored, the system dialog is skipped and the user
            // is sent to settings to grant access by hand.
            if(mPreferencesStorage.getLocationPermissionDoNotAskAgain()){
                launchPermissionPage();
            }
            else {

                try {

                    ActivityCompat.requestPermissions(PermissionActivity.this, new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION}, 1234);
                }catch (Exception e){

                    // If the request call throws, the settings page is the fallback route.
                    launchPermissionPage();
                }
            }

        });
    }

    private void launchPermissionPage(){

        Intent intent = newAppDetailsIntent(getPackageName());
        startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        checkPermissionAndFinish();
    }

    // Returns true while neither location permission has been granted.
    private boolean checkPermissions() {
        return ActivityCompat.checkSelfPermission(PermissionActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(PermissionActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Builds an intent for the system details page of the given package, using a "package:" URI
     * such as "package:" + getPackageName(); the new-task flag launches it as its own task.
     */
    public static Intent newAppDetailsIntent(String pkgName) {
        Intent intentAppDetails = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intentAppDetails.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentAppDetails.setData(Uri.parse("package:" + pkgName));
        return intentAppDetails;

    }

    @Override
    public void onResume() {
        super.onResume();
        checkPermissionAndFinish();

    }

    private void checkPermissionAndFinish() {
        // The screen stays open while neither fine nor coarse location is granted; coarse alone is
        // enough to leave.
        if (checkPermissions()) {

        } else {

            if (isFromSplash) {
                // Coming from the splash screen, the app is restarted so startup runs again with
                // the permission in place.
                Intents.restartApp(PermissionActivity.this);
            } else {
                finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1234: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    checkPermissionAndFinish();


                } else {

                    // A denial where the rationale check returns false is treated as final and
                    // stored, so the next tap of the settings button goes straight to settings. A
                    // plain denial leaves the flag unset, and the next tap asks again.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {

                        //Never ask again selected, or device policy prohibits the app from having that permission.
                        mPreferencesStorage.setLocationPermissionDoNotAskAgain(true);


                    }

                }
                return;
            }
        }
    }

    /**
     * Because back is ignored, the screen closes only through checkPermissionAndFinish once
     * location is granted.
     */
    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen.
    }
}
