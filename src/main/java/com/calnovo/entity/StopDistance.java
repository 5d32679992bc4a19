/*
 * Holds one stop as Gson reads it: id, name, code, walking time, landmark, coordinates and image
 * URL. Its setters return this so calls can be chained. Identity is the id alone, since equals and
 * hashCode ignore every other field.
 */
package com.calnovo.entity;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

public class StopDistance {

    @SerializedName("id")
    String id;
    @SerializedName("name")
    String name;
    @SerializedName("code")
    String code;
    @SerializedName("walking_time")
    double walkingTime;
    @SerializedName("landmark")
    private String landmark;
    @SerializedName("latitude")
    double lat;
    @SerializedName("longitude")
    double lng;
    @SerializedName("image_url")
    private String imageUrl;

    public String getId() {
        return id;
    }

    public StopDistance setId(String id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public StopDistance setName(String name) {
        this.name = name;
        return this;
    }

    public String getCode() {
        return code;
    }

    public StopDistance setCode(String code) {
        this.code = code;
        return this;
    }

    public double getWalkingTime() {
        return walkingTime;
    }

    public StopDistance setWalkingTime(double walkingTime) {
        this.walkingTime = walkingTime;
        return this;
    }

    public String getLandmark() {
        return landmark;
    }

    public StopDistance setLandmark(String landmark) {
        this.landmark = landmark;
        return this;
    }


    public double getLat() {
        return lat;
    }

    public StopDistance setLat(double lat) {
        this.lat = lat;
        return this;
    }

    public double getLng() {
        return lng;
    }

    public StopDistance setLng(double lng) {
        this.lng = lng;
        return this;
    }

    /**
     * Builds a new LatLng on each call from the stored coordinates, which read 0.0 when the JSON
     * had no latitude or longitude.
     */
    public LatLng getLatLng() {
        return new LatLng(lat, lng);
    }

    public StopDistance setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    /**
     * Two instances are equal when their ids are equal or both null, even if names or coordinates
     * differ. hashCode returns 0 for a null id, which keeps it consistent with this rule.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StopDistance stop = (StopDistance) o;

        return id != null ? id.equals(stop.id) : stop.id == null;

    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }


    /**
     * Labels the output as Stop and lists only id, name, code, walking time and landmark, leaving
     * out the coordinates and image URL.
     */
    @Override
    public String toString() {
        return "Stop{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", code='" + code + '\'' +
                ", walking_time=" + walkingTime +
                ", landmark='" + landmark + '\'' +
                '}';
    }
}
