/*
 * Keeps four onboarding progress flags (walkthrough, registration, verification, password
 * creation) as booleans in a private shared-preferences file named "corporate". Each flag has a
 * setter that writes through one editor created in the constructor and a getter that reads the
 * same preferences. A getter returns false until its flag has been set.
 */
package com.calnovo.customer.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.google.inject.Inject;

public class CorporatePreferences {

    private static final String PREFERENCE_REGISTER_COMPLETED = "register_complete";
    private static final String PREFERENCE_VERIFICATION_COMPLETED = "verification_complete";
    private static final String PREFERENCE_PASS_CREATED_COMPLETED = "pass_created_complete";
    private static final String PREFERENCE_WALKTHROUGH_COMPLETED = "finish_walkthrough";

    private static final String PREFERENCES_NAME = "corporate";

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    /**
     * The lint suppression covers holding an editor from edit() here without committing it; each
     * setter calls apply() on that shared editor instead.
     */
    @SuppressLint("CommitPrefEdits")
    @Inject
    public CorporatePreferences(@NonNull Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public void setWalkthroughCompleted(boolean isCompleted) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a getter called right after already sees the new value.
        editor.putBoolean(PREFERENCE_WALKTHROUGH_COMPLETED, isCompleted);
        editor.apply();
    }

    public boolean isWalkthroughCompleted() {
        // False is returned both when the flag was never written and when it was explicitly set to
        // false.
        return preferences.getBoolean(PREFERENCE_WALKTHROUGH_COMPLETED, false);
    }

    public void setRegisterCompleted(boolean isCompleted) {
        editor.putBoolean(PREFERENCE_REGISTER_COMPLETED, isCompleted);
        editor.apply();
    }

    public boolean isRegisterCompleted() {
        return preferences.getBoolean(PREFERENCE_REGISTER_COMPLETED, false);
    }

    public void setVerificationCompleted(boolean isCompleted) {
        editor.putBoolean(PREFERENCE_VERIFICATION_COMPLETED, isCompleted);
        editor.apply();
    }

    public boolean isVerificationCompleted() {
        return preferences.getBoolean(PREFERENCE_VERIFICATION_COMPLETED, false);
    }

    public void setPassCreatedCompleted(boolean isCompleted) {
        editor.putBoolean(PREFERENCE_PASS_CREATED_COMPLETED, isCompleted);
        editor.apply();
    }

    public boolean isPassCreatedCompleted() {
        return preferences.getBoolean(PREFERENCE_PASS_CREATED_COMPLETED, false);
    }
}
