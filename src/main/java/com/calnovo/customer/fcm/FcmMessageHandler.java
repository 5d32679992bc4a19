/*
 * Base type for push handlers: subclasses implement handleMessage, and the Context field is filled
 * only by member injection, so getContext returns null until then.
 */
package com.calnovo.customer.fcm;

import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;

public abstract class FcmMessageHandler {

    @Inject
    private Context context;

    public Context getContext() {
        return context;
    }

    public abstract void handleMessage(Intent message, Context context) throws Exception;
}
