package com.calnovo.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A bus stop, read from JSON by Gson ({id, name, code, landmark, latitude, longitude,
 * image{large, medium}}) or built by hand from order and route data. It travels between screens
 * both as a Parcelable and as a Serializable.
 */
public class Stop implements Parcelable, Serializable {

    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("code")
    private String code;
    @SerializedName("landmark")
    private String landmark;
    @SerializedName("latitude")
    private double lat;
    @SerializedName("longitude")
    private double lng;
    @SerializedName("image")
    private Image image;

    public Stop() {
    }

    /**
     * Copies a nearby stop; its image URL becomes the large image.
     */
    public Stop(StopDistance stopDistance) {
        this.id = stopDistance.getId();
        this.name = stopDistance.getName();
        this.code = stopDistance.getCode();
        this.landmark = stopDistance.getLandmark();
        this.lat = stopDistance.getLat();
        this.lng = stopDistance.getLng();
        if (stopDistance.getImageUrl() != null) {
            this.image = new Image();
            this.image.setLarge(stopDistance.getImageUrl());
        }
    }

    private Stop(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.code = in.readString();
        this.landmark = in.readString();
        this.lat = in.readDouble();
        this.lng = in.readDouble();
        this.image = in.readParcelable(Image.class.getClassLoader());
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getLandmark() {
        return landmark;
    }

    public void setLandmark(String landmark) {
        this.landmark = landmark;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    /**
     * Builds a new LatLng on each call from the current lat and lng.
     */
    public LatLng getLatLng() {
        return new LatLng(lat, lng);
    }

    /**
     * The stop as a booking sends it, with the keys the order JSON gives back for its start and
     * end locations. org.json leaves out a null landmark.
     */
    public JSONObject asJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("stop_point_id", id);
        jsonObject.put("address", name);
        jsonObject.put("code", code);
        jsonObject.put("landmark", landmark);
        jsonObject.put("latitude", lat);
        jsonObject.put("longitude", lng);
        return jsonObject;
    }

    /**
     * Equality uses id alone, as for StopDistance. Keep hashCode in step with this.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Stop stop = (Stop) o;

        return id != null ? id.equals(stop.id) : stop.id == null;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Stop{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", code='" + code + '\'' +
                ", landmark='" + landmark + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order must match Stop(Parcel) exactly. The image goes last as a nested Parcelable.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.code);
        dest.writeString(this.landmark);
        dest.writeDouble(this.lat);
        dest.writeDouble(this.lng);
        dest.writeParcelable(this.image, flags);
    }

    public static final Parcelable.Creator<Stop> CREATOR = new Parcelable.Creator<Stop>() {
        public Stop createFromParcel(Parcel source) {
            return new Stop(source);
        }

        public Stop[] newArray(int size) {
            return new Stop[size];
        }
    };
}
