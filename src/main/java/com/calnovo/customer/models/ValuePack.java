/*
 * Models a membership pack bought by a rider: ride counts, activation and expiry dates as strings,
 * and the plan it belongs to. Expiry depends on both the date and ride usage, and a negative plan
 * ride total means there is no ride limit. Day counts come from parsing the date strings through
 * DateUtils and truncating millisecond differences to whole days. Instances can be filled by Gson
 * and can be written to and read from an Android Parcel.
 */
package com.calnovo.customer.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.calnovo.customer.models.wallet.WalletSubscription;
import com.calnovo.utils.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class ValuePack implements Parcelable {

    //valuepack type
    public final static String SILVER = "silver";
    public final static String GOLD = "gold";
    public final static String BRONZE = "bronze";
    private int used_rides;
    private long created_at;
    @SerializedName("unlimited")
    private int unlimited;
    private String id;
    private String activated_at;
    private String expired_at;
    private String last_date;
    private String error;
    @SerializedName("value_pack_number")
    private String valuePackNumber;
    @SerializedName("discount_plan_type")
    private String discountPanType;
    private WalletSubscription membership_plan;

    public WalletSubscription getMembership_plan() {
        return membership_plan;
    }

    public String getId() {
        return id;
    }

    public int getUsedRides() {
        return used_rides;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public boolean isDateExpired() {
        long a = getNumExpDay(DateUtils.getToday());
        return a < 0;
    }

    /**
     * Without a ride limit (a negative total), only the date counts. Otherwise the pack is expired
     * once used rides reach the total, for example 10 of 10, or once the date has passed. This
     * calls getTotalRides on the plan, so the plan must be present.
     */
    public boolean isExpired() {
        if (membership_plan.getTotalRides() < 0) {
            return isDateExpired();
        } else return used_rides >= membership_plan.getTotalRides() || isDateExpired();
    }

    /**
     * A total of 10 with 4 used gives "6". A total of -1 makes the difference negative, which is
     * shown as "Unlimited".
     */
    public String getRidesLeft() {
        int left = membership_plan.getTotalRides() - used_rides;
        return (left < 0) ? "Unlimited" : String.valueOf(left);
    }



    public long compare(Date d1, Date d2) {
        return d1.getTime() - d2.getTime();
    }

    /**
     * A positive day count to activation means the pack has not started yet. Otherwise the days to
     * expiry are shown while that count is non-negative, and null is returned once the pack has
     * expired.
     */
    public String getDaysValidityString() {
        Date today = DateUtils.getToday();
        long days = getNumActDay(today);
        if (days > 0) {
            return "Starts in " + days + " days";
        } else {
            days = getNumExpDay(today);
            if (days >= 0) {
                return "Expires in " + days + " days";
            }
        }
        return null;
    }


    /**
     * One day is added to the expiry date so that the whole expiry day still counts as valid.
     * TimeUnit truncates toward zero, so a date 36 hours past the shifted expiry yields -1. A date
     * only 12 hours past it yields 0, which isDateExpired still treats as not expired.
     */
    private long getNumExpDay(Date date) {
        Date today = DateUtils.formatDate(expired_at);
        Calendar calendar = DateUtils.getCalender();
        calendar.setTime(today);
        calendar.add(Calendar.DATE, 1);
        long diff = compare(calendar.getTime(), date);
        return TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
    }

    private long getNumActDay(Date date) {
        Date today = DateUtils.formatDate(activated_at);
        long diff = compare(today, date);
        return TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
    }


    public String getActivatedAt() {
        return activated_at;
    }

    public String getExpiredAt() {
        return expired_at;
    }


    public String getLastDate() {
        return last_date;
    }

    public int getUnlimited() {
        return unlimited;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields are written in a fixed order, and the Parcel constructor reads them back in that same
     * order. Changing one side without the other corrupts every field read after the change.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.activated_at);
        dest.writeString(this.expired_at);
        dest.writeInt(this.used_rides);
        dest.writeLong(this.created_at);
        dest.writeString(this.last_date);
        dest.writeString(this.valuePackNumber);
        dest.writeString(this.discountPanType);
        dest.writeSerializable(this.membership_plan);
        dest.writeInt(this.unlimited);

    }

    protected ValuePack(Parcel in) {
        this.id = in.readString();
        this.activated_at = in.readString();
        this.expired_at = in.readString();
        this.used_rides = in.readInt();
        this.created_at = in.readLong();
        this.last_date = in.readString();
        this.valuePackNumber = in.readString();
        this.discountPanType = in.readString();
        this.membership_plan = (WalletSubscription) in.readSerializable();
        this.unlimited = in.readInt();
    }

    public static final Creator<ValuePack> CREATOR = new Creator<ValuePack>() {
        @Override
        public ValuePack createFromParcel(Parcel source) {
            return new ValuePack(source);
        }

        @Override
        public ValuePack[] newArray(int size) {
            return new ValuePack[size];
        }
    };

    public String getValuePackNumber() {
        return valuePackNumber;
    }

    public String getDiscountPanType() {
        return discountPanType;
    }

    public String getDisplayText() {
        if (membership_plan != null)
            return membership_plan.getPost_display_text();
        else return null;
    }
}
