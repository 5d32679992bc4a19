/*
 * Runs the referral install-screen lookup for one code as a DialogApiAsyncTask; call() delegates
 * to the injected LoginManager, which returns null for empty or error replies.
 */
package com.calnovo.customer.api;

import android.content.Context;

import com.google.inject.Inject;
import com.calnovo.api.DialogApiAsyncTask;

public class GetRefInstallScreen extends DialogApiAsyncTask<ReferrerInvitee> {

    private static final String TAG =
            GetRefInstallScreen.class.getSimpleName();

    private String code;

    public GetRefInstallScreen(Context context, String code) {
        super(context);
        this.code = code;
    }

    @Inject
    private LoginManager loginManager;

    @Override
    public ReferrerInvitee call() throws Exception {
        return loginManager.getRefInstallScreen(code);
    }
}
