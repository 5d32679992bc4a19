package com.calnovo.customer.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A copy of a Google Places SDK place that survives its buffer's release and can travel in
 * intents; being a Place itself, it is already frozen. The constructor reads every value at once,
 * so a place from a released buffer throws IllegalStateException there.
 */
public class PlaceParcelable implements Place, Parcelable {

    private final String id;
    private final CharSequence name;
    private final CharSequence address;
    private final LatLng latLng;
    @Nullable
    private final LatLngBounds viewport;

    public PlaceParcelable(@NonNull Place place) {
        this.id = place.getId();
        this.name = place.getName();
        this.address = place.getAddress();
        this.latLng = place.getLatLng();
        this.viewport = place.getViewport();
    }

    private PlaceParcelable(Parcel in) {
        this.id = in.readString();
        this.name = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        this.address = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        this.latLng = in.readParcelable(LatLng.class.getClassLoader());
        this.viewport = in.readParcelable(LatLngBounds.class.getClassLoader());
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public CharSequence getName() {
        return name;
    }

    @Override
    public CharSequence getAddress() {
        return address;
    }

    @Override
    public LatLng getLatLng() {
        return latLng;
    }

    /**
     * The area the map should show for this place, or null when Places gave none.
     */
    @Nullable
    @Override
    public LatLngBounds getViewport() {
        return viewport;
    }

    @Override
    public Place freeze() {
        return this;
    }

    @Override
    public boolean isDataValid() {
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        TextUtils.writeToParcel(name, dest, flags);
        TextUtils.writeToParcel(address, dest, flags);
        dest.writeParcelable(latLng, flags);
        dest.writeParcelable(viewport, flags);
    }

    public static final Parcelable.Creator<PlaceParcelable> CREATOR = new Parcelable.Creator<PlaceParcelable>() {
        public PlaceParcelable createFromParcel(Parcel source) {
            return new PlaceParcelable(source);
        }

        public PlaceParcelable[] newArray(int size) {
            return new PlaceParcelable[size];
        }
    };
}
