/*
 * Describes a rider's fixed trip: pickup and drop point names, plus morning and evening start
 * times each split into hour and minute. Gson fills the fields from the snake_case JSON keys, and
 * code can also assemble an instance through the nested Builder. equals and hashCode call methods
 * on both names, so each must be non-null before an instance is compared or hashed.
 */
package com.calnovo.customer.models;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

public class TripInfo {

    @SerializedName("pickup_point_name")
    private String pickupName;

    @SerializedName("drop_point_name")
    private String dropName;

    /**
     * Hour and minute are stored as separate ints; for example, a 7:45 morning start is kept as 7
     * and 45.
     */
    @SerializedName("morning_start_hour")
    private int morningStartHour;

    @SerializedName("morning_start_minute")
    private int morningStartMinute;

    @SerializedName("evening_start_hour")
    private int eveningStartHour;

    @SerializedName("evening_start_minute")
    private int eveningStartMinute;

    @NonNull
    public String getPickupName() {
        return pickupName;
    }

    @NonNull
    public String getDropName() {
        return dropName;
    }

    public int getMorningStartHour() {
        return morningStartHour;
    }

    public int getMorningStartMinute() {
        return morningStartMinute;
    }

    public int getEveningStartHour() {
        return eveningStartHour;
    }

    public int getEveningStartMinute() {
        return eveningStartMinute;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TripInfo tripInfo = (TripInfo) o;

        if (morningStartHour != tripInfo.morningStartHour) return false;
        if (morningStartMinute != tripInfo.morningStartMinute) return false;
        if (eveningStartHour != tripInfo.eveningStartHour) return false;
        if (eveningStartMinute != tripInfo.eveningStartMinute) return false;
        // Throws NullPointerException if this trip's pickup name was never set, because equals is
        // called on it directly.
        if (!pickupName.equals(tripInfo.pickupName)) return false;

        return dropName.equals(tripInfo.dropName);

    }

    @Override
    public int hashCode() {
        // Goes through the fields in the order pickup, drop, then the four times, multiplying by
        // 31 at each step.
        int result = pickupName.hashCode();
        result = 31 * result + dropName.hashCode();
        result = 31 * result + morningStartHour;
        result = 31 * result + morningStartMinute;
        result = 31 * result + eveningStartHour;
        result = 31 * result + eveningStartMinute;
        return result;
    }

    /**
     * Writes straight into the single TripInfo that the builder creates. build returns that same
     * object rather than a copy, so setters called after build still change the returned trip, and
     * calling build twice yields the identical instance.
     */
    public static class Builder {

        private final TripInfo tripInfo = new TripInfo();

        @NonNull
        public Builder setPickupName(@NonNull String pickupName) {
            this.tripInfo.pickupName = pickupName;
            return this;
        }

        @NonNull
        public Builder setDropName(@NonNull String dropName) {
            this.tripInfo.dropName = dropName;
            return this;
        }

        @NonNull
        public Builder setMorningStartHour(int morningHour) {
            this.tripInfo.morningStartHour = morningHour;
            return this;
        }

        @NonNull
        public Builder setMorningStartMinute(int morningMin) {
            this.tripInfo.morningStartMinute = morningMin;
            return this;
        }

        @NonNull
        public Builder setEveningStartHour(int eveningHour) {
            this.tripInfo.eveningStartHour = eveningHour;
            return this;
        }

        @NonNull
        public Builder setEveningStartMinute(int eveningMin) {
            this.tripInfo.eveningStartMinute = eveningMin;
            return this;
        }

        @NonNull
        public TripInfo build() {
            return this.tripInfo;
        }
    }
}
