/*
 * Holds one route option that Gson fills through the SerializedName keys: a group id, a name,
 * pickup and drop stop names, ids and codes, a travel time, a path of points and a registered
 * value. Two fields exist only on the client: isSelected, changed through setSelected, and
 * notApplicable, set only by createNotApplicableRoute. getPickup and getDestination combine the
 * stop fields with the first and last path points to build fresh Stop objects. The Parcel form,
 * equals and hashCode cover only the server fields, so both client flags are left out of all
 * three.
 */
package com.calnovo.customer.models.corporate_pass;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.calnovo.customer.api2.internal.models.LatLng;
import com.calnovo.entity.Stop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RouteDetail implements Parcelable {

    @SerializedName("route_group_id")
    private String routeGroupId;
    @SerializedName("name")
    private String name;
    @SerializedName("pickup_stop_point")
    private String pickupStopPoint;
    @SerializedName("drop_stop_point")
    private String dropStopPoint;
    @SerializedName("pickup_stop_point_id")
    private String pickupStopPointId;
    @SerializedName("drop_stop_point_id")
    private String dropStopPointId;
    @SerializedName("pickup_stop_point_code")
    private String pickupStopPointCode;
    @SerializedName("drop_stop_point_code")
    private String dropStopPointCode;
    @SerializedName("travel_time")
    private double travelTime;
    @SerializedName("route_path")
    private List<LatLng> routePath;
    @SerializedName("registered")
    private int registered;

    /**
     * Client-side only. It is not in the JSON keys, equals, hashCode or the Parcel, so a copy read
     * back from a Parcel is always unselected.
     */
    private boolean isSelected;
    /**
     * True only for routes made by createNotApplicableRoute. Like isSelected it is not written to
     * the Parcel, so it reads back as false.
     */
    private boolean notApplicable;

    /**
     * Builds a placeholder route with an empty group id, an empty path and the given name. The
     * stop names, ids and codes stay null, and travelTime and registered stay 0.
     */
    @NonNull
    public static RouteDetail createNotApplicableRoute(@NonNull Context context, @NonNull String name) {
        RouteDetail routeDetail = new RouteDetail();

        routeDetail.routeGroupId = "";
        routeDetail.name = name;
        // Because the path is empty, getPickup and getDestination skip setting coordinates instead
        // of indexing into the list.
        routeDetail.routePath = Collections.emptyList();
        routeDetail.notApplicable = true;


        return routeDetail;
    }

    public RouteDetail() {
    }

    public boolean isNotApplicable() {
        return notApplicable;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    @NonNull
    public String getRouteGroupId() {
        return routeGroupId;
    }

    @NonNull
    public String getName() {
        return name;
    }

    @NonNull
    public String getPickupStopPoint() {
        return pickupStopPoint;
    }

    @NonNull
    public String getDropStopPoint() {
        return dropStopPoint;
    }

    @NonNull
    public String getPickupStopPointId() {
        return pickupStopPointId;
    }

    @NonNull
    public String getDropStopPointId() {
        return dropStopPointId;
    }

    @NonNull
    public String getPickupStopPointCode() {
        return pickupStopPointCode;
    }

    @NonNull
    public String getDropStopPointCode() {
        return dropStopPointCode;
    }

    /**
     * Builds a new Stop on every call from the pickup fields and takes its coordinates from the
     * first path point. The order of the path therefore decides which end counts as the pickup.
     */
    @NonNull
    public Stop getPickup() {
        Stop stop = new Stop();
        stop.setId(pickupStopPointId);
        stop.setCode(pickupStopPointCode);
        stop.setName(pickupStopPoint);

        // With an empty path, no latitude or longitude is set on the Stop.
        if (!routePath.isEmpty()) {
            LatLng latLng = routePath.get(0);
            stop.setLat(latLng.getLatitude());
            stop.setLng(latLng.getLongitude());
        }

        return stop;
    }

    @NonNull
    public Stop getDestination() {
        Stop stop = new Stop();
        stop.setId(dropStopPointId);
        stop.setCode(dropStopPointCode);
        stop.setName(dropStopPoint);

        if (!routePath.isEmpty()) {
            // Takes the last point of the path. For a three-point path this is index 2, while
            // getPickup uses index 0. A one-point path gives both stops the same coordinates.
            LatLng latLng = routePath.get(routePath.size() - 1);
            stop.setLat(latLng.getLatitude());
            stop.setLng(latLng.getLongitude());
        }

        return stop;
    }

    public double getTravelTime() {
        return travelTime;
    }

    @NonNull
    public List<LatLng> getRoutePath() {
        return routePath;
    }

    public int getRegistered() {
        return registered;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        // When all four pickup and drop name and id fields are null, the route equals no other
        // object and matches only itself through the identity check above. Routes made by
        // createNotApplicableRoute are in this case.
        if (pickupStopPoint == null
            && pickupStopPointId == null
            && dropStopPoint == null
            && dropStopPointId == null) return false;

        RouteDetail that = (RouteDetail) o;

        // Double.compare makes NaN match NaN and 0.0 differ from -0.0, which agrees with the
        // Double.doubleToLongBits step in hashCode.
        if (Double.compare(that.travelTime, travelTime) != 0) return false;
        if (registered != that.registered) return false;
        if (!routeGroupId.equals(that.routeGroupId)) return false;
        if (!name.equals(that.name)) return false;
        if (!pickupStopPoint.equals(that.pickupStopPoint)) return false;
        if (!dropStopPoint.equals(that.dropStopPoint)) return false;
        if (!pickupStopPointId.equals(that.pickupStopPointId)) return false;
        if (!dropStopPointId.equals(that.dropStopPointId)) return false;
        if (!pickupStopPointCode.equals(that.pickupStopPointCode)) return false;
        if (!dropStopPointCode.equals(that.dropStopPointCode)) return false;
        return routePath.equals(that.routePath);

    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        result = routeGroupId.hashCode();
        result = 31 * result + name.hashCode();
        result = 31 * result + (pickupStopPoint != null ? pickupStopPoint.hashCode() : 0);
        result = 31 * result + (dropStopPoint != null ? dropStopPoint.hashCode() : 0);
        result = 31 * result + (pickupStopPointId != null ? pickupStopPointId.hashCode() : 0);
        result = 31 * result + (dropStopPointId != null ? dropStopPointId.hashCode() : 0);
        result = 31 * result + (pickupStopPointCode != null ? pickupStopPointCode.hashCode() : 0);
        result = 31 * result + (dropStopPointCode != null ? dropStopPointCode.hashCode() : 0);
        temp = Double.doubleToLongBits(travelTime);
        // Folds the 64-bit pattern of travelTime into 32 bits by XOR of its high and low halves.
        // This is the same value Double.hashCode gives.
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + routePath.hashCode();
        result = 31 * result + registered;
        return result;
    }

    /**
     * Reads in exactly the order writeToParcel writes: eight strings, then the travel time, the
     * path and registered. The path list is created empty first so that readTypedList has a list
     * to fill.
     */
    private RouteDetail(@NonNull Parcel parcel) {
        this.routeGroupId = parcel.readString();
        this.name = parcel.readString();
        this.pickupStopPoint = parcel.readString();
        this.dropStopPoint = parcel.readString();
        this.pickupStopPointId = parcel.readString();
        this.dropStopPointId = parcel.readString();
        this.pickupStopPointCode = parcel.readString();
        this.dropStopPointCode = parcel.readString();
        this.travelTime = parcel.readDouble();
        this.routePath = new ArrayList<>();
        parcel.readTypedList(this.routePath, LatLng.CREATOR);
        this.registered = parcel.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.routeGroupId);
        dest.writeString(this.name);
        dest.writeString(this.pickupStopPoint);
        dest.writeString(this.dropStopPoint);
        dest.writeString(this.pickupStopPointId);
        dest.writeString(this.dropStopPointId);
        dest.writeString(this.pickupStopPointCode);
        dest.writeString(this.dropStopPointCode);
        dest.writeDouble(this.travelTime);
        // Each point is written through LatLng's own Parcelable form and read back with
        // LatLng.CREATOR.
        dest.writeTypedList(this.routePath);
        dest.writeInt(this.registered);
    }

    public static final Parcelable.Creator<RouteDetail> CREATOR = new Parcelable.Creator<RouteDetail>() {
        @Override
        public RouteDetail createFromParcel(Parcel source) {
            return new RouteDetail(source);
        }

        @Override
        public RouteDetail[] newArray(int size) {
            return new RouteDetail[size];
        }
    };
}
