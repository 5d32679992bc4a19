/*
 * Base activity for customer screens built on the fragment activity base. It sets a default font
 * through Calligraphy and wraps the base context so that font is applied. Taking and picking
 * pictures, along with their activity results, go to a camera delegate created in onCreate. RxJava
 * 1 subscriptions are held in a composite with an optional name index, and RxJava 2 disposables in
 * a list; unsubscribeFromAll releases both, and onDestroy calls it before detaching the delegate.
 * Each resume also checks unread notifications, and helpers show or hide the soft keyboard for the
 * focused view.
 */
package com.calnovo.customer.activities;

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
import com.calnovo.customer.async.Subscribable;
import com.calnovo.customer.camera.CameraCallback;
import com.calnovo.customer.camera.CameraCallbackActivityDelegate;
import com.calnovo.customer.notifications.UnreadNotificationsControl;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class BaseCustomerActivity extends BaseRoboFragmentActivity implements CameraCallback, Subscribable {

    protected static final String TAG = BaseCustomerActivity.class.getSimpleName();
    protected static CalnovoApp mApp = CalnovoApp.getInstance();

    private InputMethodManager mInputMethodManager;
    private CameraCallbackActivityDelegate cameraDelegate;

    /**
     * Owns every Subscription passed to subscribe; clear() unsubscribes them all while leaving the
     * composite usable for later calls.
     */
    private CompositeSubscription compositeSubscription = new CompositeSubscription();
    /**
     * Index from request name to subscription. Each entry is also in the composite, so the map
     * only decides which earlier request a named subscribe cancels.
     */
    private Map<String, Subscription> subscriptions = new ConcurrentHashMap<>();
    private List<Disposable> disposableMap = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        // Set before super.onCreate so the font configuration is in place before any layout is
        // inflated; it is global and is set again on each creation.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/proxima_nova_reg.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());

        super.onCreate(savedInstanceState);

        // Created after super.onCreate. onActivityResult, the picture methods and onDestroy all
        // use it, so they rely on onCreate having run.
        cameraDelegate = new CameraCallbackActivityDelegate(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();

        UnreadNotificationsControl.checkUnreadNotification(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unsubscribeFromAll();

        cameraDelegate.detachView();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The delegate returns true when it handled the result of its own camera or gallery
        // request; any other result goes on to the superclass.
        if (!cameraDelegate.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void pickupPicture(final CameraCallback.PictureCallback callback) {
        cameraDelegate.pickupPicture(callback);
    }

    @Override
    public void takePicture(final CameraCallback.PictureCallback callback) {
        cameraDelegate.takePicture(callback);
    }

    @Override
    public void subscribe(@NonNull Subscription subscription) {
        compositeSubscription.add(subscription);
    }

    @Override
    public void unsubscribe(@NonNull Subscription subscription) {
        compositeSubscription.remove(subscription);
    }

    @Override
    public void unsubscribeFromAll() {
        // Every composite member is unsubscribed first; the name index is then emptied, because
        // its entries were members of the composite.
        compositeSubscription.clear();
        subscriptions.clear();
        // Disposables that are already disposed are skipped, and the list keeps its entries.
        for (Disposable disposable:disposableMap){
            if (!disposable.isDisposed()){
                disposable.dispose();
            }
        }
    }

    /**
     * RxJava 2 overload. These disposables are tracked only for disposal in unsubscribeFromAll and
     * have no named variant.
     */
    public void subscribe(@NonNull Disposable subscription){
        disposableMap.add(subscription);
    }


    @Override
    public void subscribe(@NonNull String requestName, @NonNull Subscription subscription) {
        // A duplicate name replaces the map entry and unsubscribes the earlier subscription.
        Subscription previous = subscriptions.put(requestName, subscription);
        // The identity check keeps a subscription running when the same object is registered again
        // under its own name.
        if (previous != null && previous != subscription) {
            unsubscribe(previous);
        }
        subscribe(subscription);
    }

    @Override
    public void unsubscribe(@NonNull String requestName) {
        Subscription subscription = subscriptions.get(requestName);
        // An unknown name is a no-op. Otherwise, removing the subscription from the composite
        // unsubscribes it, and then its index entry is removed.
        if (subscription != null) {
            unsubscribe(subscription);
            subscriptions.remove(requestName);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private InputMethodManager getInputMethodManager() {
        if (mInputMethodManager == null) {
            mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        }
        return mInputMethodManager;
    }

    public void showKeyboard() {

        View focusedView = getCurrentFocus();
        if (focusedView != null) {
            getInputMethodManager().showSoftInput(focusedView, InputMethodManager.SHOW_FORCED);
        }
    }

    public void hideKeyboard() {
        View focusedView = getCurrentFocus();
        if (focusedView != null) {
            getInputMethodManager().hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

    public void setAppLanguage(){

        // Sets the JVM default locale and the base context's resource configuration to the "ar"
        // locale. Only resources read afterwards pick it up, and any exception is logged and
        // swallowed.
        try {
            Locale locale = new Locale("ar");
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            Log.d("language check" , Locale.getDefault().getLanguage());
        }catch (Exception e){
            Log.d("language check" , "kat gya");
            e.printStackTrace();
        }

    }
}
