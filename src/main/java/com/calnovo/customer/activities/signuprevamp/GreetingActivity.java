/*
 * Shows a personalised greeting with a zoom animation, then moves to the next screen. In onCreate
 * it picks the greeting text and the next screen from the shared customer data, the SSO token and
 * the profile completion status. When the zoom starts, a runnable is posted 2000 ms later that
 * plays a fade, and when the fade ends it opens the chosen screen and finishes. onDestroy removes
 * the pending runnable.
 */
package com.calnovo.customer.activities.signuprevamp;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.google.inject.Inject;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.entity.NewPerson;
import com.calnovo.entity.Profile;

public class GreetingActivity extends BaseCustomerSemiBoldActivity {

    private static final String CUSTOMER_VERIFICATION_SCREEN = "customer_verification_screen";
    private static final String DASHBOARD_SCREEN = "dashboard_screen";
    private static final String PROFILE_VERIFICATION_SCREEN = "profile_verification_screen";

    private TextView greetingTextView;
    private Handler handler;
    private Runnable runnable;
    /**
     * Shared instance from getInstance; its customer supplies the name and phone checked below.
     */
    private NewPerson newPerson = NewPerson.getInstance();
    String nextScreen;
    Profile profile;

    @Inject
    LoginPreferences loginPreferences=null;
    @Inject
    PreferencesStorage mPreferencesStorage= null;
    @Inject
    AnalyticsProvider mAnalyticsProvider=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_greeting);
        initializeVariable();

        // An empty or null customer name sends the user to customer verification and finishes this
        // activity.
        if(TextUtils.isEmpty(newPerson.customer.getName())){
            Intents.openCustomerVerificationScreen(GreetingActivity.this);
            finish();
        }

        // Example: an empty phone and no SSO token gives the hello message and customer
        // verification; with a phone set and completion status 0, the welcome-back message and
        // profile verification are shown instead.
        if(TextUtils.isEmpty(newPerson.customer.getPhone()) && TextUtils.isEmpty(loginPreferences.getSsoToken())) {
            greetingTextView.setText(String.format(getString(R.string.hello_message),newPerson.customer.getName()));
            nextScreen = CUSTOMER_VERIFICATION_SCREEN;
        } else {
            greetingTextView.setText(String.format(getString(R.string.welcome_back_message),newPerson.customer.getName()));
            if(mPreferencesStorage.getProfileCompleteStatus() > 0) {
                nextScreen = DASHBOARD_SCREEN;
            } else {
                nextScreen = PROFILE_VERIFICATION_SCREEN;
            }
        }

        final Animation zoomAnimation = AnimationUtils.loadAnimation(GreetingActivity.this, R.anim.sign_up_start);
        // Runs for 2000 ms, and fillAfter keeps the zoomed final frame on screen.
        zoomAnimation.setDuration(2000);
        zoomAnimation.setFillAfter(true);
        zoomAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The exit timer starts with the zoom, so its 2000 ms delay ends as the 2000 ms
                // zoom finishes.
                exitWithDelay();
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        greetingTextView.setAnimation(zoomAnimation);

    }

    private void exitWithDelay() {
        // The handler and runnable are created once and reused, so a later call posts the same
        // runnable again.
        if(handler==null){
            handler = new Handler();
        }

        if(runnable==null){
            final GreetingActivity activity = this;
            runnable = (() -> {
                Animation fadeAnimation = AnimationUtils.loadAnimation(activity, R.anim.sign_up_complete);
                fadeAnimation.setDuration(800);
                fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The default case opens nothing and only finishes.
                        switch (nextScreen){
                            case DASHBOARD_SCREEN:
                                Intents.openStartScreen(activity, mPreferencesStorage, mAnalyticsProvider);
                                break;

                            case CUSTOMER_VERIFICATION_SCREEN:
                                Intents.openCustomerVerificationScreen(activity);
                                break;

                            case PROFILE_VERIFICATION_SCREEN:
                                // Uses the profile read from login preferences in
                                // initializeVariable.
                                Intents.openProfileVerificationActivity(activity, profile);
                                break;

                            default:
                                break;
                        }

                        // Runs after every branch, so this screen is closed whichever screen was
                        // opened.
                        finish();
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
                // Keeps the faded state so the text does not reappear before navigation.
                fadeAnimation.setFillAfter(true);
                greetingTextView.setAnimation(fadeAnimation);
            });
        }

        // The fade is scheduled 2000 ms after the zoom starts.
        handler.postDelayed(runnable, 2000);
    }

    void detachHandlerCallbacks(){
        if(handler != null && runnable != null){
            handler.removeCallbacks(runnable);
        }
    }

    private void initializeVariable() {
        greetingTextView = findViewById(R.id.greeting_text_view);
        // Read once here and passed on only when the next screen is profile verification.
        profile = loginPreferences.getProfile();
    }

    @Override
    protected void onDestroy() {
        // Removing the pending runnable before destruction stops the fade and navigation from
        // firing on a destroyed activity.
        detachHandlerCallbacks();
        super.onDestroy();
    }
}
