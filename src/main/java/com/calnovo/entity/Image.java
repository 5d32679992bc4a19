package com.calnovo.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * URLs of one stop picture in two sizes, as the server sends them: {"large": .., "medium": ..}.
 */
public class Image implements Parcelable, Serializable {

    @SerializedName("large")
    private String large;
    @SerializedName("medium")
    private String medium;

    public Image() {
    }

    private Image(Parcel in) {
        this.large = in.readString();
        this.medium = in.readString();
    }

    public void setLarge(String large) {
        this.large = large;
    }

    public void setMedium(String medium) {
        this.medium = medium;
    }

    /**
     * The large picture when there is one, else the medium one; null when neither is set.
     */
    public String getPreferredImage() {
        return !TextUtils.isEmpty(large) ? large : medium;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.large);
        dest.writeString(this.medium);
    }

    public static final Parcelable.Creator<Image> CREATOR = new Parcelable.Creator<Image>() {
        public Image createFromParcel(Parcel source) {
            return new Image(source);
        }

        public Image[] newArray(int size) {
            return new Image[size];
        }
    };
}
