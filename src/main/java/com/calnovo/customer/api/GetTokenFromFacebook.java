package com.calnovo.customer.api;

import android.content.Context;

import com.google.inject.Inject;
import com.calnovo.api.DialogApiAsyncTask;

/**
 * Background task that fetches the Facebook access-token URL given at construction through
 * LoginManager.getTokenFromFacebook. Its result is the raw reply, or null when it was empty.
 */
public class GetTokenFromFacebook extends DialogApiAsyncTask<String> {

    private String url;

    @Inject
    private LoginManager loginManager;

    public GetTokenFromFacebook(Context context, String url) {
        super(context);
        this.url = url;
    }

    @Override
    public String call() throws Exception {
        return loginManager.getTokenFromFacebook(url);
    }
}
