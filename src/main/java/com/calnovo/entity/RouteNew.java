/*
 * Describes a route as Gson loads it (identifiers, from/to/via text, status flags and stop ids)
 * and adds local state: resolved Stop objects, a stop-id string, and section and open flags. It
 * implements both Serializable and Parcelable, and the Parcel constructor and writeToParcel must
 * stay in lockstep field by field. searchString matches a lowercase filter against the route's
 * text fields.
 */
package com.calnovo.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RouteNew implements Serializable, Parcelable {
    @SerializedName("id")
    private String mId;

    @SerializedName("name")
    private String mName;

    @SerializedName("code")
    private String mCode;

    @SerializedName("non_operation")
    private boolean mNonOperational;

    @SerializedName("via")
    private String mVia;

    @SerializedName("to")
    private String mTo;

    @SerializedName("from")
    private String mFrom;

    /**
     * This false default, and the one on mDisplayable, holds when the JSON omits the key, because
     * Gson builds the object through the no-argument constructor.
     */
    @SerializedName("deleted")
    private boolean mDeleted = false;

    @SerializedName("display_on_app")
    private boolean mDisplayable = false;

    /**
     * Gson leaves this null when stop_point_ids is absent, and nothing here puts an empty list in
     * its place.
     */
    @SerializedName("stop_point_ids")
    @Nullable
    private ArrayList<String> mStopIds;

    private ArrayList<Stop> mAllStops = new ArrayList<>();


    private String mStopPointIds;

    private boolean mSection = false;

    private String mSectionTitle;

    private boolean mOpen = false;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        mCode = code;
    }

    public boolean isNonOperational() {
        return mNonOperational;
    }

    public void setNonOperational(boolean nonOperational) {
        mNonOperational = nonOperational;
    }

    public String getVia() {
        return mVia;
    }

    public void setVia(String via) {
        mVia = via;
    }

    public boolean isDeleted() {
        return mDeleted;
    }

    public boolean isDisplayable() {
        return mDisplayable;
    }

    public void setDeleted(boolean deleted) {
        mDeleted = deleted;
    }

    public void setDisplayable(boolean displayable) {
        mDisplayable = displayable;
    }

    public ArrayList<String> getStopIds() {
        return mStopIds;
    }

    public void setStopIds(ArrayList<String> stopIds) {
        mStopIds = stopIds;
    }

    public boolean isSection() {
        return mSection;
    }

    public void setSection(boolean section) {
        mSection = section;
    }

    public String getSectionTitle() {
        return mSectionTitle;
    }

    public void setSectionTitle(String sectionTitle) {
        mSectionTitle = sectionTitle;
    }

    public boolean isOpen() {
        return mOpen;
    }

    public void setOpen(boolean open) {
        mOpen = open;
    }

    /**
     * Returns true at the first of from, to, code or via that contains the filter, tested in that
     * order; the name is not searched. Only the field text is lowered, using the default locale,
     * so the filter must already be lowercase: "ab" matches code "AB1", but "Ab" never does. An
     * empty filter matches any route with at least one of those four fields non-null.
     */
    public boolean searchString(String filter) {
        if (this.getFromText() != null && this.getFromText().toLowerCase().contains(filter)) {
            return true;
        }
        if (this.getToText() != null && this.getToText().toLowerCase().contains(filter)) {
            return true;
        }
        if (this.getCode() != null && this.getCode().toLowerCase().contains(filter)) {
            return true;
        }
        if (this.getVia() != null && this.getVia().toLowerCase().contains(filter)) {
            return true;
        }
        return false;
    }

    public String getmStopPointIds() {
        return mStopPointIds;
    }

    public void setmStopPointIds(String mStopPointIds) {
        this.mStopPointIds = mStopPointIds;
    }

    public String getFromText() {
        return mFrom;
    }

    public void setFromText(String mFromText) {
        this.mFrom = mFromText;
    }

    public String getToText() {
        return mTo;
    }

    public void setToText(String mToText) {
        this.mTo = mToText;
    }

    public ArrayList<Stop> getAllStops() {
        return mAllStops;
    }

    /**
     * Appends to the existing list instead of replacing it, so repeated calls accumulate stops.
     * setStops does the same for a single stop.
     */
    public void setAllStops(List<Stop> allStops) {
        this.mAllStops.addAll(allStops);
    }

    public void setStops(Stop stop) {
        this.mAllStops.add(stop);
    }

    public RouteNew() {

    }

    /**
     * Reads in writeToParcel's order, which differs from the declaration order: mDisplayable comes
     * before mDeleted. This replaces mAllStops with a new list rather than filling it, and
     * createTypedArrayList needs Stop.CREATOR.
     */
    protected RouteNew(Parcel in) {
        mId = in.readString();
        mName = in.readString();
        mCode = in.readString();
        // Each boolean travels as one byte, and any nonzero byte reads as true, matching the 1 or
        // 0 written in writeToParcel.
        mNonOperational = in.readByte() != 0;
        mVia = in.readString();
        mDisplayable = in.readByte() != 0;
        mDeleted = in.readByte() != 0;
        mTo = in.readString();
        mFrom = in.readString();
        mStopIds = in.createStringArrayList();
        mStopPointIds = in.readString();
        mAllStops = in.createTypedArrayList(Stop.CREATOR);
        mSection = in.readByte() != 0;
        mSectionTitle = in.readString();
        mOpen = in.readByte() != 0;
    }

    public static final Creator<RouteNew> CREATOR = new Creator<RouteNew>() {
        @Override
        public RouteNew createFromParcel(Parcel in) {
            return new RouteNew(in);
        }

        @Override
        public RouteNew[] newArray(int size) {
            return new RouteNew[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(mId);
        parcel.writeString(mName);
        parcel.writeString(mCode);
        parcel.writeByte((byte) (mNonOperational ? 1 : 0));
        parcel.writeString(mVia);
        parcel.writeByte((byte) (mDisplayable ? 1 : 0));
        parcel.writeByte((byte) (mDeleted ? 1 : 0));
        parcel.writeString(mTo);
        parcel.writeString(mFrom);
        parcel.writeStringList(mStopIds);
        parcel.writeString(mStopPointIds);
        parcel.writeTypedList(mAllStops);
        parcel.writeByte((byte) (mSection ? 1 : 0));
        parcel.writeString(mSectionTitle);
        parcel.writeByte((byte) (mOpen ? 1 : 0));
    }
}
