/*
 * Holds a customer's profile, login credentials, marketing attribution and device details, and
 * carries them in two ways: as JSON through Gson, where each @SerializedName gives the key, and
 * between Android components as a Parcelable. The no-argument constructor fills some device fields
 * from the running device. writeToParcel and the private Parcel constructor must stay in step
 * field for field, because the parcel has no keys and is read back purely by position. The device
 * fields have setters but no getters, so their values leave the object only through JSON, the
 * parcel or toString.
 */
package com.calnovo.entity;

import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Customer implements Serializable, Parcelable {
	/**
	 * Gson reads and writes these fields directly by reflection, so the getters and setters below
	 * are not involved in JSON conversion.
	 */
	@SerializedName("name")private String name;
	@SerializedName("email")private String email;
	@SerializedName("password")private String password;
	@SerializedName("phone")private String phone;
	private String phoneWithoutCode;
	@SerializedName("country")private String country;
	@SerializedName("country_code")private String country_code;
	@SerializedName("city")private String city;
	@SerializedName("fb_id")private String fb_id;
	@SerializedName("google_id")private String google_id;
	@SerializedName("referral_code")private String referral_code;
	@SerializedName("invite_code")private String inviteCode;
	@SerializedName("preferred_city")private String preferredCity;
	@SerializedName("gender")private String gender;
	@SerializedName("oauth_id")private String oauthId;
	@SerializedName("oauth_type")private String oauthType;
	@SerializedName("oauth_token")private String oauthToken;
	@SerializedName("utm_source") private String utmSource;
	@SerializedName("utm_medium") private String utmMedium;
	@SerializedName("utm_campaign") private String utmCampaign;
	@SerializedName("utm_term") private String utmTerm;
	@SerializedName("utm_content") private String utmContent;
	/**
	 * The JSON keys here differ from the field names; renaming a field does not change its key,
	 * only the annotation does.
	 */
	@SerializedName("mlog") private String typeLogin;
	@SerializedName("ph_log") private String phoneLogin;
	@SerializedName("otp_verification_token") private String otpToken;

    public String getPhoneWithoutCode() {
        return phoneWithoutCode;
    }

    public void setPhoneWithoutCode(String phoneWithoutCode) {
        this.phoneWithoutCode = phoneWithoutCode;
    }

    public String getPhoneLogin() {
        return phoneLogin;
    }

    public void setPhoneLogin(String phoneLogin) {
        this.phoneLogin = phoneLogin;
    }

    public String getOtpToken() {
        return otpToken;
    }

    public void setOtpToken(String otpToken) {
        this.otpToken = otpToken;
    }

    public String getTypeLogin() { return typeLogin; }

	public void setTypeLogin(String typeLogin) { this.typeLogin = typeLogin; }

	public String getReferralCode(){
		return referral_code;
	}

	public void setReferralCode(String referral_code){
		this.referral_code = referral_code;
	}

	public String getCountry(){
		return country;
	}

	public void setCountry(String country){
		this.country = country;
	}

	 public String getName(){
		return name;
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public String getEmail(){
		return email;
	}
	
	public void setEmail(String email){
		this.email = email;
	}
	
	/**
	 * The password field is read and written through getPass and setPass, not through accessors
	 * named after the field.
	 */
	public String getPass(){
		return password;
	}
	
	public void setPass(String password){
		this.password = password;
	}
	
	public String getPhone(){
		return phone;
	}
	
	public void setPhone(String phone){
		this.phone = phone;
	}
	
	public String getFb_id(){
		return fb_id;
	}
	
	public void setFb_id(String fb_id){
		this.fb_id = fb_id;
	}
	
	
	public String getGoogle_id(){
		return google_id;
	}
	
	public void setGoogle_id(String google_id){
		this.google_id = google_id;
	}
	
	public String getCity(){
		return city;
	}
	
	public void setCity(String city){
		this.city = city;
	}

	public String getOauthId(){
		return oauthId;
	}

	public void setOauthId(String oauthId){
		this.oauthId = oauthId;
	}

	public String getOauthType(){
		return oauthType;
	}

	public void setOauthType(String oauthType){
		this.oauthType = oauthType;
	}
	
	public String getOauthToken() {
		return oauthToken;
	}

	public void setOauthToken(String oauthToken) {
		this.oauthToken = oauthToken;
	}

	public String getCountryCode(){
		return country_code;
	}

	public void setCountryCode(String country_code){
		this.country_code = country_code;
	}


	public String getInviteCode() {
		return inviteCode;
	}

	public void setInviteCode(String inviteCode) {
		this.inviteCode = inviteCode;
	}

	public String getUtmSource() {
		return utmSource;
	}

	public void setUtmSource(String utmSource) {
		this.utmSource = utmSource;
	}

	public String getUtmMedium() {
		return utmMedium;
	}

	public void setUtmMedium(String utmMedium) {
		this.utmMedium = utmMedium;
	}

	public String getUtmCampaign() {
		return utmCampaign;
	}

	public void setUtmCampaign(String utmCampaign) {
		this.utmCampaign = utmCampaign;
	}

	public String getUtmTerm() {
		return utmTerm;
	}

	public void setUtmTerm(String utmTerm) {
		this.utmTerm = utmTerm;
	}

	public String getUtmContent() {
		return utmContent;
	}

	public void setUtmContent(String utmContent) {
		this.utmContent = utmContent;
	}

	public String getPreferredCity() {
		return preferredCity;
	}

	public String getGender() {
		return gender;
	}

	public void setPreferredCity(String preferredCity) {
		this.preferredCity = preferredCity;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	/**
	 * Stored as a string so Gson and the parcel can carry it; both setPhoto overloads write this
	 * one field.
	 */
	@SerializedName("photo") private String photo;

	public String getPhoto() {
		return photo;
	}

	/**
	 * Converts a Uri with toString and maps null to null. Because setPhoto(String) also exists, a
	 * bare literal null argument is ambiguous to the compiler and needs a cast to pick an
	 * overload.
	 */
	public void setPhoto(Uri photo) {
		if(photo!=null){
			this.photo = photo.toString();
		} else { this.photo = null; }

	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	/**
	 * Sent as a JSON number; the no-argument constructor presets it to 1.0 and writeToParcel
	 * carries it with writeFloat.
	 */
	@SerializedName("app_version") private float appVersion;
	@SerializedName("device_id") private String deviceId;
	@SerializedName("os") private String os;
	@SerializedName("model") private String model;
	@SerializedName("manufacture") private String manufacture;
	@SerializedName("os_version") private String osVersion;
	/**
	 * A primitive, so it is false unless set; in the parcel it travels as an int.
	 */
	@SerializedName("are_notifications_enabled") private boolean areNotificationsEnabled;

	public void setAppVersion (float appVersion) { this.appVersion = appVersion; }

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setManufacture(String manufacture) {
		this.manufacture = manufacture;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public void setAreNotificationsEnabled(boolean areNotificationsEnabled) {
		this.areNotificationsEnabled = areNotificationsEnabled;
	}

	/**
	 * Zero signals that the parcel holds no file descriptors.
	 */
	@Override public int describeContents() {
		return 0;
	}

	/**
	 * Writes values in a fixed order with no names: strings, then a float for appVersion after
	 * photo, more strings, and finally the boolean as an int. Any field added, removed or
	 * reordered here must be matched at the same position in the Parcel constructor, or every
	 * later read lands on the wrong value.
	 */
	@Override public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.name);
		dest.writeString(this.email);
		dest.writeString(this.password);
		dest.writeString(this.phone);
		dest.writeString(this.country);
		dest.writeString(this.country_code);
		dest.writeString(this.city);
		dest.writeString(this.fb_id);
		dest.writeString(this.google_id);
		dest.writeString(this.referral_code);
		dest.writeString(this.inviteCode);
		dest.writeString(this.preferredCity);
		dest.writeString(this.gender);
		dest.writeString(this.oauthId);
		dest.writeString(this.oauthType);
		dest.writeString(this.oauthToken);
		dest.writeString(this.utmSource);
		dest.writeString(this.utmMedium);
		dest.writeString(this.utmCampaign);
		dest.writeString(this.utmTerm);
		dest.writeString(this.utmContent);
		dest.writeString(this.typeLogin);
		dest.writeString(this.phoneLogin);
		dest.writeString(this.photo);
		dest.writeFloat(this.appVersion);
		dest.writeString(this.deviceId);
		dest.writeString(this.os);
		dest.writeString(this.model);
		dest.writeString(this.manufacture);
		dest.writeString(this.osVersion);
		// The flag is encoded as 1 for true and 0 for false; the reader treats only 1 as true.
		dest.writeInt(this.areNotificationsEnabled ? 1 : 0);
	}

	/**
	 * Presets device metadata: appVersion 1.0, os "android", and model and manufacturer from
	 * android.os.Build at construction time. Gson uses a no-argument constructor when one exists,
	 * so these presets stay unless the JSON supplies the same keys.
	 */
	public Customer() {
        appVersion = 1.0f;
        os = "android";
        model = android.os.Build.MODEL;
        manufacture = android.os.Build.MANUFACTURER;
	}

	/**
	 * Rebuilds a Customer by reading values in exactly the order writeToParcel wrote them. It does
	 * not run the public constructor, so the device fields take their values from the parcel, not
	 * from Build.
	 */
	private Customer(Parcel in) {
		this.name = in.readString();
		this.email = in.readString();
		this.password = in.readString();
		this.phone = in.readString();
		this.country = in.readString();
		this.country_code = in.readString();
		this.city = in.readString();
		this.fb_id = in.readString();
		this.google_id = in.readString();
		this.referral_code = in.readString();
		this.inviteCode = in.readString();
		this.preferredCity = in.readString();
		this.gender = in.readString();
		this.oauthId = in.readString();
		this.oauthType = in.readString();
		this.oauthToken = in.readString();
		this.utmSource = in.readString();
		this.utmMedium = in.readString();
		this.utmCampaign = in.readString();
		this.utmTerm = in.readString();
		this.utmContent = in.readString();
		this.typeLogin = in.readString();
		this.phoneLogin = in.readString();
		this.photo = in.readString();
		this.appVersion = in.readFloat();
		this.deviceId = in.readString();
		this.os = in.readString();
		this.model = in.readString();
		this.manufacture = in.readString();
		this.osVersion = in.readString();
		// Any int other than 1 reads as false, matching the 1/0 encoding written above.
		this.areNotificationsEnabled = in.readInt() == 1;
	}

	/**
	 * Lets Android create Customer objects and arrays when unparcelling; createFromParcel hands
	 * the parcel to the private constructor.
	 */
	public static final Parcelable.Creator<Customer> CREATOR = new Parcelable.Creator<Customer>() {
		public Customer createFromParcel(Parcel source) {
			return new Customer(source);
		}

		public Customer[] newArray(int size) {
			return new Customer[size];
		}
	};

	/**
	 * Lists every field except phoneWithoutCode with its value, each string wrapped in single
	 * quotes; null fields print as null.
	 */
	@Override
	public String toString() {
		return "Customer{" + "name='" + name + '\'' + ", email='" + email + '\'' + ", password='" + password
				+ '\'' + ", phone='" + phone + '\'' + ", city='" + city + '\'' + ", country='" + country + '\''
				+ ", countryCode='" + country_code + '\'' + ", fb_id='" + fb_id + '\'' + ", google_id='" + google_id
				+ '\'' + ", referralCode='" + referral_code + '\'' + ", inviteCode='" + inviteCode + '\'' + ", photo='"
				+ photo + '\'' + ", utmSource='" + utmSource + '\'' + ", utmMedium='" + utmMedium + '\''
				+ ", utmCampaign='" + utmCampaign + '\'' + ", utmTerm='" + utmTerm
				+ '\'' + ", utmContent='" + utmContent + '\'' + ", typeLogin='" + typeLogin + '\'' + ", phoneLogin='" + phoneLogin + '\'' + ", preferredCity='" + preferredCity + '\''
                + ", gender='" + gender + '\'' + ", oauthId='" + oauthId + '\'' + ", oauthType='" + oauthType + '\'' + ", oauthToken='" + oauthToken + '\''+ ", appVersion=" + appVersion
				+ ", deviceId='" + deviceId + '\'' + ", os='" + os + '\'' + ", model='" + model + '\''
				+ ", manufacture='" + manufacture + '\'' + ", osVersion='" + osVersion + '\''
				+ ", areNotificationsEnabled=" + areNotificationsEnabled
				+ ", otpToken='" + otpToken + '\''
				+ '}';
	}
}
