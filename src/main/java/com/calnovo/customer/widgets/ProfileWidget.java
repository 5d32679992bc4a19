/*
 * Implements an Android profile screen as a custom LinearLayout that loads the customer's profile
 * and corporate link from the server, shows them in read-only fields, and lets the user switch
 * into an edit mode to change and save them. The host must be a ProfileActivity, which calls
 * initialize with its activity and storage; initialize fills the form from local preferences and
 * then starts fetchProfile for server data. The edit/save button toggles the mode: turnOnEditMode
 * enables inputs and attaches listeners, updateProfile validates and then either starts SMS
 * verification, checks an invite code on the server, or submits, and turnOffEditMode reloads the
 * stored profile. The shared flag changed, set by text edits, pickers, spinner picks and location
 * results, decides whether a save sends a request at all. Location picks come back to the host as
 * activity results, and extractHomeWorkLocation takes the result Intent and its request code to
 * fill the home or work fields.
 */
package com.calnovo.customer.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Address;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.google.inject.Inject;
import com.squareup.picasso.Picasso;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.CalnovoApp;
import com.calnovo.customer.activities.BaseCustomerActivity;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.activities.PopupSms;
import com.calnovo.customer.activities.ProfileActivity;
import com.calnovo.customer.activities.StopPickerActivity;
import com.calnovo.customer.activities.signuprevamp.ProfileVerificationActivity;
import com.calnovo.customer.adapters.ArrayAdapterWithIcon;
import com.calnovo.customer.analytics.Analytics;
import com.calnovo.customer.api.CountryCodes;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.api2.ObservableFactory;
import com.calnovo.customer.async.NetworkSubscriber;
import com.calnovo.customer.camera.CameraCallback;
import com.calnovo.customer.constants.CityConfig;
import com.calnovo.customer.fragments.DatePickerFragment;
import com.calnovo.customer.models.CompanyDetailsResponse;
import com.calnovo.customer.models.CountryCities;
import com.calnovo.customer.models.PlaceParcelable;
import com.calnovo.customer.models.Status;
import com.calnovo.customer.models.wallet.Wallets;
import com.calnovo.customer.utils.AddressUtils;
import com.calnovo.customer.utils.ObservableUtils;
import com.calnovo.entity.Profile;
import com.calnovo.models.Place;
import com.calnovo.places.Places;
import com.calnovo.utils.DateUtils;
import com.calnovo.utils.DecimalFormating;
import com.calnovo.utils.PlacesAutoCompleteAdapter;
import com.calnovo.utils.ValidationUtils;
import com.calnovo.verification.SmsProcessor;
import com.calnovo.widget.ToastFactory;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.HttpException;

import roboguice.RoboGuice;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;

/**
 * Also acts as its own listener for Play services connection failures, spinner selection, focus,
 * touch and clicks; each callback compares the incoming view with the widget's fields to decide
 * what to do.
 */
public class ProfileWidget extends LinearLayout implements GoogleApiClient.OnConnectionFailedListener, AdapterView.OnItemSelectedListener, View.OnFocusChangeListener, View.OnTouchListener, View.OnClickListener {

    public static final String TAG = "ProfileWidget";
    /**
     * Request code for the SMS verification popup started by launchWaitingScreen; the host
     * activity receives that popup's result under this code.
     */
    public static final int WAIT_FOR_SMS_ACTIVITY = 12;
    public static final int PROFILE_POPUP_CLOSE = 923;

    /**
     * Birth date sent to the server, read by createProfile through getBirthDate; the picker fills
     * it unpadded as year-month-day, e.g. 1990-3-5, while a server date is copied as it came.
     */
    private String mBithDayApiFormate;
    @Inject
    private Api mApi;
    private Calendar calendar;
    private LinearLayout lastFocusedLayout = null;
    public  boolean isCorporateUpdated                       = false;
    /**
     * Calling code without the plus sign, e.g. 91; initialize, getCountryCode and the country
     * picker overwrite these defaults, and launchWaitingScreen sends it as country_code.
     */
    private String mPhoneCountryCode = "91";
    private String mCountryName      = "India";
    private String mCCode            = "+91";
    /**
     * Region libphonenumber uses to read numbers that have no leading plus; only the country
     * picker changes it.
     */
    private String mRegionCode       = "IN";
    /**
     * Commute times in seconds after midnight; -1 means not picked in this session, so
     * createProfile leaves that time out of the request.
     */
    private int forwardTimestamp = -1, reverseTimestamp = -1;
    private LoginPreferences mLoginPreferences;
    private ImageView        countryArrow;
    private RelativeLayout   mLoading;
    private boolean          isHomeSelected = false, isWorkSelected = false;
    private TimePickerDialog mTimePickerDialog;
    /**
     * Hold the last chosen time for each direction; showTimePickerDialog opens the shared picker
     * at the matching calendar's time.
     */
    private Calendar mForwardCalendar, mReverseCalendar;
    @Inject
    private PreferencesStorage mPreferencesStorage;
    private     Button mEditSaveButton;
    private     ProgressBar mSaveProgressBar;
    /**
     * Host activity set in initialize; dialogs, toasts, uploads and results all go through it, so
     * those paths need initialize to have run.
     */
    private Activity      mParentActivity;
    private RelativeLayout mCountryCodeContainer;
    private TextView          homeLocationLL, workLocationLL, mForwardTime, mReverseTime, mBirthDateLabel, mHomeLocationLabel, mworkLocationLabel, mForwardTimeLabel, mReverseTimeLabel, userNameLabel, userEmailLabel, userPhoneLabel, mGenderValueTv, userGenderLabel, usercityLabel, userInviteCodeLabel, corporateHeader, corporateId, corporateChangeText, corporateStatusMessage;
    private LinearLayout      mForwardTimeContainer, mReverseTimeContainer, nameContainer, occupationContainer, emailContainer, phoneNumberContainer, birthDateContainer, genderContainer, cityContainer, homeLocationContainer, workLocationContainer, inviteCondeContainer, corporateSetupButton, corporateArrow;
    String      workLatitude, workLongitude, homeLatitude, homeLongitude, workLocationUnformatted, homeLocationUnformatted;
    PlacesAutoCompleteAdapter adapter;
    private ImageView         mPhoto;
    private RelativeLayout    mPhotoEdit;
    private EditText          mName, mOccupation, mEmail, mPromoCode, mPhone;
    private TextView          mMemberSince;
    private Spinner           mCitySpinner;
    private ImageView         mNameError, mOccupationError, mEmailError, mPhoneError, mHomeLocationError, mWorkLocationError, mBirthDateError, mGenderError, corporateStatusImage, mCityError, mPromoCodeError;
    private TextView          mCountryCode;
    private int    genderPosition, cityPosition, mForwardHour, mForwardMinutes, mReverseHour, mReverseMinutes;
    private String[]                        mGenderOptions;
    private String                          mGenderText, mCityText;
    private RelativeLayout                  manageContactsButton;
    /**
     * National part of the saved phone; updateProfile compares it and mCCode with the fields to
     * decide whether the number must be verified by SMS.
     */
    private String                          mTel = "";
    private SimpleDateFormat                mBirthDateApiFormat, mBirthDateDisplayFormat;
    /**
     * Birth date in API form that validateFields range-checks; when it is null or unparseable that
     * check is skipped.
     */
    private String                          mBirthDateString;
    private DatePickerDialog                datePickerDialog;
    private PhoneNumberUtil                 mPhoneUtil;

    /**
     * The widget's own edit state, distinct from View.isInEditMode(), which init uses to detect
     * the layout preview.
     */
    public boolean mInEditMode = false;

    /**
     * Set by edits in edit mode, the time and date pickers, city selection, a gender change and
     * location picks; turnOnEditMode resets it. When false, updateProfile leaves edit mode without
     * sending anything.
     */
    public boolean changed = false;

    private AdapterView.OnItemClickListener workLocationAutocompleteClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            isWorkSelected = true;
            changed = true;
        }
    };

    private AdapterView.OnItemClickListener homeLocationAutoComleteClickListner = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            isHomeSelected = true;
            changed = true;
        }
    };

    private TextView mBirthDate;

    private String[] mCityArray;

    @Inject
    private Analytics mAnalytics;

    @Inject
    private Places places;

    /**
     * Selects which commute time setTime writes, because one TimePickerDialog serves both; it is
     * set just before showing the picker and before each setFormatedTimeInTextView call.
     */
    private boolean mIsForwardTimeBeingSet;

    private Picasso mPicassoInstance;

    /**
     * Casting the context to ProfileActivity means inflating this view in any other host throws
     * ClassCastException; mContext is set before init because init reads it.
     */
    public ProfileWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mProfileActivity = (ProfileActivity) mContext;
        init();
    }

    public ProfileWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        mProfileActivity = (ProfileActivity) mContext;
        init();
    }

    public ProfileWidget(Context context) {
        super(context);
        mContext = context;
        mProfileActivity = (ProfileActivity) mContext;
        init();
    }

    /**
     * Inflates the layout, looks up every child view, then installs the invite-code filter and
     * builds the Places adapter, photo, spinners, and the date and time dialogs. In the layout
     * preview it stops right after inflation, leaving the view fields null.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.widget_profile, this);

        if (isInEditMode()) {
            return;
        }
        mPhoto = (ImageView) findViewById(R.id.profile_photo);
        mPhotoEdit = (RelativeLayout) findViewById(R.id.iv_photo_edit);

        mName = (EditText) findViewById(R.id.et_name);
        mNameError = (ImageView) findViewById(R.id.iv_name_error);

        mOccupation = (EditText) findViewById(R.id.et_occupation);
        mOccupationError = (ImageView) findViewById(R.id.iv_occupation_error);

        mMemberSince = (TextView) findViewById(R.id.et_member_since);

        mPhone = (EditText) findViewById(R.id.et_phone);
        mPhoneError = (ImageView) findViewById(R.id.iv_phone_error);

        mEmail = (EditText) findViewById(R.id.et_email);
        mEmailError = (ImageView) findViewById(R.id.iv_email_error);

        mHomeLocationError = (ImageView) findViewById(R.id.iv_home_loc_error);
        mWorkLocationError = (ImageView) findViewById(R.id.iv_work_loc_error);

        mGenderSpinner = (Spinner) findViewById(R.id.et_gender);
        mGenderError = (ImageView) findViewById(R.id.iv_gender_error);

        mCitySpinner = (Spinner) findViewById(R.id.et_city);
        mCityError = (ImageView) findViewById(R.id.iv_city_error);

        mBirthDate = (TextView) findViewById(R.id.et_birth_date);
        mBirthDateError = (ImageView) findViewById(R.id.iv_birth_date_error);

        mPromoCode = (EditText) findViewById(R.id.et_promo_code);
        mPromoCodeError = (ImageView) findViewById(R.id.iv_promo_code_error);

        mEditSaveButton = (Button) findViewById(R.id.btn_edit_save);
        mSaveProgressBar = (ProgressBar) findViewById(R.id.update_progress_bar);

        mCountryCode = (TextView) findViewById(R.id.tv_country_code);
        mCountryCodeContainer = (RelativeLayout) findViewById(R.id.rl_country_code_container);

        mLoading = (RelativeLayout) findViewById(R.id.rl_loading);

        manageContactsButton = (RelativeLayout) findViewById(R.id.manage_contacts);

        countryArrow = (ImageView) findViewById(R.id.iv_arrow);
        homeLocationLL = (TextView) findViewById(R.id.home_location_ll_tv);
        workLocationLL = (TextView) findViewById(R.id.work_location_ll_tv);
        mForwardTime = (TextView) findViewById(R.id.tv_forward_time);
        mReverseTime = (TextView) findViewById(R.id.tv_reverse_time);

        mBirthDateLabel = (TextView) findViewById(R.id.tv_dob_label);
        mHomeLocationLabel = (TextView) findViewById(R.id.tv_home_location_label);
        mworkLocationLabel = (TextView) findViewById(R.id.tv_work_location_label);
        mForwardTimeLabel = (TextView) findViewById(R.id.tv_forward_time_label);
        mReverseTimeLabel = (TextView) findViewById(R.id.tv_reverse_time_label);

        mForwardTimeContainer = (LinearLayout) findViewById(R.id.ll_forward_time_container);
        mReverseTimeContainer = (LinearLayout) findViewById(R.id.ll_reverse_time_container);

        nameContainer = (LinearLayout) findViewById(R.id.ll_name);
        occupationContainer = (LinearLayout) findViewById(R.id.ll_occupation);
        emailContainer = (LinearLayout) findViewById(R.id.ll_email);
        phoneNumberContainer = (LinearLayout) findViewById(R.id.ll_phone_number);
        birthDateContainer = (LinearLayout) findViewById(R.id.ll_dob);
        genderContainer = (LinearLayout) findViewById(R.id.ll_gender);
        cityContainer = (LinearLayout) findViewById(R.id.ll_city);
        inviteCondeContainer = (LinearLayout) findViewById(R.id.ll_invite_code);
        homeLocationContainer = (LinearLayout) findViewById(R.id.ll_home_location_container);
        workLocationContainer = (LinearLayout) findViewById(R.id.ll_work_location_container);

        userNameLabel = (TextView) findViewById(R.id.tv_user_name_label);
        userEmailLabel = (TextView) findViewById(R.id.tv_user_email_label);
        userPhoneLabel = (TextView) findViewById(R.id.tv_phone_number_label);
        userGenderLabel = (TextView) findViewById(R.id.tv_gender_spinner_label);
        usercityLabel = (TextView) findViewById(R.id.tv_city_spinner_label);
        userInviteCodeLabel = (TextView) findViewById(R.id.tv_invitee_code_label);
        mGenderValueTv = (TextView) findViewById(R.id.gender_text_view);

        corporateHeader = (TextView)findViewById(R.id.corporate_field);
        corporateId = (TextView)findViewById(R.id.corporate_id);
        corporateStatusImage = (ImageView) findViewById(R.id.corporate_verification_state);
        corporateStatusMessage = (TextView)findViewById(R.id.corporate_verification_message);
        corporateArrow = (LinearLayout) findViewById(R.id.corporate_setup_button);
        corporateSetupButton = (LinearLayout)findViewById(R.id.corporate_profile);

        corporateChangeText = (TextView)findViewById(R.id.corporate_change_profile);

        // Created before initGooglePlaces and showPhoto below, both of which read the preferred
        // city or the saved photo from it.
        mLoginPreferences = new LoginPreferences();

        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);

        // Invite-code filter that lets through only letters and digits, upper-cased and with
        // spaces removed; the returned text replaces the range being inserted.
        mPromoCode.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (source instanceof SpannableStringBuilder) {
                    SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder) source;
                    // Walks backwards so deleting a character does not shift the indices still to
                    // be checked; spaces survive this pass and are dropped by replaceAll below, so
                    // a-b c ends up as ABC.
                    for (int i = end - 1; i >= start; i--) {
                        char currentChar = source.charAt(i);
                        if (!Character.isLetterOrDigit(currentChar) && !Character.isSpaceChar(currentChar)) {
                            sourceAsSpannableBuilder.delete(i, i + 1);
                        }
                    }
                    return source.toString().trim().toUpperCase().replaceAll(" ", "");
                } else {
                    // Other sources are copied letter or digit only, so pasting x-1 y inserts X1Y.
                    StringBuilder filteredStringBuilder = new StringBuilder();
                    for (int i = start; i < end; i++) {
                        char currentChar = source.charAt(i);
                        if (Character.isLetterOrDigit(currentChar)) {
                            filteredStringBuilder.append(currentChar);
                        }
                    }
                    return filteredStringBuilder.toString().trim().toUpperCase().replaceAll(" ", "");
                }
            }
        }
        });
        initGooglePlaces();
        // Shows the photo saved in login preferences, or the default drawable, until fetchProfile
        // returns the server image.
        showPhoto(null);

        setupCitySelectorSpinner();
        setUpGenderSelectorSpinner();

        mEditSaveButton.setOnClickListener(v -> editSaveProfile());

        manageContactsButton.setOnClickListener(v -> {
            Intents.openEmergencyContactsActivity(mContext);
        });
        // API form yyyy-MM-dd and display form dd/MM/yyyy; Locale.US keeps the digits ASCII
        // whatever the device locale.
        mBirthDateApiFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        mBirthDateDisplayFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

        mForwardCalendar = DateUtils.getCalender();

        mReverseCalendar = DateUtils.getCalender();

        // One 12-hour time picker for both commute times; its callback goes to setTime, which uses
        // mIsForwardTimeBeingSet to pick the target.
        mTimePickerDialog = new TimePickerDialog(mContext, R.style.CalnoVoDatePickerDialogTheme, (TimePickerDialog.OnTimeSetListener) (view, hourOfDay, minute) -> setTime(hourOfDay, minute),
                mForwardCalendar.get(Calendar.HOUR_OF_DAY), mForwardCalendar.get(Calendar.MINUTE), false);

        calendar = DateUtils.getCalender();

        // Starts at today; setBirthDate(String) moves it to a stored birth date once one is known.
        datePickerDialog = new DatePickerDialog(mContext, R.style.CalnoVoDatePickerDialogTheme, dateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DATE));
        if (mName == null) {
            Log.e(TAG, "View Name not initialized");
        }
        // The time rows stay unclickable until turnOnEditMode attaches their listeners.
        mForwardTimeContainer.setOnClickListener(null);
        mReverseTimeContainer.setOnClickListener(null);

        mShake = AnimationUtils.loadAnimation(mContext, R.anim.shake);
    }

    /**
     * Attaches this widget as focus, touch and click listener on the editable fields and their
     * labels; turnOnEditMode calls it, so highlighting and the pickers only start in edit mode.
     */
    private void setEventListner() {
        mName.setOnFocusChangeListener(this);
        mEmail.setOnFocusChangeListener(this);
        mPhone.setOnFocusChangeListener(this);
        mPromoCode.setOnFocusChangeListener(this);
        mGenderSpinner.setOnTouchListener(this);
        mGenderValueTv.setOnClickListener(this);
        mCitySpinner.setOnTouchListener(this);
        mName.setOnClickListener(this);
        mEmail.setOnClickListener(this);
        mPhone.setOnClickListener(this);
        mBirthDate.setOnClickListener(this);
        mPromoCode.setOnClickListener(this);
        homeLocationLL.setOnClickListener(this);
        workLocationLL.setOnClickListener(this);
        userNameLabel.setOnClickListener(this);
        userEmailLabel.setOnClickListener(this);
        userPhoneLabel.setOnClickListener(this);
        mBirthDateLabel.setOnClickListener(this);
        userGenderLabel.setOnClickListener(this);
        usercityLabel.setOnClickListener(this);
        userInviteCodeLabel.setOnClickListener(this);
        mHomeLocationLabel.setOnClickListener(this);
        mworkLocationLabel.setOnClickListener(this);
    }

    /**
     * Opens StopPickerActivity with a label and request code chosen by comparing type with the
     * home and work strings; any other value starts nothing. The picked place returns to the host
     * as an activity result under that code.
     */
    private void setHomeWorkLocation(String type) {
        Intent intent = new Intent(mContext, StopPickerActivity.class);
        if (type.equals(mContext.getString(R.string.corporate_pass_home))) {
            intent.putExtra("place_label", mContext.getString(R.string.corporate_pass_home));
            mProfileActivity.startActivityForResult(intent, Intents.REQUEST_SELECT_HOME);
        } else {
            if (type.equals(mContext.getString(R.string.corporate_pass_work))) {
                intent.putExtra("place_label", mContext.getString(R.string.corporate_pass_work));
                mProfileActivity.startActivityForResult(intent, Intents.REQUEST_SELECT_WORK);
            }
        }
    }

    /**
     * Shows a popup with gallery and camera choices anchored on the photo; when the host
     * implements CameraCallback, the chosen file is passed to uploadNewImage.
     */
    private OnClickListener mEditPhoto = v -> {
        mAnalytics.logEvent(Analytics.Event.CLICK_ON_PHOTO, Analytics.Parameter.CUSTOMER_ID, mLoginPreferences.getId());
        PopupMenu popup = new PopupMenu(mParentActivity, mPhoto);

        popup.inflate(R.menu.popup_menu_edit_profile_photo);
        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                // When the host is not a CameraCallback, this case falls through to the camera
                // case, which fails the same test, and both end in return false.
                case R.id.choose_from_gallery: {
                    if (mParentActivity instanceof CameraCallback) {
                        ((CameraCallback) mParentActivity).pickupPicture(file -> {
                            uploadNewImage(file);
                        });
                        return true;
                    }
                }
                case R.id.take_photo: {
                    if (mParentActivity instanceof CameraCallback) {
                        ((CameraCallback) mParentActivity).takePicture(file -> {
                            uploadNewImage(file);
                        });
                        return true;
                    }
                }
                default:
                    return false;
            }
        });
        popup.show();
    };

    /**
     * Converts year-month-day to day/month/year; the numeric fields accept single digits, so
     * 1990-3-5 becomes 05/03/1990. On a parse failure it prints the stack trace and returns null.
     */
    private String dateFormater(String mDate) {
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd");
        String formattedDate = null;
        try {
            Date date = parser.parse(mDate);
            formattedDate = new SimpleDateFormat("dd/MM/yyyy").format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedDate;
    }

    /**
     * The host must call this before the widget is used: it injects mApi, mAnalytics and places,
     * stores the activity and storage, fills the form from local data, then starts fetchProfile.
     * init and the city spinner are rerun when the constructors left them unset, since the storage
     * the city list can fall back to is only set here.
     */
    public void initialize(Activity activity, PreferencesStorage storage) {
        RoboGuice.getInjector(activity).injectMembersWithoutViews(this);

        mParentActivity = activity;
        mPreferencesStorage = storage;

        if (mName == null) {
            init();
        }
        if (mCityArray == null) {
            setupCitySelectorSpinner();
        }

        mPhoneUtil = PhoneNumberUtil.getInstance();

        // Starts from the device's calling code; a stored country code below takes over when
        // present.
        mPhoneCountryCode = CountryCodes.getCountryZipCode(mParentActivity.getBaseContext());
        Log.d(TAG, "---mPhoneCountryCode=" + mPhoneCountryCode);
        mCountryName = CountryCodes.getEngCountryName(getContext(), Integer.parseInt(mPhoneCountryCode));
        Log.d(TAG, "---country=" + mCountryName);
        if (mPhoneCountryCode != null) {
            mCCode = "+" + mPhoneCountryCode;
            mCountryCode.setText(mCCode);
        }
        mName.setText(mLoginPreferences.getName());
        mEmail.setText(mLoginPreferences.getEmail());
        mTel = mPreferencesStorage.getPhoneNumber();
        if (TextUtils.isEmpty(mTel)) {
            mTel = mLoginPreferences.getPhoneNumber();
        }
        // A stored code such as +91 wins, and its prefix is cut from the phone so the field shows
        // only the national part, e.g. +919876543210 becomes 9876543210.
        mCCode = mPreferencesStorage.getCountryCode();
        if (mCCode != null) {
            Log.d(TAG, "mTel=" + mTel);
            Log.d(TAG, "code=" + mCCode);
            if (mTel.startsWith(mCCode)) {
                mTel = mTel.replace(mCCode, "");
            }
            mCountryCode.setText(mCCode);
            mPhoneCountryCode = mCCode.replace("+", "");


            Log.d(TAG, "---mPhoneCountryCode=" + mPhoneCountryCode);
            mCountryName = CountryCodes.getEngCountryName(mParentActivity, DecimalFormating.parseInt(mPhoneCountryCode));
            Log.d(TAG, "---country=" + mCountryName);
        }
        mPhone.setText(mTel);

        Log.i(TAG, "--country=" + mLoginPreferences.getCountry());
        // Only logs the short code for the saved country; any exception from that lookup is caught
        // and logged.
        try {
            if (!TextUtils.isEmpty(mLoginPreferences.getCountry())) {
                Log.i(TAG, "--country=" + mLoginPreferences.getCountry());

                String code = CountryCodes.getShort(mParentActivity, mLoginPreferences.getCountry());
                Log.i(TAG, "--code=" + code);
            }
        } catch (Exception e) {

            Log.e(TAG, "Unexpected error = " + e.getMessage());
        }
        mPromoCode.setText(mLoginPreferences.getInviteCode());
        fetchProfile();
    }

    /**
     * Starts two independent requests, the customer profile and the company details. A profile
     * error handled by bindActivity, or a null profile, closes the host activity; a valid profile
     * is saved to both preference stores before setProfile fills the form. Company failures fall
     * back to the setup prompt through setCorporateProfileDefault.
     */
    public void fetchProfile() {
        Observable<Profile> profileObservable = mApi.getCustomerApi().getProfile();
        ObservableFactory.bindActivity(mProfileActivity, profileObservable, throwable -> {
            Log.e(TAG, throwable.toString());
            mParentActivity.finish();
        })
                .compose(ObservableUtils.applyIoSchedulers())
                .doOnSubscribe(this::showLoadingProgressBar)
                .doOnError(throwable -> {
                    throwable.printStackTrace();
                })
                .subscribe(new Subscriber<Profile>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(Profile profile) {
                        if (profile == null) {
                            Log.e(TAG, "profile is null");
                            mParentActivity.finish();
                        } else {
                            mLoginPreferences.setProfile(profile);
                            mPreferencesStorage.setProfile(profile);
                            setProfile(profile);
                        }
                    }
                });

        Observable<CompanyDetailsResponse> observable = mApi.getCorporateApi().getCompanyDetails();
        observable = ObservableFactory.bindActivity(mProfileActivity, observable, throwable -> {
            Log.e(TAG, throwable.toString());
            setCorporateProfileDefault(throwable);
        });
        observable
                .compose(ObservableUtils.applyIoSchedulers())
                .doOnError(throwable -> setCorporateProfileDefault(throwable))
                .subscribe(new Subscriber<CompanyDetailsResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        setCorporateProfileDefault(e);
                    }

                    @Override
                    public void onNext(CompanyDetailsResponse companyDetailsResponse) {

                        // A reply without a body leaves the corporate row as it is.
                        if (companyDetailsResponse.getResponse() != null) {
                            CompanyDetailsResponse.Response mCompanyResponse = companyDetailsResponse.getResponse();
                            setCorporateProfile(mCompanyResponse);
                        }
                    }

                });
    }

    /**
     * Puts the corporate row in its setup state: black setup header and arrow shown, status, id
     * and change link hidden, and the row clickable so onClick opens the setup flow. The throwable
     * is not read.
     */
    private void setCorporateProfileDefault(Throwable throwable) {
        corporateSetupButton.setOnClickListener(this);
        corporateHeader.setText(this.getResources().getString(R.string.corporate_profile_setup));
        corporateHeader.setTextColor(this.getResources().getColor(R.color.black));
        corporateStatusMessage.setVisibility(GONE);
        corporateStatusImage.setVisibility(GONE);
        corporateId.setVisibility(GONE);
        corporateArrow.setVisibility(VISIBLE);
        corporateChangeText.setVisibility(GONE);
    }

    /**
     * Chooses one of three states. With no error and an email, the email is shown and the
     * verification flag picks either a check icon with the row not clickable, or an info icon,
     * message and arrow with the row clickable to continue setup. Otherwise it shows the same
     * setup state as setCorporateProfileDefault. The change link follows edit mode.
     */
    private void setCorporateProfile(CompanyDetailsResponse.Response mCompanyResponse) {
        if (mCompanyResponse.getError() == null && mCompanyResponse.getEmail() != null) {
            corporateHeader.setText(this.getResources().getString(R.string.corporate_profile));
            corporateHeader.setTextColor(this.getResources().getColor(R.color.gray_46));
            corporateId.setText(mCompanyResponse.getEmail());
            corporateId.setVisibility(VISIBLE);
            if (mCompanyResponse.isVerificationStatus()) {
                corporateSetupButton.setOnClickListener(null);
                corporateArrow.setVisibility(GONE);
                corporateStatusMessage.setVisibility(GONE);
                corporateStatusImage.setVisibility(VISIBLE);
                corporateStatusImage.setImageResource(R.drawable.ic_success_check);
            } else {
                corporateSetupButton.setOnClickListener(this);
                corporateArrow.setVisibility(VISIBLE);
                corporateStatusMessage.setVisibility(VISIBLE);
                corporateStatusImage.setVisibility(VISIBLE);
                corporateStatusImage.setImageResource(R.drawable.ic_info);
            }
        } else {
            corporateSetupButton.setOnClickListener(this);
            corporateHeader.setText(this.getResources().getString(R.string.corporate_profile_setup));
            corporateHeader.setTextColor(this.getResources().getColor(R.color.black));
            corporateStatusMessage.setVisibility(GONE);
            corporateStatusImage.setVisibility(GONE);
            corporateId.setVisibility(GONE);
            corporateArrow.setVisibility(VISIBLE);
        }
        if (mInEditMode) {
            corporateChangeText.setVisibility(VISIBLE);
        } else {
            corporateChangeText.setVisibility(GONE);
        }
    }

    /**
     * Splits seconds after midnight into hours and minutes for setTime, e.g. 30600 gives 8 hours
     * and 510 - 480 = 30 minutes, shown as 8:30.
     */
    private void setFormatedTimeInTextView(int seconds) {
        setTime((int) TimeUnit.SECONDS.toHours(seconds), (int) (TimeUnit.SECONDS.toMinutes(seconds) - TimeUnit.SECONDS.toHours(seconds) * 60));
    }

    /**
     * Copies a server profile into the form and into the fields createProfile and updateProfile
     * read later; mCCode and mTel are reset from the profile's phone so later change checks
     * compare against it.
     */
    private void setProfile(Profile profile) {
        String phone = profile.getPhone();
        String memberSince = profile.getMemberSince();

        mCCode = getCountryCode(phone);
        mTel = getPhoneNumber(phone);
        if (profile.getImage() != null) {
            showPhoto(profile.getImage().getLargeUrl());
        } else {
            showPhoto(null);
        }
        mName.setText(profile.getName());
        mOccupation.setText(profile.getOccupiedAt());
        if (!TextUtils.isEmpty(memberSince)) {
            mMemberSince.setText(memberSince);
        }
        mCountryCode.setText(mCCode);
        mPhone.setText(mTel);
        mEmail.setText(profile.getEmail());
        homeLocationUnformatted = (profile.getHomeLocation());
        homeLatitude = ((profile.getHomeLatitude()));
        homeLongitude = ((profile.getHomeLongitude()));
        workLocationUnformatted = ((profile.getWorkLocation()));
        workLatitude = ((profile.getWorkLatitude()));
        workLongitude = ((profile.getWorkLongitude()));
        // A location only replaces the placeholder text and its colours when the profile has a
        // non-empty one.
        if (homeLocationUnformatted != null && !homeLocationUnformatted.equals("")) {
            homeLocationLL.setText(homeLocationUnformatted);
            changeTextViewColor(mHomeLocationLabel, homeLocationLL);
        }
        if (workLocationUnformatted != null && !workLocationUnformatted.equals("")) {
            workLocationLL.setText(workLocationUnformatted);
            changeTextViewColor(mworkLocationLabel, workLocationLL);
        }

        // A recognised gender is shown as plain text in place of the spinner, and onClick answers
        // taps on that text with the read-only toast. genderPosition is also the baseline that
        // checkGenderChange compares against.
        genderPosition = genderStringToPosition(profile.getGender());
        if (genderPosition >= 0) {
            mGenderSpinner.setSelection(genderPosition);
            mGenderSpinner.getSelectedView().setEnabled(false);
            mGenderValueTv.setVisibility(VISIBLE);
            mGenderValueTv.setText(mGenderOptions[genderPosition]);
            mGenderSpinner.setVisibility(GONE);
            changeTextViewColor(userGenderLabel, mGenderValueTv);
        }
        // Positions -2 (no city) and -1 (unknown city) leave the spinner as it is.
        cityPosition = cityStringToPosition(profile.getPreferredCity());
        if (cityPosition >= 0) {
            mCitySpinner.setSelection(cityPosition);
            mCitySpinner.getSelectedView().setEnabled(false);
        }

        // Each call sets mIsForwardTimeBeingSet first so setTime writes the right commute time;
        // setTime also sets changed, which turnOnEditMode resets later.
        if (profile.getTimeToReachWork() != null) {
            mIsForwardTimeBeingSet = true;
            setFormatedTimeInTextView(Integer.valueOf(profile.getTimeToReachWork()));
        }
        if (profile.getTimeToLeaveWork() != null) {
            mIsForwardTimeBeingSet = false;
            setFormatedTimeInTextView(Integer.valueOf(profile.getTimeToLeaveWork()));
        }
        if (profile.getDateOfBirth() != null) {
            setBirthDate(profile.getDateOfBirth());
        }

        mPromoCode.setText(profile.getInviteCode());
        hideLoadingProgressBar();
        // Added after the fields are filled; the watcher itself ignores edits made outside edit
        // mode.
        addTextChangedListener(mTextWatcher);
		// The server's list of mandatory fields is stored first because setMandatoryStarVisibility
		// and the save checks read it from storage.
		mPreferencesStorage.setMandatoryCustomerFields(profile.getMandatoryCustomerFields());
        setMandatoryStarVisibility();
    }

    /**
     * Maps each server field key to the labels that get the mandatory marker via
     * ProfileVerificationActivity.makeMandatory; group keys mark several labels, e.g.
     * route_preferences marks both locations and both times. A null or empty list returns early,
     * null entries and unknown keys are skipped, and no label is unmarked here.
     */
    private void setMandatoryStarVisibility() {
        ArrayList<String> mandatoryFields = mPreferencesStorage.getMandatoryCustomerFields();
        if (mandatoryFields == null || mandatoryFields.size() == 0) {
            return;
        }
        for (int i = 0; i < mandatoryFields.size(); i++) {
            String s = mandatoryFields.get(i);
            if (s == null) {
                continue;
            }

            switch (s) {
                case "home_location":
                    ProfileVerificationActivity.makeMandatory(getContext(), mHomeLocationLabel);
                    break;
                case "work_location":
                    ProfileVerificationActivity.makeMandatory(getContext(), mworkLocationLabel);
                    break;
                case "home_timings":
                    ProfileVerificationActivity.makeMandatory(getContext(), mForwardTimeLabel);
                    break;
                case "work_timings":
                    ProfileVerificationActivity.makeMandatory(getContext(), mReverseTimeLabel);
                    break;
                case "route_preferences":
                    ProfileVerificationActivity.makeMandatory(getContext(), mHomeLocationLabel);
                    ProfileVerificationActivity.makeMandatory(getContext(), mForwardTimeLabel);
                    ProfileVerificationActivity.makeMandatory(getContext(), mworkLocationLabel);
                    ProfileVerificationActivity.makeMandatory(getContext(), mReverseTimeLabel);
                    break;
                case "home_preferences":
                    ProfileVerificationActivity.makeMandatory(getContext(), mHomeLocationLabel);
                    ProfileVerificationActivity.makeMandatory(getContext(), mForwardTimeLabel);
                    break;
                case "work_preferences":
                    ProfileVerificationActivity.makeMandatory(getContext(), mworkLocationLabel);
                    ProfileVerificationActivity.makeMandatory(getContext(), mReverseTimeLabel);
                    break;
                case "profile_strict":
                    ProfileVerificationActivity.makeMandatory(getContext(), userGenderLabel);
                    ProfileVerificationActivity.makeMandatory(getContext(), mBirthDateLabel);
                    break;
                case "profile_gender":
                    ProfileVerificationActivity.makeMandatory(getContext(), userGenderLabel);
                    break;
                case "profile_dob":
                    ProfileVerificationActivity.makeMandatory(getContext(), mBirthDateLabel);
                    break;
                case "profile_relaxed":
                    ProfileVerificationActivity.makeMandatory(getContext(), userGenderLabel);
                    break;
            }
        }
    }

    /**
     * Stores the chosen time in the calendar for the direction set by mIsForwardTimeBeingSet,
     * converts it to seconds after midnight for the request and shows it in 12-hour form. For
     * 18:15 the stored value is 18 * 3600 + 15 * 60 = 65700. Both branches set changed.
     */
    private void setTime(int hoursOfDay, int minutes) {
        if (mIsForwardTimeBeingSet) {
            changed = true;
            mForwardHour = hoursOfDay;
            mForwardMinutes = minutes;

            mForwardCalendar.set(Calendar.HOUR_OF_DAY, mForwardHour);
            mForwardCalendar.set(Calendar.MINUTE, mForwardMinutes);

            forwardTimestamp = ((mForwardCalendar.get(Calendar.HOUR_OF_DAY) * 60 * 60) + (mForwardCalendar.get(Calendar.MINUTE) * 60));

            mForwardTime.setText(DateUtils.timeToString12Hour(mForwardCalendar.getTime()));
            changeTextViewColor(mForwardTimeLabel, mForwardTime);
        } else {
            changed = true;
            mReverseHour = hoursOfDay;
            mReverseMinutes = minutes;

            mReverseCalendar.set(Calendar.HOUR_OF_DAY, hoursOfDay);
            mReverseCalendar.set(Calendar.MINUTE, minutes);

            reverseTimestamp = (mReverseCalendar.get(Calendar.HOUR_OF_DAY) * 60 * 60) + (mReverseCalendar.get(Calendar.MINUTE) * 60);

            mReverseTime.setText(DateUtils.timeToString12Hour(mReverseCalendar.getTime()));
            changeTextViewColor(mReverseTimeLabel, mReverseTime);
        }
    }


    /**
     * Shared by the six text fields through addTextChangedListener; in edit mode each edit sets
     * changed and revalidates, updating error icons without a toast or focus change because
     * vibrateInvalidFields gets false.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            if (!mInEditMode) {
                return;
            }
            changed = true;
            if (!validateFields()) {
                vibrateInvalidFields(false);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {

        }
    };
    /**
     * The picker's month is zero-based, hence + 1: 5 March 1990 arrives as 1990, 2, 5, is kept as
     * 1990-3-5 for the request and shown as 05/03/1990.
     */
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            String date = dateFormater(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
            mBithDayApiFormate = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
            mBirthDate.setText(date);
            changeTextViewColor(mBirthDateLabel, mBirthDate);
        }
    };

    /**
     * Moves the shared picker to the given calendar's time before showing it, so it opens at the
     * current value for that direction.
     */
    private void showTimePickerDialog(Calendar calender) {
        mTimePickerDialog.updateTime(calender.get(Calendar.HOUR_OF_DAY), calender.get(Calendar.MINUTE));
        mTimePickerDialog.show();
    }

    /**
     * Applies the colours of a filled field: gray label, black value.
     */
    private void changeTextViewColor(TextView label, TextView value) {
        label.setTextColor(ContextCompat.getColor(mContext, R.color.gray_66));
        value.setTextColor(ContextCompat.getColor(mContext, R.color.black));
    }

    /**
     * Returns the national number as digits; when parsing fails getNationalNumber gives -1, which
     * is logged and returned as the string -1.
     */
    private String getPhoneNumber(String phone) {
        long nationalNumber = getNationalNumber(phone);
        if (nationalNumber < 0) {
            Log.e(TAG, "Unable to extract national number from: " + nationalNumber);
        }

        return nationalNumber + "";
    }

    /**
     * Returns the calling code with a plus, falling back to 91 when parsing fails, and as side
     * effects updates mCountryName and mPhoneCountryCode. +14155550100 gives +1, while a number
     * without a plus is read in mRegionCode, so with the default region it gives +91.
     */
    private String getCountryCode(String phone) {
        int countryCode = getPhoneCountryCode(phone);
        if (countryCode < 0) {
            Log.e(TAG, "Unable to extract Country Calling Code from: " + phone);
            countryCode = 91;
        }

        mCountryName = CountryCodes.getEngCountryName(mParentActivity, countryCode);

        mPhoneCountryCode = (countryCode+ "");
        return "+" + mPhoneCountryCode;
    }

    /**
     * The same button saves in edit mode and enters edit mode otherwise.
     */
    private void editSaveProfile() {
        if (mInEditMode) {
            updateProfile();
        } else {
            turnOnEditMode();
        }
    }

    /**
     * enableAutoManage ties the client's connection to the host, so the context must be a
     * FragmentActivity, and failures reach onConnectionFailed. Suggestions are biased to the
     * bounds of the stored preferred city.
     */
    private void initGooglePlaces() {
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(mContext).addApi(com.google.android.gms.location.places.Places.GEO_DATA_API).enableAutoManage((FragmentActivity) getContext(), ProfileWidget.this).build();
        adapter = new PlacesAutoCompleteAdapter(mContext);
        adapter.setGoogleApiClient(googleApiClient);
        adapter.setLatLngBounds(CityConfig.getFor(mLoginPreferences.getPreferredCity()).getLatLngBounds());
    }

    /**
     * Enables every input and label, switches the button to Save, attaches field listeners and the
     * photo, country and time-row handlers, and resets changed so only edits from here on count.
     * The change link appears only for a verified corporate profile, recognised by the status
     * message hidden and the icon shown.
     */
    public void turnOnEditMode() {
        if (corporateStatusMessage.getVisibility() == GONE && corporateStatusImage.getVisibility() == VISIBLE) {
            corporateChangeText.setVisibility(VISIBLE);
            corporateChangeText.setOnClickListener(this);
        }
        setErrorBackGroundDrawable(nameContainer,mName);
        ProfileWidget.this.changed = false;
        mName.setEnabled(true);
        mOccupation.setEnabled(true);
        mPhone.setEnabled(true);
        mEmail.setEnabled(true);
        mGenderSpinner.setEnabled(true);
        userGenderLabel.setEnabled(true);
        mGenderValueTv.setEnabled(true);
        mCitySpinner.setEnabled(true);
        mBirthDate.setEnabled(true);
        mPromoCode.setEnabled(true);
        homeLocationLL.setEnabled(true);
        workLocationLL.setEnabled(true);
        userNameLabel.setEnabled(true);
        userEmailLabel.setEnabled(true);
        userPhoneLabel.setEnabled(true);
        mBirthDateLabel.setEnabled(true);
        usercityLabel.setEnabled(true);
        userInviteCodeLabel.setEnabled(true);
        mHomeLocationLabel.setEnabled(true);
        mworkLocationLabel.setEnabled(true);
        mForwardTimeContainer.setEnabled(true);
        mReverseTimeContainer.setEnabled(true);
        mEditSaveButton.setText(R.string.save);
        setEventListner();
        mPhotoEdit.setVisibility(VISIBLE);
        mPhoto.setOnClickListener(mEditPhoto);
        mPhotoEdit.setOnClickListener(mEditPhoto);
        // Tapping the country code opens the country list built by mSaveProfile.
        mCountryCodeContainer.setOnClickListener(mSaveProfile);
        homeLocationLL.setOnClickListener(this);
        workLocationLL.setOnClickListener(this);
        mForwardTimeContainer.setOnClickListener(view -> {
            mIsForwardTimeBeingSet = true;
            showTimePickerDialog(mForwardCalendar);
        });
        mReverseTimeContainer.setOnClickListener(view -> {
            mIsForwardTimeBeingSet = false;
            showTimePickerDialog(mReverseCalendar);
        });

        countryArrow.setVisibility(VISIBLE);
        // Set last; from here the text watcher counts edits.
        mInEditMode = true;

    }

    /**
     * True when the stored profile's gender is male, female or other in any case, and also when no
     * profile is stored; false for a null or different gender.
     */
    private boolean isGenderReadOnlyProperty() {
        Profile profile = mPreferencesStorage.getProfile();
        if (profile != null) {
            String gender = mPreferencesStorage.getProfile().getGender();
            if (gender != null && (gender.equalsIgnoreCase("male") || gender.equalsIgnoreCase("female") || gender.equalsIgnoreCase("other"))) {
                return true;
            }
        } else {
            return true;
        }



        return false;
    }

    /**
     * Leaves edit mode: clears the highlight, disables inputs, hides error icons, drops unsaved
     * edits by reloading the stored profile, and detaches the click handlers turnOnEditMode
     * attached. mInEditMode is cleared before restoreValuesInFields so the text watcher ignores
     * the restored text.
     */
    private void turnOffEditMode() {
        if (corporateStatusMessage.getVisibility() == GONE && corporateStatusImage.getVisibility() == VISIBLE) {
            corporateChangeText.setVisibility(GONE);
            corporateChangeText.setOnClickListener(null);
        }
        mInEditMode = false;
        if (lastFocusedLayout != null) {
            removeErrorBackGroundDrawable(lastFocusedLayout);
        }
        mName.setEnabled(false);
        mOccupation.setEnabled(false);
        mPhone.setEnabled(false);
        mEmail.setEnabled(false);
        mGenderSpinner.setEnabled(false);
        mGenderValueTv.setEnabled(false);
        mCitySpinner.setEnabled(false);
        mBirthDate.setEnabled(false);
        mPromoCode.setEnabled(false);
        homeLocationLL.setEnabled(false);
        workLocationLL.setEnabled(false);
        userNameLabel.setEnabled(false);
        userEmailLabel.setEnabled(false);
        userPhoneLabel.setEnabled(false);
        mBirthDateLabel.setEnabled(false);
        userGenderLabel.setEnabled(false);
        usercityLabel.setEnabled(false);
        userInviteCodeLabel.setEnabled(false);
        mHomeLocationLabel.setEnabled(false);
        mworkLocationLabel.setEnabled(false);
        mForwardTimeContainer.setEnabled(false);
        mReverseTimeContainer.setEnabled(false);
        disableInvalidIcons();
        restoreValuesInFields();
        removeEventListner();
        mEditSaveButton.setText(R.string.edit);
        countryArrow.setVisibility(GONE);
        mPhotoEdit.setVisibility(GONE);
        if (isGenderReadOnlyProperty()) {
            mGenderSpinner.setEnabled(false);
            userGenderLabel.setEnabled(false);
        }
        mBirthDate.setOnClickListener(null);
        mPhoto.setOnClickListener(null);
        mPhotoEdit.setOnClickListener(null);
        mCountryCodeContainer.setOnClickListener(null);
        homeLocationLL.setOnClickListener(null);
        workLocationLL.setOnClickListener(null);
    }

    private void removeEventListner() {
        homeLocationLL.setOnClickListener(null);
        workLocationLL.setOnClickListener(null);
        mForwardTimeContainer.setOnClickListener(null);
        mReverseTimeContainer.setOnClickListener(null);
    }

    /**
     * Resets every field from the profile in mPreferencesStorage, which is used without a null
     * check, so a missing stored profile throws NullPointerException here.
     */
    private void restoreValuesInFields() {
        Profile profile = mPreferencesStorage.getProfile();
        mName.setText(profile.getName());
        mEmail.setText(profile.getEmail());
        mEmail.setTextColor(ContextCompat.getColor(mContext, R.color.black));
        mPhone.setText(getPhoneNumber(profile.getPhone()));
        mPhone.setTextColor(ContextCompat.getColor(mContext, R.color.black));
        mCountryCode.setText(getCountryCode(profile.getPhone()));
        homeLocationLL.setText(profile.getHomeLocation());
        workLocationLL.setText(profile.getWorkLocation());
        mGenderSpinner.setSelection(genderPosition);
        mPromoCode.setText(profile.getInviteCode());
        mPromoCode.setTextColor(ContextCompat.getColor(mContext, R.color.black));
        // With no birth date the hint is shown; value and label are passed in swapped order, so
        // the hint turns gray and the label black.
        if (TextUtils.isEmpty(profile.getDateOfBirth()) || profile.getDateOfBirth().isEmpty()) {
            mBirthDate.setText(R.string.member_birth_date_hint);
            changeTextViewColor(mBirthDate, mBirthDateLabel);
        } else {
            setBirthDate(profile.getDateOfBirth());
        }
        cityPosition = cityStringToPosition(profile.getPreferredCity());
        if (cityPosition >= 0) {
            mCitySpinner.setSelection(cityPosition);
            mCitySpinner.getSelectedView().setEnabled(false);
        }

        // Restoring a time goes through setTime, which also sets changed.
        if (profile.getTimeToReachWork() == null || profile.getTimeToReachWork().isEmpty()) {
            mForwardTime.setText(mContext.getString(R.string.blank_time_dots));
            changeTextViewColor(mForwardTime, mForwardTimeLabel);
        } else {
            mIsForwardTimeBeingSet = true;
            setFormatedTimeInTextView(Integer.valueOf(profile.getTimeToReachWork()));
        }
        if (profile.getTimeToLeaveWork() == null || profile.getTimeToLeaveWork().isEmpty()) {
            mReverseTime.setText(mContext.getString(R.string.blank_time_dots));
            changeTextViewColor(mReverseTime, mReverseTimeLabel);

        } else {
            mIsForwardTimeBeingSet = false;
            setFormatedTimeInTextView(Integer.valueOf(profile.getTimeToLeaveWork()));
        }
    }

    private void disableInvalidIcons() {
        mNameError.setVisibility(View.INVISIBLE);
        mEmailError.setVisibility(View.INVISIBLE);
        mPhoneError.setVisibility(View.INVISIBLE);
        mHomeLocationError.setVisibility(INVISIBLE);
        mWorkLocationError.setVisibility(INVISIBLE);
        mBirthDateError.setVisibility(INVISIBLE);
        mGenderError.setVisibility(INVISIBLE);
        mPromoCodeError.setVisibility(INVISIBLE);
    }

    /**
     * Save path. Gender is checked first because a spinner pick is not seen by the text watcher.
     * Invalid fields shake with a toast and focus, and missing mandatory fields show an error. An
     * unchanged form leaves edit mode with a success toast and no request.
     */
    public void updateProfile() {
        checkGenderChange();
        if (!validateFields()) {
            vibrateInvalidFields(true);
            return;
        }

        Profile profile = createProfile();

        boolean mandatoryFields = ProfileVerificationActivity.checkMandatoryFields(profile, mPreferencesStorage);
        if (!mandatoryFields) {
            ToastFactory.showErrorToast(getContext(), getContext().getString(R.string.update_profile_error_missing_mandatory_field), Toast.LENGTH_SHORT);
            return;
        }

        if (!changed) {

            mProfileActivity.getHeaderWidget().toggleEditMode(mInEditMode);
            ToastFactory.showSuccessToast(mParentActivity, R.string.profile_update);
            turnOffEditMode();
            return;
        }
        // Compares the fields with mTel and mCCode, last set from the server or a successful save;
        // editing 9876543210 to 9876543211 sends the user to SMS verification instead of saving.
        if (!mTel.equals(mPhone.getText().toString()) || !mCCode.equals(mCountryCode.getText().toString())) {
            launchWaitingScreen();
        } else if (mPromoCode != null) {
            String invitedCode = mPromoCode.getText().toString().trim();
            // A changed invite code is checked on the server before submitting; an unchanged one
            // is submitted directly.
            if (!invitedCode.equalsIgnoreCase(mLoginPreferences.getInviteCode())) {
                validatePromoCodeFromServer(invitedCode);
            } else {
                submitUpdate();
            }
        } else {
            submitUpdate();
        }
    }

    /**
     * Finds the selected label's position in the adapter and, when it differs from genderPosition,
     * records it and sets changed.
     */
    private void checkGenderChange() {
        ArrayAdapter<String> spinnerGenderAdapter = ((ArrayAdapter<String>) mGenderSpinner.getAdapter());
        int spinnerPosition = spinnerGenderAdapter.getPosition(mGenderSpinner.getSelectedItem().toString());
        if (spinnerPosition != genderPosition) {
            genderPosition = spinnerPosition;
            changed = true;
        }

    }

    /**
     * Opens the SMS verification popup with the number in international form built from the field
     * and code, the bare number, calling code and city; the result returns under
     * WAIT_FOR_SMS_ACTIVITY.
     */
    public void launchWaitingScreen() {
        Intent verifyNumber = new Intent(mParentActivity, PopupSms.class);
        verifyNumber.putExtra("mobile_number", SmsProcessor.getInternationalPhoneNumber(mPhone.getText().toString(), mCountryCode.getText().toString()));
        verifyNumber.putExtra("city", mLoginPreferences.getPreferredCity());
        verifyNumber.putExtra("mobile_number_wo_cc", mPhone.getText().toString());
        verifyNumber.putExtra("country_code", mPhoneCountryCode);
        verifyNumber.putExtra("parent_source", "PROFILE");
        verifyNumber.putExtra("customer_update", true);
        mParentActivity.startActivityForResult(verifyNumber, WAIT_FOR_SMS_ACTIVITY);
        mParentActivity.overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
    }

    /**
     * Asks the referrer API whether the code is valid and submits only when it is; an invalid code
     * shows a toast and edit mode stays on. The subscription is handed to the host, which must be
     * a BaseCustomerActivity.
     */
    public void validatePromoCodeFromServer(String code) {
        Subscription subscription = mApi.getReferrerApi().getCodeValidation(code).compose(ObservableUtils.applyComputeSchedulers()).subscribe(new NetworkSubscriber<Status>(getContext()) {
            @Override
            public void onNext(Status status) {
                if (status.isValid()) {
                    submitUpdate();
                } else {
                    ToastFactory.showErrorToast(mParentActivity, R.string.profile_invalid_promo_code);
                }
            }
        });

        ((BaseCustomerActivity) mParentActivity).subscribe(subscription);
    }

    /**
     * Sends the form as a Profile. The location texts are copied first so the unformatted location
     * fields match what is sent, and the mandatory check repeats so callers that reach this method
     * directly still get it.
     */
    public void submitUpdate() {
        Log.d(TAG,"submitUpdate");
        homeLocationUnformatted= homeLocationLL.getText().toString();
        workLocationUnformatted = workLocationLL.getText().toString();
        Profile profile = createProfile();
        boolean mandatoryFields = ProfileVerificationActivity.checkMandatoryFields(profile, mPreferencesStorage);
        if (!mandatoryFields) {
            ToastFactory.showErrorToast(getContext(), getContext().getString(R.string.update_profile_error_missing_mandatory_field), Toast.LENGTH_SHORT);
            return ;
        }

        // bindActivity's handler hides the progress bar and reports errors, completion leaves edit
        // mode, and the Action1 stores the returned profile.
        ObservableFactory.subscribe(mParentActivity,
                ObservableFactory.bindActivity(mParentActivity, mApi.getCustomerApi().updateProfile(profile), throwable -> {
                    hideUpdateProgressBar();
                    handleUpdateProfileError(throwable);
                }).doOnSubscribe(ProfileWidget.this::showUpdateProgressBar)
                        .doOnCompleted(() -> {
                            hideUpdateProgressBar();
                            mProfileActivity.getHeaderWidget().toggleEditMode(mInEditMode);
                            turnOffEditMode();
                        })
                        .subscribe(new Action1<Profile>() {
                            @Override
                            public void call(Profile profile) {
                                if (profile != null) {
                                    // Stores the wallet total and optional real and virtual
                                    // splits, then posts one OnWalletUpdateEvent with the total
                                    // and whichever splits exist, null for the rest.
                                    Profile.MultiCurrencyWallets balance = profile.getBalance();
                                    if (balance != null) {
                                        mPreferencesStorage.setWalletAmount(balance.getBalance());
                                        mPreferencesStorage.setWalletCurrency(balance.getCurrency());

                                        Wallets.Data realDto = null;
                                        Wallets.Data tempDto = null;

                                        Profile.MultiCurrencyWallets mRealBalance = profile.getRealBalance();
                                        if (mRealBalance != null) {
                                            mPreferencesStorage.setSplitWalletAmount(mRealBalance.getBalance(), true);
                                            realDto = new Wallets.Data(mRealBalance.getCurrency(), mRealBalance.getBalance());
                                        }

                                        Profile.MultiCurrencyWallets mVirtualBalance = profile.getVirtualBalance();
                                        if (mVirtualBalance != null) {
                                            mPreferencesStorage.setSplitWalletAmount(mVirtualBalance.getBalance(), false);
                                            tempDto = new Wallets.Data(mVirtualBalance.getCurrency(), mVirtualBalance.getBalance());
                                        }

                                        Wallets.Data walletBalance = new Wallets.Data(balance.getCurrency(), balance.getBalance());
                                        EventBus.getDefault().post(new MenuUtility.OnWalletUpdateEvent(walletBalance, realDto, tempDto));
                                    }

                                    mLoginPreferences.setProfile(profile);
                                    mPreferencesStorage.setProfile(profile);
                                    mPreferencesStorage.storeName(profile.getName());
                                    mPreferencesStorage.storeEmailID(profile.getEmail());
                                    // Phone and code are stored from the fields just sent; mTel
                                    // and mCCode are then rebuilt from storage so the next
                                    // updateProfile compares against the saved number.
                                    mPreferencesStorage.storePhoneNumber(mPhone.getText().toString());
                                    mPreferencesStorage.storeCountryCode(mCountryCode.getText().toString());
                                    mTel = mPreferencesStorage.getPhoneNumber();
                                    if (TextUtils.isEmpty(mTel)) {
                                        mTel = mLoginPreferences.getPhoneNumber();
                                    }
                                    mCCode = getCountryCode(mTel);
                                    mTel = getPhoneNumber(mTel);
                                    ToastFactory.showSuccessToast(mParentActivity, R.string.profile_update);
                                }
                            }
                        }, throwable -> {
                            Log.e(TAG, throwable.getMessage(), throwable);
                        }));
    }

    /**
     * Only an HTTP 422 whose body contains is already taken gives feedback, the phone-taken toast;
     * reading the body can throw, which is logged. Other failures show nothing here.
     */
    private void handleUpdateProfileError(Throwable throwable) {
        if (throwable instanceof HttpException) {
            if (((HttpException) throwable).code() == 422) {
                try {
                    String errorContent = ((HttpException) throwable).response().errorBody().string();
                    if (errorContent.contains("is already taken")) {
                        ToastFactory.showErrorToast(getContext(), getResources().getString(R.string.phone_is_already_taken));
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * Builds the request from the fields. The phone is the code text plus the national number, so
     * +91 and 9876543210 give +919876543210. Gender is the selected label in lower case, or null
     * with nothing selected.
     */
    private Profile createProfile() {
        Profile mProfile = new Profile(mName.getText().toString().trim(), mCountryCode.getText().toString() + mPhone.getText().toString(), mEmail.getText().toString(), mOccupation.getText().toString(), homeLocationLL.getText().toString(), String.valueOf(homeLatitude), String.valueOf(homeLongitude),
                workLocationLL.getText().toString(), String.valueOf(workLatitude), String.valueOf(workLongitude), mGenderSpinner.getSelectedItemPosition() >= 0 ? mGenderSpinner.getSelectedItem().toString().toLowerCase() : null, getBirthDate(), mPromoCode.getText().toString().trim());
        // Times are sent only when picked this session; -1 leaves the profile's own times out.
        if (forwardTimestamp != -1) {
            mProfile.setTimeToReachWork(String.valueOf(forwardTimestamp));
        }
        if (reverseTimestamp != -1) {
            mProfile.setTimeToLeaveWork(String.valueOf(reverseTimestamp));
        }
        
        // The placeholder at index 0 is never sent as a city.
        if(mCitySpinner.getSelectedItem() != null && !mCitySpinner.getSelectedItem().toString().equals("Select Your City")){
            mProfile.setPreferredCity(mCitySpinner.getSelectedItem().toString());
        }

        return mProfile;
    }


    /**
     * Checks each field, marking invalid ones with an error icon and red text and resetting valid
     * ones, and returns whether all passed. Each check runs even after an earlier failure so all
     * icons update together.
     */
    private boolean validateFields() {
        boolean isValid = true;

        if (TextUtils.isEmpty(mName.getText().toString().trim()) || !ValidationUtils.isValidName(mName.getText().toString().trim())) {
            Log.d("name", mName.getText().toString().trim());
            mNameError.setVisibility(VISIBLE);
            mName.setTextColor(ContextCompat.getColor(mContext, R.color.red_cinnabar));
            isValid = false;
        } else {
            mNameError.setVisibility(View.INVISIBLE);
            mName.setTextColor(ContextCompat.getColor(mContext, R.color.black));
        }

        if (!isPhoneNumberValid(mPhone.getText().toString())) {
            mPhoneError.setVisibility(VISIBLE);
            mPhone.setTextColor(ContextCompat.getColor(mContext, R.color.red_cinnabar));
            isValid = false;
        } else {
            mPhoneError.setVisibility(View.INVISIBLE);
            mPhone.setTextColor(ContextCompat.getColor(mContext, R.color.black));
        }

        if (!ValidationUtils.isValidEmail(mEmail.getText())) {
            mEmailError.setVisibility(VISIBLE);
            mEmail.setTextColor(ContextCompat.getColor(mContext, R.color.red_cinnabar));
            isValid = false;
        } else {
            mEmailError.setVisibility(View.INVISIBLE);
            mEmail.setTextColor(ContextCompat.getColor(mContext, R.color.black));
        }

        // Any invite code shorter than 6 characters after trimming fails, including an empty one.
        if (mPromoCode.getText().toString().trim().length() < 6) {
            mPromoCodeError.setVisibility(VISIBLE);
            mPromoCode.setTextColor(ContextCompat.getColor(mContext, R.color.red_cinnabar));
            isValid = false;
        } else {
            mPromoCodeError.setVisibility(View.INVISIBLE);
            mPromoCode.setTextColor(ContextCompat.getColor(mContext, R.color.black));
        }

        // Birth dates after now or before the year 1900 fail; with no parseable mBirthDateString
        // the icon is left as it was.
        Date inputDate = DateUtils.parseStringToDate(mBirthDateString);
        if (inputDate != null) {
            Calendar inputCal = DateUtils.getCalender();
            inputCal.setTime(inputDate);
            int inputDateYear = inputCal.get(Calendar.YEAR);
            Calendar currentCalendar = DateUtils.getCalender();
            currentCalendar.setTime(new Date());
            if (inputCal.after(currentCalendar) || 1900 > inputDateYear) {
                mBirthDateError.setVisibility(VISIBLE);
                mBirthDate.setTextColor(ContextCompat.getColor(mContext, R.color.red_cinnabar));
                isValid = false;
            } else {
                mBirthDateError.setVisibility(View.INVISIBLE);
                mBirthDate.setTextColor(ContextCompat.getColor(mContext, R.color.black));
            }
        }

        return isValid;
    }

    /**
     * Restores the normal container background, using setBackground on Lollipop and later and
     * setBackgroundDrawable below.
     */
    private void removeErrorBackGroundDrawable(LinearLayout lastFocusedLayout) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            lastFocusedLayout.setBackground(ContextCompat.getDrawable(mContext, R.drawable.profile_custom_background));
        } else {
            lastFocusedLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.profile_custom_background));
        }
    }

    /**
     * Highlights the container and remembers it in lastFocusedLayout so the next focus, touch or
     * click can clear it; the EditText argument is not read.
     */
    private void setErrorBackGroundDrawable(LinearLayout view, EditText editText) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.setBackground(ContextCompat.getDrawable(mContext, R.drawable.profile_widget_error_background));
        } else {
            view.setBackgroundDrawable(getResources().getDrawable(R.drawable.profile_widget_error_background));
        }
        lastFocusedLayout = view;
    }

    /**
     * Picks the first invalid field in the order name, phone, email, gender, birth date, invite
     * code, judging by which error icons validateFields left visible, and prepares its toast. Name
     * is judged from its text so empty and malformed names get different messages.
     */
    private void vibrateInvalidFields(boolean isSuggest) {

        View fieldToSuggest = null;
        Toast toastMessage = null;

        if (TextUtils.isEmpty(mName.getText().toString().trim())) {
            shakeView(mNameError);
            fieldToSuggest = mName;
            toastMessage = ToastFactory.generateStatic(mParentActivity, R.string.missing_name);
        } else if (!ValidationUtils.isValidName(mName.getText().toString().trim())) {
            shakeView(mNameError);
            fieldToSuggest = mName;
            toastMessage = ToastFactory.generateStatic(mParentActivity, R.string.invalid_name);
        }

        if (shakeView(mPhoneError) && fieldToSuggest == null) {
            fieldToSuggest = mPhone;
            toastMessage = ToastFactory.generateStatic(mParentActivity, R.string.enter_phone_number);
        }

        if (shakeView(mEmailError) && fieldToSuggest == null) {
            fieldToSuggest = mEmail;
            toastMessage = ToastFactory.generateStatic(mParentActivity, R.string.missing_email);
        }

        if (shakeView(mGenderError) && fieldToSuggest == null) {
            fieldToSuggest = mGenderSpinner;
            toastMessage = ToastFactory.generateStatic(mParentActivity, R.string.missing_gender);
        }

        if (shakeView(mBirthDateError) && fieldToSuggest == null) {
            fieldToSuggest = mBirthDate;
            toastMessage = ToastFactory.generateStatic(mParentActivity, R.string.missing_birth_date);
        }

        if (shakeView(mPromoCodeError) && fieldToSuggest == null) {
            fieldToSuggest = mPromoCode;
            toastMessage = ToastFactory.generateStatic(mParentActivity, R.string.missing_invite_code);


        }

        // Only with isSuggest true is the toast shown and the field focused; the text watcher
        // passes false so typing is not interrupted.
        if (isSuggest) {
            if (toastMessage != null) {
                toastMessage.show();
            }
            if (fieldToSuggest != null) {
                fieldToSuggest.requestFocusFromTouch();
            }
        }
    }

    private android.view.animation.Animation mShake;

    // Reports whether the given error icon is currently shown.
    private boolean shakeView(View view) {
        return view.getVisibility() == VISIBLE;
    }

    /**
     * Parses in mRegionCode and accepts what libphonenumber calls valid. A number of unknown type
     * is still accepted when it is 9 to 13 characters long and possible by length rules; parse
     * failures and other cases return false.
     */
    public boolean isPhoneNumberValid(String phoneNumber) {
        try {
            Phonenumber.PhoneNumber phone = mPhoneUtil.parse(phoneNumber, mRegionCode);
            if (mPhoneUtil.isValidNumber(phone)) {
                return true;
            } else if (mPhoneUtil.getNumberType(phone) == PhoneNumberUtil.PhoneNumberType.UNKNOWN) {
                if (phoneNumber.length() >= 9 && phoneNumber.length() <= 13) {
                    return mPhoneUtil.isPossibleNumber(phone);
                }
            }
        } catch (NumberParseException e) {
            Log.d(TAG, "NumberParseException was thrown: " + e.toString());
        }
        return false;
    }

    /**
     * Calling code of the number read in mRegionCode, or -1 when it cannot be parsed.
     */
    private int getPhoneCountryCode(String phoneNumber) {
        int countryCode = -1;
        try {
            Phonenumber.PhoneNumber phone = mPhoneUtil.parse(phoneNumber, mRegionCode);
            countryCode = phone.getCountryCode();
        } catch (NumberParseException e) {
            Log.d(TAG, "NumberParseException was thrown: " + e.toString());
        }
        return countryCode;
    }

    /**
     * National number read in mRegionCode, or -1 when it cannot be parsed.
     */
    private long getNationalNumber(String phoneNumber) {
        long nationalNumber = -1;
        try {
            Phonenumber.PhoneNumber phone = mPhoneUtil.parse(phoneNumber, mRegionCode);
            nationalNumber = phone.getNationalNumber();
        } catch (NumberParseException e) {
            Log.d(TAG, "NumberParseException was thrown: " + e.toString());
        }
        return nationalNumber;
    }

    /**
     * Swaps the edit/save button for the small progress bar while a save or geocoding runs.
     */
    private void showUpdateProgressBar() {
        mEditSaveButton.setVisibility(GONE);
        mSaveProgressBar.setVisibility(VISIBLE);
    }

    private void hideUpdateProgressBar() {
        mEditSaveButton.setVisibility(VISIBLE);
        mSaveProgressBar.setVisibility(INVISIBLE);
    }

    /**
     * Full-screen loader used while the profile loads and while a photo uploads.
     */
    private void showLoadingProgressBar() {
        mLoading.setVisibility(VISIBLE);
    }

    private void hideLoadingProgressBar() {
        mLoading.setVisibility(GONE);
    }

    /**
     * Registers the same watcher on the six text fields; mOccupation and mBirthDate count as edits
     * too.
     */
    private void addTextChangedListener(TextWatcher textWatcher) {
        mName.addTextChangedListener(textWatcher);
        mOccupation.addTextChangedListener(textWatcher);
        mPhone.addTextChangedListener(textWatcher);
        mEmail.addTextChangedListener(textWatcher);
        mBirthDate.addTextChangedListener(textWatcher);
        mPromoCode.addTextChangedListener(textWatcher);
    }

    /**
     * Shows the photo from url, else the one saved in login preferences, else the default
     * drawable, which is also the placeholder for both loads. A later call cancels any pending
     * load into the view so an older request cannot overwrite the newer image.
     */
    private void showPhoto(@Nullable String url) {
        Log.d(TAG + " image","showPhoto ");

        if(mPicassoInstance == null) {
            mPicassoInstance = Picasso.with(getContext());
        }else {
            mPicassoInstance.cancelRequest(mPhoto);
        }
        if (url != null) {
            Log.d(TAG + " image","set ho rha url se ");
            Log.d(TAG + " image",url);
            Picasso.with(mContext).load(url).placeholder(R.drawable.profile_photo).into(mPhoto, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    Log.d(TAG + " image","url se set ho gya");
                }

                @Override
                public void onError() {
                    Log.d(TAG + " image","url se set nhi ho paya");
                }
            });
        } else if (mLoginPreferences != null && mLoginPreferences.getPhoto() != null) {
            Log.d(TAG + " image","set ho rha pref se");
            Log.d(TAG + "pref image",mLoginPreferences.getPhoto());
            Picasso.with(mContext).load(mLoginPreferences.getPhoto()).placeholder(R.drawable.profile_photo).into(mPhoto);
        } else {
            mPhoto.setImageResource(R.drawable.profile_photo);
        }
    }

    /**
     * Uploads the file as a multipart form field named image with the file's own name. The
     * returned large image URL is saved in login preferences and shown through showPhoto(null),
     * which reads it back from there. The full-screen loader covers the upload and is hidden on
     * completion or error.
     */
    private void uploadNewImage(File photo) {


        RequestBody fbody = RequestBody.create(MediaType.parse("multipart/form-data"), photo);
        MultipartBody.Part filePart = MultipartBody.Part.createFormData("image", photo.getName(), fbody);
        ObservableFactory.subscribe(mParentActivity, ObservableFactory.bindActivity(mParentActivity, mApi.getCustomerApi().uploadImage(filePart),
                throwable -> {
                    hideLoadingProgressBar();
                    Log.e(TAG,throwable.toString());
                }).doOnSubscribe(this::showLoadingProgressBar)
                .doOnCompleted(this::hideLoadingProgressBar)
                .subscribe(new Action1<Profile>() {
                    @Override
                    public void call(Profile profile) {
                        if (profile != null) {
                            mLoginPreferences.setPhoto(profile.getImage().getLargeUrl());
                            Log.d("image upload",profile.getImage().getLargeUrl());
                            showPhoto(null);
                        }
                    }
                }, throwable -> {
                    hideLoadingProgressBar();
                    Log.e(TAG, throwable.getMessage(), throwable);
                }));
    }

    /**
     * Case-insensitive index into mGenderOptions; -2 for null and -1 for no match, so callers test
     * for >= 0.
     */
    private int genderStringToPosition(@Nullable String gender) {
        if (gender == null) {
            return -2;
        }
        int i = 0;

        for (String genderString : mGenderOptions) {
            if (gender.equalsIgnoreCase(genderString)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Same lookup over mCityArray, but with no city list yet it returns 0, the placeholder
     * position.
     */
    private int cityStringToPosition(@Nullable String city) {
        if (city == null) {
            return -2;
        }
        int i = 0;
        if (mCityArray != null) {
            for (String cityString : mCityArray) {
                if (city.equalsIgnoreCase(cityString)) {
                    return i;
                }
                i++;
            }
            return -1;
        } else {
            return i;
        }

    }

    /**
     * Host context, set by each constructor before init runs.
     */
    private Context mContext;

    private void showDatePicker() {
        Date date = DateUtils.parseStringToDate(mBirthDateString);
        DatePickerFragment datePickerFragment = new DatePickerFragment();
        if (date != null) {
            Calendar cal = DateUtils.getCalender();
            cal.setTime(date);

            Bundle bundle = new Bundle();
            bundle.putInt("year", cal.get(Calendar.YEAR));
            bundle.putInt("month", cal.get(Calendar.MONTH));
            bundle.putInt("day", cal.get(Calendar.DAY_OF_MONTH));
            datePickerFragment.setArguments(bundle);
        }

        datePickerFragment.setOnDateSetCallback((view, year, month, dayOfMonth) -> setBirthDate(year, month, dayOfMonth));
        datePickerFragment.show(mParentActivity.getFragmentManager(), "Birth Date Picker");
    }

    /**
     * Takes a zero-based month, as date pickers give it; 1990, 2, 5 is stored as 1990-03-05 in
     * mBirthDateString and shown as 05/03/1990, and changed is set.
     */
    public void setBirthDate(int year, int month, int dayOfMonth) {
        changed = true;
        Calendar cal = DateUtils.getCalender();
        cal.set(year, month, dayOfMonth);
        mBirthDateString = mBirthDateApiFormat.format(cal.getTime());
        mBirthDate.setText(mBirthDateDisplayFormat.format(cal.getTime()));
    }

    /**
     * Takes a server date in year-month-day form and sets both stored forms. When it parses, the
     * display text and colours update and the picker moves to it: 1990-03-05 gives year 1990,
     * month index 2, day 5.
     */
    public void setBirthDate(String dbDate) {
        mBirthDateString = dbDate;
        mBithDayApiFormate = dbDate;
        Date date = DateUtils.parseStringToDate(mBirthDateString);
        if (date != null) {
            mBirthDate.setText(mBirthDateDisplayFormat.format(date));
            changeTextViewColor(mBirthDateLabel, mBirthDate);
            String[] dateFormat = dbDate.split("-");
            datePickerDialog.updateDate(Integer.valueOf(dateFormat[0]), Integer.valueOf(dateFormat[1]) - 1,  Integer.valueOf(dateFormat[2]));
        }
    }

    private String getBirthDate() {
        return mBithDayApiFormate;
    }

    private Spinner mGenderSpinner;


    /**
     * Called when the Places client cannot connect; shows the no-connection toast.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        int errorCode = connectionResult.getErrorCode();
        GooglePlayServicesUtil.isUserRecoverableError(errorCode);
        ToastFactory.showErrorToast(mContext, mContext.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT);
    }

    /**
     * Returns true when the press was used to leave edit mode, dropping unsaved edits; false lets
     * the host handle the press.
     */
    public boolean onBackPressed() {
        if (mInEditMode) {
            ((ProfileActivity) mContext).getHeaderWidget().toggleEditMode(mInEditMode);
            turnOffEditMode();
            return true;
        }
        return false;
    }

    /**
     * The same object as mContext, cast once in the constructors; used for starting pickers, the
     * header widget and registering subscriptions.
     */
    ProfileActivity mProfileActivity;

    /**
     * Reads the picker result from the Intent's place bundle; requestCode later selects home or
     * work. A missing Intent or bundle does nothing.
     */
    public void extractHomeWorkLocation(Intent data, int requestCode) {
        if (data == null) {
            return;
        }
        Log.d(TAG, "picker data not null");
        Bundle bundle = data.getBundleExtra("place");
        if (bundle == null) {
            return;
        }
        Log.d(TAG, "picker bundle not null");
        final PlaceParcelable parcelablePlace = bundle.getParcelable("place");
        final Address parcelableAddress = bundle.getParcelable("address");
        final LatLng latLng = bundle.getParcelable("lat_long");
        // With neither a PlaceParcelable nor an Address, a bare lat_long is reverse geocoded
        // first; with none of the three nothing happens.
        if (parcelablePlace == null && parcelableAddress == null) {
            if (latLng != null) {
                Log.d(TAG, "picker latlong not null");
                extractHomeWorkAddressFromLocation(latLng, requestCode);
            } else {
                return;
            }
        } else {
            LatLng location;
            // A PlaceParcelable is preferred for both coordinates and name; otherwise the Address
            // supplies them, with its name built by AddressUtils.
            if (parcelablePlace != null) {
                location = parcelablePlace.getLatLng();
            } else {
                location = new LatLng(parcelableAddress.getLatitude(), parcelableAddress.getLongitude());
            }

            String locationName;
            if (parcelablePlace != null) {
                Log.d(TAG, "picker place not null");
                locationName = parcelablePlace.getAddress().toString();
            } else {
                Log.d(TAG, "picker place null");
                Log.d(TAG, "picker address " + parcelableAddress);
                locationName = AddressUtils.addressToString(parcelableAddress);
                Log.d(TAG, "picker locationName " + locationName);
                Log.d(TAG, "picker location " + location.toString());
            }
            updateHomeWorkLocation(location, locationName, requestCode);
        }
    }

    /**
     * The geocoding subscription is registered with the host so that it ends with it.
     */
    private void extractHomeWorkAddressFromLocation(@NonNull final LatLng location, int requestCode) {
        // The progress bar covers the geocoding call; onError hides it because doOnCompleted does
        // not run on failure.
        Subscription subscription = places.geocoding(location)
                .compose(ObservableUtils.applyComputeSchedulers())
                .doOnSubscribe(this::showUpdateProgressBar)
                .doOnCompleted(this::hideUpdateProgressBar)
                .subscribe(new NetworkSubscriber<Place>(mContext, true) {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        hideUpdateProgressBar();
                    }

                    @Override
                    public void onNext(Place place) {
                        updateHomeWorkLocation(location, place.getAddress(), requestCode);
                    }
                });
        mProfileActivity.subscribe(subscription);
    }

    /**
     * Writes name and coordinates to home or work by request code; changed is set even for another
     * code, which updates nothing.
     */
    private void updateHomeWorkLocation(LatLng location, String locationName, int requestCode) {
        changed = true;
        if (requestCode == Intents.REQUEST_SELECT_HOME) {
            Log.d(TAG, "picker updateH " + locationName);
            homeLocationLL.setText(locationName);
            homeLatitude = String.valueOf(location.latitude);
            homeLongitude = String.valueOf(location.longitude);
            changeTextViewColor(mHomeLocationLabel, homeLocationLL);
        } else if (requestCode == Intents.REQUEST_SELECT_WORK) {
            workLocationLL.setText(locationName);
            workLatitude = String.valueOf(location.latitude);
            workLongitude = String.valueOf(location.longitude);
            changeTextViewColor(mworkLocationLabel, workLocationLL);
        }
    }

    /**
     * Builds the city list from the application's cached country cities, falling back to
     * mPreferencesStorage and caching a non-empty stored list back on the application. Without any
     * list it returns before creating an adapter, leaving mCityArray null so initialize runs it
     * again.
     */
    private void setupCitySelectorSpinner() {
        CalnovoApp application = (CalnovoApp) mContext.getApplicationContext();
        List<CountryCities> countryCitiesList = application.getCountryCityList();
        if (countryCitiesList == null && mPreferencesStorage != null) {
            countryCitiesList = mPreferencesStorage.getCountryCities();
            if (countryCitiesList != null && countryCitiesList.size() > 0) {
                application.setCountriesCityList(countryCitiesList);
            }
        }
        if (countryCitiesList != null) {
            // Only cities for India are offered, with the placeholder Select Your City put at
            // index 0, which the adapter below hides from the drop-down.
            List<String> cities = application.getCities("India");
            final List<String> cityList = new ArrayList<>(cities.size());
            for (String city : cities) {
                cityList.add(city);
            }
            cityList.add(0, "Select Your City");

            mCityArray = new String[cityList.size()];
            mCityArray = cityList.toArray(mCityArray);
        } else {
            return;
        }
        CustomSpinnerAdapter cityAdapter = new CustomSpinnerAdapter(mContext, android.R.layout.simple_spinner_item, mCityArray, 0);
        cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCitySpinner.setAdapter(cityAdapter);

        mCitySpinner.setOnItemSelectedListener(this);
        // Starts disabled; turnOnEditMode enables it.
        mCitySpinner.setEnabled(false);
    }

    /**
     * Loads the gender labels used by the spinner and by genderStringToPosition; index 0 of these
     * labels is hidden from the drop-down too. Also tints the save progress bar green.
     */
    private void setUpGenderSelectorSpinner() {
        mGenderOptions = mContext.getResources().getStringArray(R.array.update_profile_gender);
        mSaveProgressBar.getIndeterminateDrawable().setColorFilter(mContext.getResources().getColor(R.color.green), android.graphics.PorterDuff.Mode.MULTIPLY);
        CustomSpinnerAdapter arrayAdapter = new CustomSpinnerAdapter(mContext, android.R.layout.simple_spinner_item, mGenderOptions, 0);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mGenderSpinner.setAdapter(arrayAdapter);
        mGenderSpinner.setOnItemSelectedListener(this);
        mGenderSpinner.setEnabled(false);
    }

    /**
     * Styles the view shown in the closed spinner, its child 0. A placeholder selection turns gray
     * and clears the chosen text; a real choice turns black and the label gray. City selections
     * also set changed.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

        TextView textView = (TextView) adapterView.getChildAt(0);
        if (adapterView == mGenderSpinner && textView != null) {
            Log.d(TAG, " gender spinner item click");
            if (textView.getText().toString().equalsIgnoreCase(this.getResources().getString(R.string.update_profile_spinner_label))) {
                textView.setTextColor(ContextCompat.getColor(mContext, R.color.gray_42));
                textView.setTextSize(12);
                mGenderText = null;
            } else {

                textView.setTextColor(ContextCompat.getColor(mContext, R.color.black));
                userGenderLabel.setTextColor(ContextCompat.getColor(mContext, R.color.gray_42));
                mGenderText = mGenderSpinner.getSelectedItem().toString();
                textView.setTextSize(12);
            }

        } else if (adapterView == mCitySpinner && textView != null) {
            changed = true;
            if (textView.getText().toString().equalsIgnoreCase("Select Your City")) {
                textView.setTextColor(ContextCompat.getColor(mContext, R.color.gray_42));
                textView.setTextSize(12);
                mCityText = null;
            } else {
                textView.setTextColor(ContextCompat.getColor(mContext, R.color.black));
                usercityLabel.setTextColor(ContextCompat.getColor(mContext, R.color.gray_42));
                mCityText = mCitySpinner.getSelectedItem().toString();
                textView.setTextSize(12);
            }
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        // Nothing to do
    }

    /**
     * Clears the previous highlight, then highlights the container of the text field whose focus
     * changed.
     */
    @Override
    public void onFocusChange(View view, boolean b) {
        if (lastFocusedLayout != null) {
            removeErrorBackGroundDrawable(lastFocusedLayout);
        }
        if (view == mName) {
            setErrorBackGroundDrawable(nameContainer,mName);
        } else if (view == mEmail) {
            setErrorBackGroundDrawable(emailContainer,mEmail);
        } else if (view == mPhone) {
            setErrorBackGroundDrawable(phoneNumberContainer,mPhone);
        } else if (view == mPromoCode) {
            setErrorBackGroundDrawable(inviteCondeContainer,mPromoCode);
        }
    }

    /**
     * Returning false lets the spinner handle the touch and open as usual; the keyboard is hidden
     * and the container highlighted first.
     */
    @Override
    public boolean onTouch(View view, MotionEvent e) {

        if (lastFocusedLayout != null) {
            removeErrorBackGroundDrawable(lastFocusedLayout);
        }

        if (view == mGenderSpinner || view == userGenderLabel) {
            hideKeyBoard();
            setErrorBackGroundDrawable(genderContainer,null);

        } else if (view == mCitySpinner || view == usercityLabel) {
            hideKeyBoard();
            setErrorBackGroundDrawable(cityContainer,null);

        }
        return false;
    }

    /**
     * Only hosts that are BaseCustomerActivity can hide the keyboard; other hosts are left as they
     * are.
     */
    private void hideKeyBoard() {
        if (mParentActivity instanceof BaseCustomerActivity) {
            ((BaseCustomerActivity) mParentActivity).hideKeyboard();
        }
    }

    /**
     * Dispatches on the clicked view after clearing the previous highlight. Field and label taps
     * highlight their container, home and work open the stop picker, and the corporate row and
     * change link set the corporate trigger in storage before opening the setup or company picker.
     */
    @Override
    public void onClick(View view) {
        if (lastFocusedLayout != null) {
            removeErrorBackGroundDrawable(lastFocusedLayout);
        }
        if (view == mName || view == userNameLabel) {
            setErrorBackGroundDrawable(nameContainer,mName);
        } else if (view == mEmail||view == userEmailLabel) {
            setErrorBackGroundDrawable(emailContainer,mEmail);
        } else if (view == mPhone || view == userPhoneLabel) {
            setErrorBackGroundDrawable(phoneNumberContainer,mPhone);
        }else if (view == mBirthDate||view==mBirthDateLabel){
            hideKeyBoard();
            setErrorBackGroundDrawable(birthDateContainer,null);
            // Caps the birth date at the end of today so no later day can be picked.
            long maxTimeStamp = getMaxTimeStampOfDay();
            datePickerDialog.getDatePicker().setMaxDate(maxTimeStamp);
            datePickerDialog.show();
        }else if (view == mGenderValueTv) {
            hideKeyBoard();
            ToastFactory.showErrorToast(mContext, R.string.gender_read_only_property);
            setErrorBackGroundDrawable(genderContainer,null);
        } else if (view == userGenderLabel) {
            if(isGenderReadOnlyProperty()){
                ToastFactory.showErrorToast(mContext, R.string.gender_read_only_property);
                setErrorBackGroundDrawable(genderContainer,null);
            } else {
                setErrorBackGroundDrawable(genderContainer, null);
                mGenderSpinner.performClick();
            }
        }else if (view == usercityLabel) {
            setErrorBackGroundDrawable(cityContainer,null);
            mCitySpinner.performClick();
        } else if (view == mPromoCode || view == userInviteCodeLabel) {
            setErrorBackGroundDrawable(inviteCondeContainer,mPromoCode);
        } else if (view == homeLocationLL || view == mHomeLocationLabel) {
            setErrorBackGroundDrawable(homeLocationContainer,null);
            setHomeWorkLocation(mContext.getString(R.string.corporate_pass_home));
        } else if (view == workLocationLL || view == mworkLocationLabel) {
            setErrorBackGroundDrawable(workLocationContainer,null);
            setHomeWorkLocation(mContext.getString(R.string.corporate_pass_work));



        } else if (view == corporateSetupButton) {
            isCorporateUpdated = true;
            mPreferencesStorage.setCorporateProfileTrigger(true);
            Intents.openCorporatePassHomeActivity(getContext());
        } else if (view == corporateChangeText) {
            isCorporateUpdated = true;
            mPreferencesStorage.setCorporateProfileTrigger(true);
            Intents.openCorporatePassSelectCompanyActivity(getContext(), true);
        }
    }

    /**
     * Returns today at 23:59:59.999 in DateUtils' calendar, so the date picker allows today but no
     * later day.
     */
    private long getMaxTimeStampOfDay(){
        Calendar cal = DateUtils.getCalender();
        cal.set(Calendar.HOUR_OF_DAY, cal.getMaximum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.getMaximum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.getMaximum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, cal.getMaximum(Calendar.MILLISECOND));
        return cal.getTimeInMillis();
    }

    private File reduceImageSize(File photo){
        Log.d(TAG+" prev file size"," : "+photo.length());
        try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 8;
                Bitmap b = BitmapFactory.decodeFile(photo.getAbsolutePath(), options);
                Bitmap bitmap = Bitmap.createScaledBitmap(b, b.getWidth()/2, b.getHeight()/2, true);

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 50, stream);
                File destFile = new File(photo.getAbsolutePath());
            FileOutputStream fo = new FileOutputStream(destFile);
            fo.write(stream.toByteArray());
            fo.flush();
            fo.close();
            photo = destFile;
            Log.d(TAG+" next file size1"," : "+photo.length());
            } catch (Exception e) {
           Log.d(TAG,"exception "+e.getMessage());
            }
        Log.d(TAG+" next file size"," : "+photo.length());
        return photo;
    }
        /**
         * Country picker for the phone code: lists all countries with flags and, on a choice,
         * updates the calling code, the region used for phone parsing and the country name, then
         * revalidates so the phone field's error state reflects the new region.
         */
        private View.OnClickListener mSaveProfile = v -> {

            ArrayAdapterWithIcon countryListAdapter = new ArrayAdapterWithIcon(mParentActivity, CountryCodes.getAllCountries(mParentActivity), CountryCodes.getAllFlags(mParentActivity));
            final AlertDialog.Builder builder = new AlertDialog.Builder(mParentActivity);
            builder.setTitle(R.string.select_country_title);
            builder.setAdapter(countryListAdapter, (dialog, which) -> {
                mPhoneCountryCode = CountryCodes.getCountryZipCode(mParentActivity, which);
                mRegionCode = CountryCodes.getISO31661Code(mParentActivity, which);
                mCountryName = CountryCodes.getEngCountryNameByPosition(mParentActivity,which);
                Log.d(TAG, "-country="+ mCountryName );
                if (mPhoneCountryCode != null) {
                    mCountryCode.setText("+" + mPhoneCountryCode);
                }
                if (!validateFields()) {
                    vibrateInvalidFields(false);
                }
            });
            builder.create().show();
        };

    /* Hides the item at hidingItemIndex from the drop-down list */
    public class CustomSpinnerAdapter extends ArrayAdapter<String> {

        /**
         * Index of the row that becomes a zero-height, gone view in the drop-down; both spinners
         * pass 0.
         */
        private int hidingItemIndex;

        public CustomSpinnerAdapter(Context context, int textViewResourceId, String[] objects, int hidingItemIndex) {
            super(context, textViewResourceId, objects);
            this.hidingItemIndex = hidingItemIndex;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (position == hidingItemIndex) {
                TextView invisibleView = new TextView(getContext());
                invisibleView.setVisibility(View.GONE);
                invisibleView.setHeight(0);
                return invisibleView;
            } else {
                // Passing null instead of convertView means the zero-height row is never reused
                // for a visible item.
                return super.getDropDownView(position, null, parent);
            }
        }
    }

}
