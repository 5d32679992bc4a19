/*
 * A WebView that keeps a context, a click flag and three collaborators, namely preference storage,
 * login preferences and an analytics provider, each given through a setter after construction; the
 * shown code only stores them.
 */
package com.calnovo.customer.components;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.CalnovoApp;
import com.calnovo.customer.analytics.AnalyticsProvider;

public class BannerWidget extends WebView {

    /**
     * Static, so it is read once when the class loads and shared by every instance.
     */
    protected static CalnovoApp mApp = CalnovoApp.getInstance();
    /**
     * Set only by the one-argument constructor; the attribute constructor, which layout inflation
     * uses, leaves it null.
     */
    Context mContext;
    boolean mBannerClick = false;
    private PreferencesStorage mPreferencesStorage;
    private LoginPreferences mLoginPreferences;
    private AnalyticsProvider mAnalyticsProvider;

    public BannerWidget(Context context) {
        super(context);
        mContext = context;
    }

    public BannerWidget(Context context, AttributeSet attrs) {
        super(context, attrs);


    }

    public void setPreferenceStorage(PreferencesStorage preferencesStorage) {
        mPreferencesStorage = preferencesStorage;
    }

    public void setLoginPreferences(LoginPreferences loginPreferences) {
        this.mLoginPreferences =  loginPreferences;
    }

    public void setAnalyticsProvider(AnalyticsProvider mAnalyticsProvider) {
        this.mAnalyticsProvider = mAnalyticsProvider;
    }
}
