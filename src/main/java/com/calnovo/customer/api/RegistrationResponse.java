/*
 * Carries the account data returned by registration and social login: identity and token, home and
 * work places, commute times, wallet lists, a holiday and several UI flags. Each field is mapped
 * to a JSON key for Gson, and the setters let RegistrationResponseJsonParser fill the same fields
 * by hand from a JSONObject. SignCustomerTask copies most of these values into local preferences
 * after a successful signup.
 */
package com.calnovo.customer.api;

import com.google.gson.annotations.SerializedName;
import com.calnovo.customer.models.GenericResponse;
import com.calnovo.customer.models.Holiday;
import com.calnovo.entity.Profile;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationResponse extends GenericResponse {

    @SerializedName("id")
    private long id;

    @SerializedName("sso_token")
    private String token;

    @SerializedName("name")
    private String name;

    @SerializedName("email")
    private String email;

    @SerializedName("phone")
    private String phone;

    @SerializedName("invite_code")
    private String invite_code;

    @SerializedName("country")
    private String country;

    @SerializedName("preferred_city")
    private String preferredCity;

    @SerializedName("city")
    private String city;

    @SerializedName("image")
    private Profile.Image image;

    /**
     * These three lists share the element type Profile.MultiCurrencyWallets but come from separate
     * JSON keys; only multiCurrencyBalances feeds getBalance.
     */
    @SerializedName("multi_currency_customer_moneys")
    private List<Profile.MultiCurrencyWallets> multiCurrencyCustomerMoneys;

    @SerializedName("multi_currency_wallets")
    private List<Profile.MultiCurrencyWallets> multiCurrencyWalletses;

    @SerializedName("multi_currency_balances")
    private List<Profile.MultiCurrencyWallets> multiCurrencyBalances;

    @SerializedName("company_name")
    private String companyName;

    @SerializedName("home_location")
    private String mHomeLocation;

    /**
     * Coordinates are kept as the strings received, not as numbers, so any numeric use needs
     * parsing and may meet empty or non-numeric text.
     */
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

    @SerializedName("reach_work_by")
    public String timeToReachWork;

    @SerializedName("leave_work_by")
    public String timeToLeaveWork;

    @SerializedName("assistance_phone")
    private String assistancePhone;

    /**
     * Set only by Gson or the setter, since the hand parser does not read this key;
     * SignCustomerTask hands the list unchanged to PreferencesStorage.
     */
    @SerializedName("mandatory_customer_fields")
    private List<String> mandatoryCustomerFields;

    public String getErrors() {
        return errors;
    }

    @SerializedName("errors")
    String errors;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getInvite_code() {
        return invite_code;
    }

    public void setInvite_code(String invite_code) {
        this.invite_code = invite_code;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPreferredCity() {
        return preferredCity;
    }

    public void setPreferredCity(String preferredCity) {
        this.preferredCity = preferredCity;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public Profile.Image getImage() {
        return image;
    }

    public List<Profile.MultiCurrencyWallets> getMultiCurrencyWalletses() {
        return multiCurrencyWalletses;
    }

    public List<Profile.MultiCurrencyWallets> getMultiCurrencyCustomerMoneys() {
        return multiCurrencyCustomerMoneys;
    }

    public List<Profile.MultiCurrencyWallets> getMultiCurrencyBalances() {
        return multiCurrencyBalances;
    }

    /**
     * Returns element 0 of the balances list, or null when the list is empty; a list of two
     * wallets yields the first one. The list must already be set, because size() is called on it
     * directly.
     */
    public Profile.MultiCurrencyWallets getBalance() {
        return (multiCurrencyBalances.size() == 0) ? null : multiCurrencyBalances.get(0);
    }

    public String getComapnyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getHomeLocation() {
        return mHomeLocation;
    }

    public void setHomeLocation(String mHomeLocation) {
        this.mHomeLocation = mHomeLocation;
    }

    public String getHomeLatitude() {
        return mHomeLatitude;
    }

    public void setHomeLatitude(String mHomeLatitude) {
        this.mHomeLatitude = mHomeLatitude;
    }

    public String getHomeLongitude() {
        return mHomeLongitude;
    }

    public void setHomeLongitude(String mHomeLongitude) {
        this.mHomeLongitude = mHomeLongitude;
    }

    public String getWorkLocation() {
        return mWorkLocation;
    }

    public void setWorkLocation(String mWorkLocation) {
        this.mWorkLocation = mWorkLocation;
    }

    public String getWorkLatitude() {
        return mWorkLatitude;
    }

    public void setWorkLatitude(String mWorkLatitude) {
        this.mWorkLatitude = mWorkLatitude;
    }

    public String getWorkLongitude() {
        return mWorkLongitude;
    }

    public void setWorkLongitude(String mWorkLongitude) {
        this.mWorkLongitude = mWorkLongitude;
    }

    public String getGender() {
        return mGender;
    }

    public void setGender(String mGender) {
        this.mGender = mGender;
    }

    public String getDateOfBirth() {
        return mDateOfBirth;
    }

    public void setDateOfBirth(String mDateOfBirth) {
        this.mDateOfBirth = mDateOfBirth;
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

    /**
     * These flags are false on a new instance until Gson or a setter fills them; SignCustomerTask
     * copies serverBasedSuggestion and hasOrders, along with lastWorkingDay and the holiday, into
     * PreferencesStorage.
     */
    @SerializedName("server_based_suggestions")
    private boolean serverBasedSuggestion;

    @SerializedName("has_orders")
    private boolean hasOrders;

    @SerializedName("last_working_day")
    private String lastWorkingDay;

    @SerializedName("holiday")
    private Holiday holiday;

    public void setServerBasedSuggestion(boolean serverBasedSuggestion) {
        this.serverBasedSuggestion = serverBasedSuggestion;
    }

    public boolean isServerBasedSuggestion() {
        return serverBasedSuggestion;
    }

    public void setHasOrders(boolean hasOrders) {
        this.hasOrders = hasOrders;
    }

    public boolean hasOrders() {
        return hasOrders;
    }

    public String getLastWorkingDay() {
        return lastWorkingDay;
    }

    public void setLastWorkingDay(String lastWorkingDay) {
        this.lastWorkingDay = lastWorkingDay;
    }

    public Holiday getHoliday() {
        return holiday;
    }

    /**
     * Builds a Holiday from the keys id, created_at, date, description and reason, reading
     * created_at as a long. A missing key or wrong type throws JSONException before this.holiday
     * is assigned, so the previous holiday stays. A null argument clears it.
     */
    public void setHoliday(JSONObject holidayObj) throws JSONException {

        if (holidayObj != null) {
            Holiday holiday = new Holiday();
            holiday.setId(holidayObj.getString("id"));
            holiday.setCreatedAt(holidayObj.getLong("created_at"));
            holiday.setDate(holidayObj.getString("date"));
            holiday.setDescription(holidayObj.getString("description"));
            holiday.setReason(holidayObj.getString("reason"));
            this.holiday = holiday;
        } else {
            this.holiday = null;
        }
    }

    /**
     * The hand parser never sets this flag, so it keeps false unless Gson or setTwoColumn fills
     * it; SignCustomerTask stores it in PreferencesStorage.
     */
    @SerializedName("two_column")
    private boolean twoColumn;

    public boolean isTwoColumn() {
        return twoColumn;
    }

    public void setTwoColumn(boolean twoColumn) {
        this.twoColumn = twoColumn;
    }

    public String getAssistancePhone() {
        return assistancePhone;
    }

    public List<String> getMandatoryCustomerFields() {
        return mandatoryCustomerFields;
    }

    public void setMandatoryCustomerFields(List<String> mandatoryCustomerFields) {
        this.mandatoryCustomerFields = mandatoryCustomerFields;
    }

    /**
     * Prints only id, name, email, phone, invite code and country; locations, wallets and flags
     * are not part of the text.
     */
    @Override
    public String toString() {
        // the session token is left out so it never ends up in logs
        return "RegistrationResponse{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", email='" + email + '\'' +
                ", phone='" + phone + '\'' +
                ", invite_code='" + invite_code + '\'' +
                ", country='" + country + '\'' +
                '}';
    }
}
