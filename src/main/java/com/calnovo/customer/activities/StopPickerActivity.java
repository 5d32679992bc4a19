package com.calnovo.customer.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import com.calnovo.customer.R;
import com.calnovo.customer.activities.signuprevamp.MapLocationSelectActivity;
import com.calnovo.models.Place;

import java.util.Locale;

/**
 * Picks the location for a "place_label" extra (home, work or a destination) on the map location
 * screen, MapLocationSelectActivity, and returns it the way the pickers' callers read it: a
 * "place" bundle extra whose "address" entry is an Address with the position and the address
 * text as line 0. Shows nothing itself (it needs a translucent theme); it asks for the location
 * permission that the map screen requires first. A cancelled pick finishes with RESULT_CANCELED.
 */
public class StopPickerActivity extends Activity {

    public static final String EXTRA_PLACE_LABEL = "place_label";
    private static final int REQUEST_MAP_LOCATION = 1;
    private static final int REQUEST_LOCATION_PERMISSION = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a re-creation the map screen is already open and its result comes to this one.
        if (savedInstanceState != null) {
            return;
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            openMapLocationSelect();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openMapLocationSelect();
            } else {
                finish();
            }
        }
    }

    /**
     * The work label becomes the map screen's office type; any other label is shown as it is.
     */
    private void openMapLocationSelect() {
        String label = getIntent().getStringExtra(EXTRA_PLACE_LABEL);
        Intent intent = new Intent(this, MapLocationSelectActivity.class);
        intent.putExtra(MapLocationSelectActivity.LOCATION_TYPE,
                getString(R.string.corporate_pass_work).equals(label) ? MapLocationSelectActivity.LOCATION_WORK : label);
        startActivityForResult(intent, REQUEST_MAP_LOCATION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_MAP_LOCATION) {
            return;
        }
        Place place = resultCode == RESULT_OK && data != null
                ? (Place) data.getParcelableExtra(MapLocationSelectActivity.PLACE) : null;
        if (place != null && place.getLocation() != null) {
            Address address = new Address(Locale.getDefault());
            address.setLatitude(place.getLocation().latitude);
            address.setLongitude(place.getLocation().longitude);
            address.setAddressLine(0, place.getAddress());
            Bundle result = new Bundle();
            result.putParcelable("address", address);
            setResult(RESULT_OK, new Intent().putExtra("place", result));
        }
        finish();
    }
}
