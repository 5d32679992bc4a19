/*
 * Sets up the process on start: it brings up the crash, debugging, analytics, payment,
 * image-loading and push SDKs, points the shared ApiConstants at the backend for this build, and
 * starts location tracking. It also holds app-wide data that screens hand to each other: a country
 * list cached on disk, the country-to-city list, and pickup and destination stops. Experimental
 * builds can replace the API base address with the first line of a text file in the public
 * Downloads folder. getInstance only returns this object after onCreate has reached the point
 * where it stores itself.
 */
package com.calnovo.customer;

import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.stetho.Stetho;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.simpl.android.sdk.Simpl;
import com.squareup.picasso.Picasso;
import com.webengage.sdk.android.WebEngageActivityLifeCycleCallbacks;
import com.webengage.sdk.android.WebEngageConfig;
import com.calnovo.api.ApiConstants;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.managers.DeepLinkManager;
import com.calnovo.customer.models.Countries;
import com.calnovo.customer.models.CountryCities;
import com.calnovo.customer.utils.CrashnalyticsUtils;
import com.calnovo.customer.utils.MyFirebaseAnalaytics;
import com.calnovo.entity.Stop;
import com.calnovo.utils.FileUtils;
import com.calnovo.utils.NetworkUtils;
import com.calnovo.utils.TimeUtils;

import es.dmoral.toasty.Toasty;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Locale;

/**
 * Custom Application that initialises the SDKs and starts the location tracking service.
 */
public class CalnovoApp extends MultiDexApplication {

    private static final String TAG = CalnovoApp.class.getSimpleName();
    private static final boolean IS_LEAK_CANARY_ACTIVE = false;

    /**
     * Name of the file that FileUtils uses to store the countries object. getCountries and
     * setCountries share it.
     */
    private static final String COUNTRIES_LIST_FILENAME = "countries";

    /**
     * Set partway through onCreate, so getInstance returns null to any code that runs before that
     * point.
     */
    private static CalnovoApp mInstance;

    /**
     * In-memory copy of the countries file. It stays null until getCountries loads it or
     * setCountries assigns it.
     */
    private Countries countries;

    private Locale locale = null;
    private List<CountryCities> countryCityList;

    private List<Stop> mPickups;
    private List<Stop> mDestinations;

    private DeepLinkManager mDeepLinkManager;

    @Override
    public void onCreate() {
        setupLeakCanary();
        super.onCreate();
        Stetho.initializeWithDefaults(this);
        Fabric.with(this, new Crashlytics());

        try {
            Toasty.Config.getInstance()
                    .setErrorColor(getResources().getColor(R.color.toast_error))
                    .setInfoColor(getResources().getColor(R.color.toast_info))
                    .setSuccessColor(getResources().getColor(R.color.toast_success))
                    .setWarningColor(getResources().getColor(R.color.toast_warning))
                    .setTextColor(getResources().getColor(R.color.toast_text))
                    .tintIcon(true)
                    .apply();
        } catch (Exception e){
            Log.d(TAG, "issue in toasty lib");
        }
        // Initialise Facebook SDK and app events.
        FacebookSdk.sdkInitialize(this);
        AppEventsLogger.activateApp(this);

        // Start location tracking service
        Log.d(TAG, "calnovo app starting notification services");
        Intents.startLocationTrackingService(this);

        // The default base addresses go in before the build checks below, so that
        // checkForServerConfigFile can still override API_URL on experimental builds.
        ApiConstants.API_URL = "https://api.busapp.example/";
        ApiConstants.API_WEB_URL = "https://busapp.example/";
        ApiConstants.CURRENT_APP_VERSION = String.valueOf(BuildConfig.VERSION_CODE);
        // The build type is turned from the Gradle name into the BUILD enum here. Later steps use
        // it to choose sandbox mode and the WebEngage key.
        ApiConstants.BUILD_TYPE = ApiConstants.BUILD.findBuildType(BuildConfig.BUILD_TYPE);
        ApiConstants.BUILD_TYPE_NAME = BuildConfig.BUILD_TYPE;
        ApiConstants.BUILD_FLAVOUR_NAME = BuildConfig.FLAVOR;
        ApiConstants.BUILD_FLAVOUR = ApiConstants.FLAVOUR.findFlavourType(BuildConfig.FLAVOR);
        if(ApiConstants.BUILD_TYPE == ApiConstants.BUILD.EXPERIMENTAL){
            checkForServerConfigFile();
        }

        mInstance = this;
        LoginPreferences loginPreferences = new LoginPreferences();
        PreferencesStorage preferencesStorage = new PreferencesStorage();
        // The last search is cleared each time the process starts, so it does not carry over from
        // an earlier run.
        preferencesStorage.clearLastSearched();
        mDeepLinkManager = new DeepLinkManager();

        // Crash reports only get user info attached when a network connection is present at
        // startup.
        if (NetworkUtils.isConnected(this)) {
            Fabric.with(this, new Crashlytics());
            CrashnalyticsUtils.setUserInfo(this, preferencesStorage, loginPreferences.getId());
        }


        Picasso.Builder builder = new Picasso.Builder(this);
        // Picasso downloads through OkHttp with a disk cache limit of Integer.MAX_VALUE bytes. It
        // is installed as the singleton so that later Picasso calls share this cache and these
        // logging settings.
        builder.downloader(new OkHttp3Downloader(this, Integer.MAX_VALUE));
        Picasso built = builder.build();
        built.setIndicatorsEnabled(false);
        built.setLoggingEnabled(false);
        // Picasso rejects a second singleton, so this must run before anything asks Picasso for
        // its default instance.
        Picasso.setSingletonInstance(built);

        Simpl.init(this);
        // Every build type except RELEASE (debug and experimental included) runs Simpl in sandbox
        // mode.
        if (ApiConstants.BUILD_TYPE != ApiConstants.BUILD.RELEASE) {
            Simpl.getInstance().runInSandboxMode();
        }

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);

        // The release build uses the production WebEngage licence key. Every other build type uses
        // the staging key.
        final WebEngageConfig webEngageConfig = new WebEngageConfig.Builder()
                .setWebEngageKey(ApiConstants.BUILD_TYPE == ApiConstants.BUILD.RELEASE ? ApiConstants.WEB_ENGAGE_LICENCE_KEY_PROD : ApiConstants.WEB_ENGAGE_LICENCE_KEY_STAGING)
                .setPushSmallIcon(R.drawable.calnovo_status)
                .setPushLargeIcon(R.drawable.app_icon)
                .setDebugMode(true)
                .build();

        // WebEngage is driven through activity lifecycle callbacks, so it receives events for
        // every activity started after this point.
        registerActivityLifecycleCallbacks(new WebEngageActivityLifeCycleCallbacks(this, webEngageConfig));

        MyFirebaseAnalaytics.printAndUpdateWebenagegFCMToken();
    }

    /**
     * Singleton access to this instance.
     *
     * @return CalnovoApp
     */
    public static synchronized CalnovoApp getInstance() {
        return mInstance;
    }

    private void setupLeakCanary() {
    }

    /**
     * Loads and returns the countries saved in the application context.
     */
    public synchronized Countries getCountries() {
        // The countries are loaded lazily on the first call. If the file read gives null, the next
        // call tries the read again.
        if (countries == null) {
            countries = (Countries) FileUtils.getObject(this, COUNTRIES_LIST_FILENAME);
        }
        return countries;
    }

    /**
     * Save the given countries onto the application context.
     */
    public synchronized void setCountries(Countries city) {
        // The in-memory value changes even when saving fails. The refresh timestamp is only
        // recorded when the object was written to disk.
        countries = city;
        if (FileUtils.saveObject(this, COUNTRIES_LIST_FILENAME, city)) {
            new PreferencesStorage().setLastCountriesTimestamp(TimeUtils.getNow());
        }
    }

    /**
     * Returns null until setCountriesCityList has been called.
     */
    public List<CountryCities> getCountryCityList() {
        return countryCityList;
    }

    public void setCountriesCityList(List<CountryCities> countryCities) {
        countryCityList = countryCities;
    }

    /**
     * Returns a list of cities for a passed country from the Country-City list.
     */
    public List<String> getCities(String country) {
        // Needs setCountriesCityList to have been called first. The loop returns the cities of the
        // first entry whose country matches regardless of case, or null if none matches.
        for (int i = 0; i < countryCityList.size(); i++) {
            if (countryCityList.get(i).getCountry().equalsIgnoreCase(country)) {
                return countryCityList.get(i).getCities();
            }
        }
        return null;
    }

    @Nullable
    public List<Stop> getPickups() {
        return mPickups;
    }

    public void setPickups(@Nullable List<Stop> pickups) {
        mPickups = pickups;
    }

    @Nullable
    public List<Stop> getDestinations() {
        return mDestinations;
    }

    public void setDestinations(@Nullable List<Stop> destinations) {
        mDestinations = destinations;
    }

    /**
     * Reads only the first line of calnovo_server_address.txt in the public Downloads folder and
     * trims it. A missing, empty or blank line keeps the default API_URL. A missing file is
     * created empty so a URL can be put into it later.
     */
    private void checkForServerConfigFile() {
        String downloadsDirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
        String configFileName = "/calnovo_server_address.txt";
        File f = new File(downloadsDirPath + configFileName);
        if (f.exists()) {
            BufferedReader reader = null;
            String line = null;
            try {
                reader = new BufferedReader(new FileReader(f));
                line = reader.readLine();
            } catch (FileNotFoundException fne) {
                // If the file vanished between the exists check and the open, it is created again
                // empty and line stays null, so API_URL keeps its default.
                safeCreateFile(f);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                Log.e(TAG, "Error reading server config file!");
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            if (line != null && !TextUtils.isEmpty(line.trim())) {
                ApiConstants.API_URL = line.trim();
            }
        } else {
            safeCreateFile(f);
        }
    }

    /**
     * Overwrites the dump file in the public Downloads folder with content followed by a line
     * break. If the file neither exists nor can be created, nothing is written.
     */
    public void writeApiDump(String content) {
        String downloadsDirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
        String configFileName = "/calnovo_api_dump.txt";
        File f = new File(downloadsDirPath + configFileName);
        if (f.exists() || safeCreateFile(f)) {

            PrintWriter out;
            try {
                out = new PrintWriter(f);
                out.println(content);
                out.close();
            } catch (FileNotFoundException e) {
                safeCreateFile(f);
            }
        } else {
            safeCreateFile(f);
        }
    }

    /**
     * Returns true only when this call created a new file. It returns false for a null file, for a
     * file that already exists, and for an I/O failure.
     */
    private boolean safeCreateFile(@Nullable File file) {
        Log.v(TAG, "Server configuration file missing! Creating.");
        if (file == null) {
            return false;
        }
        try {
            return file.createNewFile();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return false;
    }

    public DeepLinkManager getDeepLinkManager() {
        return mDeepLinkManager;
    }

    public void setDeepLinkManager(DeepLinkManager deepLinkManager) {
        mDeepLinkManager = deepLinkManager;
    }
}
