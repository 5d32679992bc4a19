/*
 * Represents a place by its description, optional id, code and location text, and a MapCoordinates
 * object that holds the actual position. The coordinate methods from IMapCoordinates delegate to
 * that object, so a Place built with the no-argument constructor throws NullPointerException on
 * them until setMapCoordinates is called. Equality rests on description alone, and the parcel form
 * carries every field in a fixed order.
 */
package com.calnovo.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;

public class Place implements Parcelable, IMapCoordinates {

    long id;
    String description;
    String userCurrentCountry;
    /**
     * May be null; it is parcelled like the other strings and read back as null.
     */
    @Nullable String userCurrentCity;
    String unformatted;
    MapCoordinates mapCoordinates;
    String code;

    /**
     * Lets a subclass that overrides this refuse equality with plain Places, which keeps equals
     * symmetric.
     */
    protected boolean canEqual(Object other) {
        return other instanceof Place;
    }

    /**
     * Compares only description, so two places with the same text but different coordinates, ids
     * or codes are equal and collide in sets and as map keys.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof Place)) return false;
        final Place other = (Place) o;
        if (!other.canEqual(( Object ) this)) return false;
        final Object this$description = this.getDescription();
        final Object other$description = other.getDescription();
        if (this$description == null ? other$description != null : !this$description.equals(other$description))
            return false;
        return true;
    }

    /**
     * Hashes only description, matching equals: a null description gives 1*59+43 = 102, and "A"
     * (hashCode 65) gives 59+65 = 124.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $description = this.getDescription();
        result = result * PRIME + ($description == null ? 43 : $description.hashCode());
        return result;
    }

    public Place() {
    }

    public Place(long id, String code, String description, String userCurrentCountry,
            @Nullable String userCurrentCity, String unformatted, MapCoordinates mapCoordinates) {
        this.id = id;
        this.code = code;
        this.description = description;
        this.userCurrentCountry = userCurrentCountry;
        this.userCurrentCity = userCurrentCity;
        this.unformatted = unformatted;
        this.mapCoordinates = mapCoordinates;
    }

    /**
     * Leaves id at 0 and the other strings null; only description and a new coordinate pair are
     * set.
     */
    public Place(String description, double latitude, double longitude) {
        this.description=description;
        this.mapCoordinates = new MapCoordinates(latitude, longitude);
    }

    public Place(String unformatted, String description, double latitude, double longitude) {
        this.unformatted=unformatted;
        this.description=description;
        this.mapCoordinates = new MapCoordinates(latitude, longitude);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes id, description, country, city, unformatted, code, then coordinates. Code comes after
     * unformatted here even though the full constructor takes it second; only this order has to
     * match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.description);
        dest.writeString(this.userCurrentCountry);
        dest.writeString(this.userCurrentCity);
        dest.writeString(this.unformatted);
        dest.writeString(this.code);
        dest.writeParcelable(this.mapCoordinates, 0);
    }

    private Place(Parcel in) {
        this.id = in.readLong();
        this.description = in.readString();
        this.userCurrentCountry = in.readString();
        this.userCurrentCity = in.readString();
        this.unformatted = in.readString();
        this.code = in.readString();
        this.mapCoordinates = in.readParcelable(MapCoordinates.class.getClassLoader());
    }

    public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator<Place>() {
        public Place createFromParcel(Parcel source) {
            return new Place(source);
        }

        public Place[] newArray(int size) {
            return new Place[size];
        }
    };

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Builds a new LatLng on each call from the current coordinates, so later changes to
     * mapCoordinates do not show up in LatLngs returned earlier.
     */
    public LatLng getLatLng() {
        return new LatLng(mapCoordinates.getLatitude(), mapCoordinates.getLongitude());
    }

    public void setMapCoordinates(MapCoordinates mapCoordinates) {
        this.mapCoordinates = mapCoordinates;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUnformatted() {
        return unformatted;
    }

    public void setUnformatted(String unformatted) {
        this.unformatted = unformatted;
    }

    public double getLatitude() {
        return mapCoordinates.getLatitude();
    }


    public double getLongitude() {
        return mapCoordinates.getLongitude();
    }


    public String getAddress() {
        return mapCoordinates.getAddress();
    }


    /**
     * Changes the MapCoordinates object in place, so any other holder of that same object sees the
     * new latitude.
     */
    public void setLatitude(double latitude) {
        mapCoordinates.setLatitude(latitude);
    }


    public void setLongitude(double longitude) {
        mapCoordinates.setLongitude(longitude);
    }


    public void setAddress(String address) {
        mapCoordinates.setAddress(address);
    }

    public MapCoordinates getMapCoordinates() {
        return mapCoordinates;
    }

    public String getUserCurrentCountry() {
        return userCurrentCountry;
    }

    public void setUserCurrentCountry(String userCurrentCountry) {
        this.userCurrentCountry = userCurrentCountry;
    }

    public String getUserCurrentCity() {
        return userCurrentCity;
    }

    public void setUserCurrentCity(String userCurrentCity) {
        this.userCurrentCity = userCurrentCity;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
