/*
 * Base activity for the sign-up screens that sets a semibold default font, routes picture picking
 * and capture through a camera delegate, and tracks Rx subscriptions so they are released when the
 * activity is destroyed. The font is applied in two steps: onCreate installs the default config
 * before super.onCreate, and attachBaseContext wraps the context so inflated views pick it up.
 * Subscriptions live in a composite, and keyed ones are also indexed in a map; both are cleared
 * together in onDestroy. Resume checks for unread notifications, and there are helpers for the
 * soft keyboard and the app locale.
 */
package com.calnovo.customer.activities.signuprevamp;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.calnovo.customer.R;
import com.calnovo.customer.CalnovoApp;
import com.calnovo.customer.activities.BaseRoboFragmentActivity;
import com.calnovo.customer.async.Subscribable;
import com.calnovo.customer.camera.CameraCallback;
import com.calnovo.customer.camera.CameraCallbackActivityDelegate;
import com.calnovo.customer.notifications.UnreadNotificationsControl;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class BaseCustomerSemiBoldActivity extends BaseRoboFragmentActivity implements CameraCallback, Subscribable {

	protected static final String TAG = BaseCustomerSemiBoldActivity.class.getSimpleName();
	/**
	 * Static, so it is resolved once when the class loads and shared by every subclass.
	 */
	protected static CalnovoApp mApp = CalnovoApp.getInstance();
	/**
	 * Holds every subscription, keyed or not; the map below indexes only those added with a key.
	 */
	private CompositeSubscription compositeSubscription = new CompositeSubscription();
	private Map<String, Subscription> subscriptions = new ConcurrentHashMap<>();

	private CameraCallbackActivityDelegate cameraDelegate;

	private InputMethodManager mInputMethodManager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Replaces the process-wide default font config each time a subclass is created, before
		// super.onCreate, so views inflated later in the subclass get the semibold font.
		CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
				.setDefaultFontPath("fonts/proxima_nova_semibold.otf")
				.setFontAttrId(R.attr.fontPath)
				.build());
		super.onCreate(savedInstanceState);

		// onDestroy and onActivityResult call the delegate without a null check, so it must be set
		// here.
		cameraDelegate = new CameraCallbackActivityDelegate(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume(){
		super.onResume();

		UnreadNotificationsControl.checkUnreadNotification(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// clear() unsubscribes and drops each subscription but keeps the composite usable.
		unsubscribeFromAll();
		cameraDelegate.detachView();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The delegate returns true when it consumed the result, and only unconsumed results reach
		// the parent class.
		if(!cameraDelegate.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void pickupPicture(PictureCallback callback) {
		cameraDelegate.pickupPicture(callback);
	}

	@Override
	public void takePicture(PictureCallback callback) {
		cameraDelegate.takePicture(callback);
	}

	@Override
	public void subscribe(@NonNull Subscription subscription) {
		compositeSubscription.add(subscription);
	}

	@Override
	public void unsubscribe(@NonNull Subscription subscription) {
		// CompositeSubscription.remove also unsubscribes the removed subscription.
		compositeSubscription.remove(subscription);
	}

	@Override
	public void unsubscribeFromAll() {
		compositeSubscription.clear();
		// The map is cleared as well, so a later keyed lookup cannot return a subscription that
		// was already released.
		subscriptions.clear();
	}

	@Override
	public void subscribe(@NonNull String key, @NonNull Subscription subscription) {
		// Reusing a key replaces the map entry and releases the earlier subscription under
		// that key.
		Subscription previous = subscriptions.put(key, subscription);
		// For example, subscribe("load", a) then subscribe("load", b) releases a and adds b;
		// re-adding the same instance under its key skips the release, which would otherwise tear
		// it down.
		if (previous != null && previous != subscription) {
			unsubscribe(previous);
		}
		subscribe(subscription);
	}

	@Override
	public void unsubscribe(@NonNull String key) {
		Subscription subscription = subscriptions.get(key);
		// An unknown key is a no-op; a known one is released and dropped from the map.
		if (subscription != null) {
			unsubscribe(subscription);
			subscriptions.remove(key);
		}
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// The wrapper lets Calligraphy apply the font attributes during layout inflation.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	private InputMethodManager getInputMethodManager() {
		// Fetched lazily on first keyboard call and cached for the life of the activity.
		if (mInputMethodManager == null) {
			mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		}
		return mInputMethodManager;
	}

	public void showKeyboard() {
		// With no focused view there is nothing to attach the keyboard to, so the call does
		// nothing.
		View view = getCurrentFocus();
		if (view != null) {
			getInputMethodManager().showSoftInput(view, InputMethodManager.SHOW_FORCED);
		}
	}

	public void hideKeyboard() {
		View view = getCurrentFocus();
		if (view != null) {
			getInputMethodManager().hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public void setAppLanguage() {
		try {
			// Forces the Arabic locale whatever the device setting, updating only the base
			// context's resources; any exception is logged and swallowed.
			Locale locale = new Locale("ar");
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config,
					getBaseContext().getResources().getDisplayMetrics());
			Log.d("language check", Locale.getDefault().getLanguage());
		}
		catch (Exception e){
			Log.d("language check", "kat gya");
			e.printStackTrace();
		}

	}
}
