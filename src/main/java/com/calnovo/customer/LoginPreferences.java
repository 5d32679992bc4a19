/*
 * Keeps the signed-in customer's account, profile, campaign attribution and launch flags in one
 * private SharedPreferences file, read back through typed getters that each supply their own
 * default. setAccount writes a whole registration response and commits it synchronously, then
 * publishes the id and preferred city to TrendsManager statics and copies the token into a second
 * "calnovo" file. setProfile updates the profile fields without touching the token. Whether a user
 * is logged in depends on the token key alone, so clear() ends the session. Gson is created lazily
 * to serialize holiday data.
 */
package com.calnovo.customer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.calnovo.api.ApiConstants;
import com.calnovo.customer.analytics.trends.TrendsManager;
import com.calnovo.customer.api.RegistrationResponse;
import com.calnovo.entity.Profile;
import com.calnovo.utils.DecimalFormating;

import java.io.UnsupportedEncodingException;
import java.util.Map;

@Singleton
public class LoginPreferences {

	/**
	 * isLoggedIn checks only whether this key exists, whatever its value.
	 */
	public static final String KEY_TOKEN = "token";
	public static final String KEY_HAS_ORDERS = "has_orders";
	public static final String KEY_PHONE = "phone";
	public static final String KEY_EMAIL = "email";
	public static final String KEY_NAME = "name";
	public static final String KEY_PHOTO = "photo";
	public static final String KEY_ID = "id";
	public static final String KEY_INVITE_CODE = "invite_code";
	public static final String KEY_REFERRAL_CODE = "referral_code";
	public static final String KEY_CITY = "city";
	public static final String KEY_PREFERRED_CITY = "preferred_city";
	public static final String KEY_UTM_SOURCE = "utm_source";
	public static final String KEY_UTM_MEDIUM = "utm_medium";
	public static final String KEY_UTM_TERM= "utm_term";
	public static final String KEY_UTM_CONTENT= "utm_content";
	public static final String KEY_UTM_CAMPAIGN= "utm_campaign";
	public static final String KEY_FIRST_OPENING = "first_opening";
	/**
	 * Stored as an int, unlike APP_VERSION, which is stored as a string.
	 */
	public static final String LAST_APP_VERSION = "last_app_version";
	public static final String KEY_COUNTRY = "country";


	public static final String KEY_HOMELOCATION = "home_location";
	public static final String KEY_HOMELATITUDE = "home_latitude";
	public static final String KEY_HOMELONGITUDE = "home_longitude";
	public static final String KEY_WORKLOCATION = "work_location";
	public static final String KEY_WORKLATITUDE = "work_latitude";
	public static final String KEY_WORKLONGITUDE = "work_longitude";
	public static final String KEY_DATEOFBIRTH = "date_of_birth";
	public static final String KEY_GENDER = "gender";
	public static final String KEY_TIME_TO_REACH_WORK = "time_to_reach_work";
	public static final String KEY_TIME_TO_LEAVE_WORK = "time_to_leave_work";
	public static final String KEY_SERVER_BASED_SUGGESTIONS = "server_based_suggestions";
	public static final String KEY_TWO_COLUMN = "two_column";
	public static final String KEY_HOLIDAY = "holiday";
	public static final String KEY_LAST_WORKING_DAY = "last_working_day";

	/**
	 * Written by setAccount as a string and parsed back by getLoginAppVersion.
	 */
	public static final String APP_VERSION = "app_version";

	/**
	 * Renaming this file would leave every stored value behind in the old file.
	 */
	public static final String PREFS = "com.taxipixi.taxiexchange.login";
	private SharedPreferences mPreferences;

	private Gson mGson;

	/**
	 * Built on first use; setAccount is the only caller, and only when holiday data is present.
	 */
	private Gson getGson() {
        if (mGson == null) {
        	mGson = new Gson();
        }
        return mGson;
    }

	@Inject
	public LoginPreferences() {
		// Needs the CalnovoApp instance to exist already, so this must not be constructed before the
		// application is created.
		mPreferences = CalnovoApp.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public boolean isLoggedIn(){
		return mPreferences.contains(KEY_TOKEN);
	}

	public int getLoginAppVersion(){
		// Falls back to "0" when no account has been saved, so callers get the parsed form of "0".
		return DecimalFormating.parseInt(mPreferences.getString(APP_VERSION, "0"));
	}

	public String getId(){
		// The key holds a long, so a logged-out user comes back as "0" rather than null or "".
		return String.valueOf(mPreferences.getLong(KEY_ID, 0));
	}

	public String getName(){
		return mPreferences.getString(KEY_NAME, "");
	}

	public String getPhoneNumber(){
		return mPreferences.getString(KEY_PHONE, "");
	}

	public void setPhoto(String photo) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(KEY_PHOTO, photo);
		editor.apply();
	}

	public  String getPhoto(){
		// Unlike most getters here, the default is null, so callers must handle a missing photo.
		return mPreferences.getString(KEY_PHOTO, null);
	}

	public String getEmail(){
		// The default here is "0", while getProfile uses "" for the same key.
		return mPreferences.getString(KEY_EMAIL, "0");
	}
	
	public String getPreferredCity(){
		return mPreferences.getString(KEY_PREFERRED_CITY, "Bangalore");
	}
	
	public String getCity(){
		return mPreferences.getString(KEY_CITY, "Bangalore");
	}
	
	public void setPreferredCity(String city){
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(KEY_PREFERRED_CITY, city);
		editor.apply();
	}
	
	public void setCity(String city){
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(KEY_CITY, city);
		editor.apply();
	}
	
	public void setInviteCode(String code){
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(KEY_INVITE_CODE, code);
		editor.apply();
	}

	public void setReferralCode(String code){
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(KEY_REFERRAL_CODE, code);
		editor.apply();
	}
	
	/**
	 * Splits the referrer string and stores each utm value under its own key. A string with no utm
	 * names at all leaves all five locals as "", and all five keys are overwritten with "". A null
	 * utmValue throws NullPointerException at the first contains call, which the catch below does
	 * not handle.
	 */
	public void setUtmReferral(String utmValue){
		String source = "", medium = "", term = "", content = "", campaign="";
		try {
			// Each key is found by substring match before parsing. A name that appears only inside
			// another value makes get return null if the parsed map has no such key.
			if (utmValue.contains(KEY_UTM_TERM)) {
				Map<String, String> referrerParams = CampaignReceiver.splitQuery(utmValue);
				term = referrerParams.get(KEY_UTM_TERM);
			}
			if (utmValue.contains(KEY_UTM_CONTENT)) {
				Map<String, String> referrerParams = CampaignReceiver.splitQuery(utmValue);
				content = referrerParams.get(KEY_UTM_CONTENT);
			}
			if (utmValue.contains(KEY_UTM_SOURCE)) {
				Map<String, String> referrerParams = CampaignReceiver.splitQuery(utmValue);
				source = referrerParams.get(KEY_UTM_SOURCE);
			}
			if (utmValue.contains(KEY_UTM_CAMPAIGN)) {
				Map<String, String> referrerParams = CampaignReceiver.splitQuery(utmValue);
				campaign = referrerParams.get(KEY_UTM_CAMPAIGN);
			}
			if (utmValue.contains(KEY_UTM_MEDIUM)) {
				Map<String, String> referrerParams = CampaignReceiver.splitQuery(utmValue);
				medium = referrerParams.get(KEY_UTM_MEDIUM);
			}

			SharedPreferences.Editor editor = mPreferences.edit();
			// Only source has a fallback: when parsing gave no value, the raw referrer string is
			// stored instead.
			if(source != null) {
				editor.putString(KEY_UTM_SOURCE, source);
			} else {
				editor.putString(KEY_UTM_SOURCE, utmValue);
			}
			// For the other four keys, a null value skips the write, so the previously stored
			// value stays.
			if(medium != null) {
				editor.putString(KEY_UTM_MEDIUM, medium);
			}
			if(term != null) {
				editor.putString(KEY_UTM_TERM, term);
			}
			if(content != null) {
				editor.putString(KEY_UTM_CONTENT, content);
			}
			if (campaign != null) {
				editor.putString(KEY_UTM_CAMPAIGN, campaign);
			}
			editor.apply();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public String getUtmSource(){
		return mPreferences.getString(KEY_UTM_SOURCE, "");
	}

	public String getUtmMedium(){
		return mPreferences.getString(KEY_UTM_MEDIUM, "");
	}

	public String getUtmTerm(){
		return mPreferences.getString(KEY_UTM_TERM, "");
	}

	public String getUtmContent(){
		return mPreferences.getString(KEY_UTM_CONTENT, "");
	}

	public String getUtmCampaign() {
		return mPreferences.getString(KEY_UTM_CAMPAIGN, "");
	}

	public void setFirstOpening(boolean firstOpening) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(KEY_FIRST_OPENING, firstOpening);
		editor.apply();
	}
	
	public int getLastAppVersion(){
		// -1 means no version has ever been recorded.
		return mPreferences.getInt(LAST_APP_VERSION, -1);
	}
	
	public void setLastAppVersion(int version) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt(LAST_APP_VERSION, version);
		editor.apply();
	}

	public String getInviteCode(){
		return mPreferences.getString(KEY_INVITE_CODE, "");
	}

	public String getReferralCode(){
		return mPreferences.getString(KEY_REFERRAL_CODE, "");
	}

	public boolean isFirstOpening() {
		// Stays true until setFirstOpening(false) is called; clear() resets it to true.
		return mPreferences.getBoolean(KEY_FIRST_OPENING, true);
	}
	
	/**
	 * Replaces the stored account with the server response. commit() writes synchronously, so
	 * everything is persisted before the statics and the token copy below are updated.
	 */
	@SuppressLint("CommitPrefEdits")
	public void setAccount(RegistrationResponse response){
		SharedPreferences.Editor editor = mPreferences.edit();
		// A null token removes the key, because putString with null acts as remove, and isLoggedIn
		// then reports false.
		editor.putString(KEY_TOKEN, response.getToken());
		editor.putLong(KEY_ID, response.getId());
		editor.putString(KEY_INVITE_CODE, response.getInvite_code());
		editor.putString(KEY_NAME, response.getName());
		editor.putString(KEY_PHONE, response.getPhone());
		editor.putString(KEY_EMAIL, response.getEmail());
		editor.putString(KEY_COUNTRY, response.getCountry());
		// Records the app version that created this login, for later comparison through
		// getLoginAppVersion.
		editor.putString(APP_VERSION, ApiConstants.CURRENT_APP_VERSION);

		editor.putString(KEY_PREFERRED_CITY, response.getPreferredCity());
		editor.putString(KEY_HOMELOCATION, response.getHomeLocation());
		editor.putString(KEY_HOMELATITUDE, response.getHomeLatitude());
		editor.putString(KEY_HOMELONGITUDE, response.getHomeLongitude());
		editor.putString(KEY_WORKLOCATION, response.getWorkLocation());
		editor.putString(KEY_WORKLATITUDE, response.getWorkLatitude());
		editor.putString(KEY_WORKLONGITUDE, response.getWorkLongitude());
		editor.putString(KEY_DATEOFBIRTH, response.getDateOfBirth());
		editor.putString(KEY_GENDER, response.getGender());
		editor.putString(KEY_TIME_TO_REACH_WORK, response.getTimeToReachWork());
		editor.putString(KEY_TIME_TO_LEAVE_WORK, response.getTimeToLeaveWork());
		editor.putString(KEY_CITY, response.getCity());
		editor.putBoolean(KEY_SERVER_BASED_SUGGESTIONS, response.isServerBasedSuggestion());
		editor.putBoolean(KEY_HAS_ORDERS, response.hasOrders());
		// A null holiday removes any earlier entry; otherwise the object is stored as JSON text.
		if (response.getHoliday() == null) {
			editor.putString(KEY_HOLIDAY, null);
		} else {
			editor.putString(KEY_HOLIDAY, getGson().toJson(response.getHoliday()));
		}
		editor.putString(KEY_LAST_WORKING_DAY, response.getLastWorkingDay());


		// The large URL wins over the medium one. If both are empty, or there is no image, the
		// earlier photo is kept.
		if(response.getImage() != null) {
			if (!TextUtils.isEmpty(response.getImage().getLargeUrl())) {
				editor.putString(KEY_PHOTO, response.getImage().getLargeUrl());
			} else if(!TextUtils.isEmpty(response.getImage().getMediumUrl())) {
				editor.putString(KEY_PHOTO, response.getImage().getMediumUrl());
			}
			Log.d("loginpref image ","x "+response.getImage().getLargeUrl());
		}

		editor.putBoolean(KEY_TWO_COLUMN, response.isTwoColumn());
		editor.commit();
		// These reads see the values just committed above.
		TrendsManager.USER_ID = getId();
		TrendsManager.USER_CITY = getPreferredCity();
		// Copies the token into the separate "calnovo" file as well.
		saveTokenForOrder(response.getToken());
	}
	
	/**
	 * Updates only the profile subset. The token, city, holiday, flags and app version are left as
	 * they are. apply() updates the in-memory values at once, so getId and getPreferredCity below
	 * already return the new data while the disk write finishes in the background.
	 */
	public void setProfile(Profile profile){
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putLong(KEY_ID, profile.getId());
		editor.putString(KEY_INVITE_CODE, profile.getInviteCode());
		editor.putString(KEY_NAME, profile.getName());
		editor.putString(KEY_PHONE, profile.getPhone());
		editor.putString(KEY_EMAIL, profile.getEmail());
		editor.putString(KEY_COUNTRY, profile.getCountry());

		editor.putString(KEY_PREFERRED_CITY, profile.getPreferredCity());
		editor.putString(KEY_HOMELOCATION, profile.getHomeLocation());
		editor.putString(KEY_HOMELATITUDE, profile.getHomeLatitude());
		editor.putString(KEY_HOMELONGITUDE, profile.getHomeLongitude());
		editor.putString(KEY_WORKLOCATION, profile.getWorkLocation());
		editor.putString(KEY_WORKLATITUDE, profile.getWorkLatitude());
		editor.putString(KEY_WORKLONGITUDE, profile.getWorkLongitude());
		editor.putString(KEY_DATEOFBIRTH, profile.getDateOfBirth());
		editor.putString(KEY_GENDER, profile.getGender());
		editor.putString(KEY_TIME_TO_REACH_WORK, profile.getTimeToReachWork());
		editor.putString(KEY_TIME_TO_LEAVE_WORK, profile.getTimeToLeaveWork());

		// Unlike setAccount, there is no medium-URL fallback here; without a large URL the old
		// photo stays.
		if(profile.getImage() != null) {
			if (!TextUtils.isEmpty(profile.getImage().getLargeUrl())) {
				editor.putString(KEY_PHOTO, profile.getImage().getLargeUrl());
			}
		}
		editor.apply();
		TrendsManager.USER_ID = getId();
		TrendsManager.USER_CITY = getPreferredCity();
	}
	
	/**
	 * Builds a fresh Profile from stored values. Missing entries become "" and a missing id
	 * becomes 0, so the result is never null, even when logged out.
	 */
	public Profile getProfile(){
		Profile profile = new Profile();
		profile.setId(mPreferences.getLong(KEY_ID, 0));
		profile.setInviteCode(mPreferences.getString(KEY_INVITE_CODE, ""));
		profile.setName(mPreferences.getString(KEY_NAME, ""));
		profile.setPhone(mPreferences.getString(KEY_PHONE, ""));
		profile.setEmail(mPreferences.getString(KEY_EMAIL, ""));
		profile.setCountry(mPreferences.getString(KEY_COUNTRY, ""));
		profile.setPreferredCity(mPreferences.getString(KEY_PREFERRED_CITY, ""));
		profile.setHomeLocation(mPreferences.getString(KEY_HOMELOCATION, ""));
		profile.setHomeLatitude(mPreferences.getString(KEY_HOMELATITUDE, ""));
		profile.setHomeLongitude(mPreferences.getString(KEY_HOMELONGITUDE, ""));
		profile.setWorkLocation(mPreferences.getString(KEY_WORKLOCATION, ""));
		profile.setWorkLatitude(mPreferences.getString(KEY_WORKLATITUDE, ""));
		profile.setWorkLongitude(mPreferences.getString(KEY_WORKLONGITUDE, ""));
		profile.setDateOfBirth(mPreferences.getString(KEY_DATEOFBIRTH, ""));
		profile.setGender(mPreferences.getString(KEY_GENDER, ""));
		profile.setTimeToReachWork(mPreferences.getString(KEY_TIME_TO_REACH_WORK, ""));
		profile.setTimeToLeaveWork(mPreferences.getString(KEY_TIME_TO_LEAVE_WORK, ""));
		return profile;
	}
	
	@Nullable
	public String getSsoToken(){
		// Mirrors the login token into the order preferences before returning it
		saveTokenForOrder(mPreferences.getString(KEY_TOKEN, null));
		// Reads the same key a second time.
		return mPreferences.getString(KEY_TOKEN, null);
	}

	public String getCountry(){
		return mPreferences.getString(KEY_COUNTRY, "");
	}
	
	public void clear(){
		// Wipes only this file. The token copied into the "calnovo" file stays.
		mPreferences.edit().clear().commit();
	}

	/**
	 * The remove and put share one editor. A null token therefore leaves "token" absent from the
	 * "calnovo" file, while other keys there are untouched.
	 */
	public void saveTokenForOrder(String token) {
		SharedPreferences prefs = CalnovoApp.getInstance().getSharedPreferences("calnovo", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.remove("token");
		edit.putString("token", token);
		edit.apply();
	}
}
