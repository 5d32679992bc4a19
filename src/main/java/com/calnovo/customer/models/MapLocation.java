/*
 * Holds a place picked on a map in one of three forms, a Places result, a geocoder Address or a
 * bare coordinate, plus a title and display text. Each form setter calls clear first, so at most
 * one form is set at a time, and getDisplayText and getLatLng(boolean) choose among them in a
 * fixed order.
 */
package com.calnovo.customer.models;

import android.location.Address;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

public class MapLocation {

    @SerializedName("google_place")
    @Nullable
    private PlaceParcelable mPlace = null;

    @SerializedName("google_address")
    @Nullable
    private Address mAddress = null;

    @SerializedName("lat_long")
    @Nullable
    private LatLng mLatLng = null;

    @SerializedName("title")
    @Nullable
    private String mTitle = null;

    private String displayText;

    public static final String GO_TO_PIN = "Go To Pin";

    public MapLocation() {
        mPlace = null;
        mAddress = null;
        mLatLng = null;
        mTitle = null;
    }

    public MapLocation(@Nullable SimpleMapLocation location) {
        if (location == null) {
            return;
        } else {
            mTitle = location.getTitle();
            mLatLng = location.getLatLng();
        }
    }

    @Nullable
    public PlaceParcelable getPlace() {
        return mPlace;
    }

    /**
     * clear also wipes the title, so call setTitle after this, not before.
     */
    public void setPlace(@NonNull PlaceParcelable place) {
        clear();
        mPlace = place;
    }

    @Nullable
    public Address getAddress() {
        return mAddress;
    }

    public void setAddress(@NonNull Address address) {
        clear();
        mAddress = address;
    }

    @Nullable
    public LatLng getLatLng() {
        return mLatLng;
    }

    @Nullable
    public LatLng getLatLng(boolean preciseLatLng) {
        // With preciseLatLng true the place, then the address, wins over mLatLng; when neither is
        // set, or the flag is false, mLatLng is returned and may be null.
        if (preciseLatLng) {
            if (mPlace != null) {
                return mPlace.getLatLng();
            } else if (mAddress != null) {
                return new LatLng(mAddress.getLatitude(), mAddress.getLongitude());
            }
        }
        return mLatLng;
    }

    public void setLatLng(@NonNull LatLng latLng) {
        clear();
        mLatLng = latLng;
    }

    @Nullable
    public String getTitle() {
        return mTitle;
    }

    public void setTitle(@Nullable String title) {
        mTitle = title;
    }

    /**
     * The title is replaced only when the new one is non-empty; otherwise it stays null because
     * clear has just wiped it.
     */
    public void setLatLng(@NonNull LatLng latLng, @NonNull String title) {
        clear();
        mLatLng = latLng;
        if (!TextUtils.isEmpty(title)) {
            mTitle = title;
        }
    }

    /**
     * displayText is not reset here, so an earlier display text survives clear and later setter
     * calls.
     */
    public void clear() {
        mPlace = null;
        mAddress = null;
        mLatLng = null;
        mTitle = null;
    }

    public boolean isEmpty() {
        return mPlace == null && mAddress == null && mLatLng == null;
    }

    @Nullable
    public String getDisplayText() {
        if (isEmpty()) {
            return null;
        }

        String title = null;

        if (mPlace != null) {
            title = mPlace.getName() + ", " + mPlace.getAddress().toString();
        } else if (mAddress != null) {
            if (mAddress.getMaxAddressLineIndex() >= 0) {
                title = mAddress.getAddressLine(0);
                // Joins every address line with ", ", e.g. max index 1 with lines "12 Main St" and
                // "Springfield" gives "12 Main St, Springfield"; an index of -1 means no lines, so
                // the feature name is used.
                for (int addLine = 1; addLine <= mAddress.getMaxAddressLineIndex(); addLine++) {
                    title = title + ", " + mAddress.getAddressLine(addLine);
                }
            } else {
                title = mAddress.getFeatureName();
            }
        } else if(displayText != null) {
            title = displayText;
        } else if (mLatLng != null) {
            title = TextUtils.isEmpty(mTitle) ? GO_TO_PIN : mTitle;
        }
        return title;
    }

    public static String latLngToString(LatLng latLng, boolean precise) {
        String latLngString;
        // Precise mode casts each coordinate to float and separates them with ", "; otherwise full
        // double digits are printed with a bare ","; latLng must be non-null.
        if (precise) {
            latLngString = "(" + (float) latLng.latitude + ", " + (float) latLng.longitude + ")";
        } else {
            latLngString = "(" + latLng.latitude + "," + latLng.longitude + ")";
        }
        return latLngString;
    }

    public void setDisplayText(String displayText) {
        this.displayText = displayText;
    }
}
