/*
 * Holds a user profile that Gson fills from JSON through the @SerializedName keys, and that Java
 * serialization can carry between Android components. Most members are plain accessors over those
 * fields. The logic lives in getMemberSince, which reformats the creation date, and in the three
 * balance getters, which each pick the first entry of one wallet list. The nested Image,
 * MultiCurrencyWallets and Referrer types are the JSON sub-objects. Nothing in the class fills the
 * wallet lists, so call the list-based getters only on deserialized profiles.
 */
package com.calnovo.entity;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Profile implements Serializable {

    /**
     * Starts as an empty Referrer so a fresh object has a non-null value here. Gson builds Profile
     * through the no-argument constructor, so this default stays when the JSON has no referrer
     * key.
     */
    @SerializedName("referrer")
    public Referrer mReferrer = new Referrer();
    @SerializedName("preferred_city")
    public String preferredCity;
    /**
     * Fixed at 1 so serialized instances stay readable while the field layout stays compatible;
     * changing it makes previously serialized profiles fail to load.
     */
    private static final long serialVersionUID = 1L;
    @SerializedName("name")
    private String mName;
    @SerializedName("email")
    private String mEmail;
    @SerializedName("phone")
    private String mPhone;
    /**
     * A primitive, so a missing id key leaves it at 0 rather than null.
     */
    @SerializedName("id")
    private long mId;
    @SerializedName("city")
    private String mCity;
    @SerializedName("country")
    private String mCountry;
    @SerializedName("company_name")
    private String mOccupiedAt;
    @SerializedName("home_location")
    private String mHomeLocation;
    @SerializedName("home_latitude")
    private String mHomeLatitude;
    @SerializedName("home_longitude")
    private String mHomeLongitude;
    @SerializedName("work_location")
    private String mWorkLocation;
    @SerializedName("work_latitude")
    private String mWorkLatitude;
    @SerializedName("work_longitude")
    private String mWorkLongitude;
    @SerializedName("gender")
    private String mGender;
    @SerializedName("dob")
    private String mDateOfBirth;
    @SerializedName("created_at")
    private String mCreatedAt;
    @SerializedName("invite_code")
    private String mInviteCode;
    @SerializedName("total_invitee")
    private int mTotalInvitee;
    @SerializedName("mReferrerCode")
    private String mReferrerCode;
    @SerializedName("image")
    private Image mImage;
    /**
     * Three lists of the same wallet type under separate keys: getRealBalance reads the
     * customer-money list, getBalance reads the balances list and getVirtualBalance reads the
     * wallets list. None is initialized here, so each stays null until Gson sets it.
     */
    @SerializedName("multi_currency_customer_moneys")
    private List<MultiCurrencyWallets> mMultiCurrencyCustomerMoneys;
    @SerializedName("multi_currency_balances")
    private List<MultiCurrencyWallets> mMultiCurrencyBalances;
    @SerializedName("multi_currency_wallets")
    private List<MultiCurrencyWallets> mMultiCurrencyWallets;
    @SerializedName("reach_work_by")
    private String timeToReachWork;
    @SerializedName("leave_work_by")
    private String timeToLeaveWork;

    @SerializedName("utm_source")
    private String mUtmSource;
    @SerializedName("utm_content")
    private String mUtmContent;
    @SerializedName("utm_medium")
    private String mUtmMedium;
    @SerializedName("utm_term")
    private String mUtmTerm;
    @SerializedName("utm_campaign")
    private String mUtmCampaign;
    @SerializedName("mandatory_customer_fields")
    private List<String> mandatoryCustomerFields;

    private String timeToReachWorkFormatted;
    private String timeToLeaveWorkFormatted;

    /**
     * Gson uses this constructor, and it leaves every field at its default except mReferrer.
     */
    public Profile() {

    }

    /**
     * Fills only the thirteen fields passed in. The id stays 0, and city, country, image and all
     * list fields stay null; the balance getters require those lists to be non-null.
     */
    public Profile(String name, String phone, String email, String occupiedAt, String homeLocation, String homeLatitude,
                   String homeLongitude, String workLocation, String workLatitude, String workLongitude,
                   String gender, String dob, String inviteCode) {
        mName = name;
        mPhone = phone;
        mEmail = email;
        mOccupiedAt = occupiedAt;
        mHomeLocation = homeLocation;
        mHomeLatitude = homeLatitude;
        mHomeLongitude = homeLongitude;
        mWorkLocation = workLocation;
        mWorkLatitude = workLatitude;
        mWorkLongitude = workLongitude;
        mGender = gender;
        mDateOfBirth = dob;
        mInviteCode = inviteCode;
    }

    public String getTimeToReachWorkFormatted() {
        return timeToReachWorkFormatted;
    }

    public void setTimeToReachWorkFormatted(String timeToReachWorkFormatted) {
        this.timeToReachWorkFormatted = timeToReachWorkFormatted;
    }

    public String getTimeToLeaveWorkFormatted() {
        return timeToLeaveWorkFormatted;
    }

    public void setTimeToLeaveWorkFormatted(String timeToLeaveWorkFormatted) {
        this.timeToLeaveWorkFormatted = timeToLeaveWorkFormatted;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    /**
     * Converts mCreatedAt from year-month-day text to an English month abbreviation plus a
     * four-digit year, so month 03 becomes Mar followed by the year. Returns null when mCreatedAt
     * is null or does not start with that pattern, because any exception is swallowed and
     * newDateStr keeps its initial null.
     */
    @Nullable
    public String getMemberSince() {
        // Both formatters are built per call, so no SimpleDateFormat instance is shared between
        // threads. Locale.US fixes the month names regardless of the device locale.
        SimpleDateFormat postFormater = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String newDateStr = null;

        SimpleDateFormat desiredFormat = new SimpleDateFormat("MMM yyyy", Locale.US);


        Date old = null;
        try {
            // DateFormat.parse(String) reads from the start and ignores trailing text, so a value
            // with a time after the date still parses. A null mCreatedAt throws here and ends in
            // the catch.
            old = postFormater.parse(mCreatedAt);

            newDateStr = desiredFormat.format(old);
        } catch (Exception e) {
        }
        return newDateStr;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String mEmail) {
        this.mEmail = mEmail;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String mPhone) {
        this.mPhone = mPhone;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String city) {
        this.mCity = city;
    }

    public String getCountry() {
        return mCountry;
    }

    public void setCountry(String mCountry) {
        this.mCountry = mCountry;
    }

    public String getInviteCode() {
        return mInviteCode;
    }

    public void setInviteCode(String inviteCode) {
        this.mInviteCode = inviteCode;
    }

    public String getOccupiedAt() {
        return mOccupiedAt;
    }

    public String getHomeLocation() {
        return mHomeLocation;
    }

    public String getHomeLatitude() {
        return mHomeLatitude;
    }

    public String getHomeLongitude() {
        return mHomeLongitude;
    }

    public String getWorkLocation() {
        return mWorkLocation;
    }

    public String getWorkLatitude() {
        return mWorkLatitude;
    }

    public String getWorkLongitude() {
        return mWorkLongitude;
    }

    public String getGender() {
        return mGender;
    }

    public String getDateOfBirth() {
        return mDateOfBirth;
    }

    public void setHomeLocation(String homeLocation) {
        mHomeLocation = homeLocation;
    }

    public void setHomeLatitude(String mHomeLatitude) {
        this.mHomeLatitude = mHomeLatitude;
    }

    public void setHomeLongitude(String mHomeLongitude) {
        this.mHomeLongitude = mHomeLongitude;
    }

    public void setWorkLocation(String mWorkLocation) {
        this.mWorkLocation = mWorkLocation;
    }

    public void setWorkLatitude(String mWorkLatitude) {
        this.mWorkLatitude = mWorkLatitude;
    }

    public void setWorkLongitude(String mWorkLongitude) {
        this.mWorkLongitude = mWorkLongitude;
    }

    public void setGender(String gender) {
        mGender = gender;
    }

    public void setDateOfBirth(String date) {
        mDateOfBirth = date;
    }

    public String getPreferredCity() {
        return preferredCity;
    }

    public void setPreferredCity(String mPreferredCity) {
        this.preferredCity = mPreferredCity;
    }

    public int getTotalInvitee() {
        return mTotalInvitee;
    }

    public void setTotalInvitee(int totalInvitee) {
        mTotalInvitee = totalInvitee;
    }

    public String getReferrerCode() {
        return mReferrerCode;
    }

    public void setReferrerCode(String referrerCode) {
        mReferrerCode = referrerCode;
    }

    public String getTimeToReachWork() {
        return timeToReachWork;
    }

    public void setTimeToReachWork(String timeToReachWork) {
        this.timeToReachWork = timeToReachWork;
    }

    public String getTimeToLeaveWork() {
        return timeToLeaveWork;
    }

    public void setTimeToLeaveWork(String timeToLeaveWork) {
        this.timeToLeaveWork = timeToLeaveWork;
    }

    public Image getImage() {
        return mImage;
    }

    public List<MultiCurrencyWallets> getMultiCurrencyCustomerMoneys() {
        return mMultiCurrencyCustomerMoneys;
    }

    public List<MultiCurrencyWallets> getMultiCurrencyBalances() {
        return mMultiCurrencyBalances;
    }

    /**
     * Returns the first entry of the balances list, or null when that list is empty; any further
     * entries are ignored. The list must be non-null, which holds when the JSON carried
     * multi_currency_balances as an array.
     */
    public MultiCurrencyWallets getBalance() {
        if (mMultiCurrencyBalances.size() == 0) return null;
        return mMultiCurrencyBalances.get(0);
    }

    /**
     * Same rule as getBalance, applied to the customer-money list.
     */
    public MultiCurrencyWallets getRealBalance() {
        if (mMultiCurrencyCustomerMoneys.size() == 0) return null;
        return mMultiCurrencyCustomerMoneys.get(0);
    }

    /**
     * Same rule as getBalance, applied to the wallets list.
     */
    public MultiCurrencyWallets getVirtualBalance() {
        if (mMultiCurrencyWallets.size() == 0) return null;
        return mMultiCurrencyWallets.get(0);
    }

    public List<String> getMandatoryCustomerFields() {
        return mandatoryCustomerFields;
    }

    /**
     * Image URLs keyed thumb, small, medium and large; the getters return the strings as Gson
     * stored them.
     */
    public static class Image implements Serializable {

        @SerializedName("thumb")
        private String thumbUrl;
        @SerializedName("small")
        private String smallUrl;
        @SerializedName("medium")
        private String mediumUrl;
        @SerializedName("large")
        private String largeUrl;

        public String getLargeUrl() {
            String url = largeUrl + ".jpg";
            return largeUrl;
        }

        public String getMediumUrl() {
            return mediumUrl;
        }

        public String getSmallUrl() {
            return smallUrl;
        }

        public String getThumbUrl() {
            return thumbUrl;
        }

    }

    /**
     * One wallet entry, a double balance with its currency string. The balance has no setter, so
     * its value comes only from JSON.
     */
    public static class MultiCurrencyWallets implements Serializable {

        @SerializedName("balance")
        private double balance;
        @SerializedName("currency")
        private String currency;

        public double getBalance() {
            return balance;
        }

        public String getCurrency() {
            return currency;
        }

        public void setCurrency(String currency) {
            this.currency = currency;
        }

    }

    /**
     * Nested referrer object. Its int id reads 0 when the key is absent, and every field has a
     * getter and a setter.
     */
    private static class Referrer implements Serializable {

        @SerializedName("id")
        private int id;
        @SerializedName("name")
        private String name;
        @SerializedName("mCity")
        private String city;
        @SerializedName("country")
        private String country;
        @SerializedName("invite_code")
        private String inviteCode;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public String getCountry() {
            return country;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public String getInviteCode() {
            return inviteCode;
        }

        public void setInviteCode(String inviteCode) {
            this.inviteCode = inviteCode;
        }

    }
}
