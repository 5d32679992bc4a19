// Stand-in for the WebEngage SDK class com.webengage.sdk.android.utils.a.a (the SDK is not served by
// any registry here): the base of a cached HTTP request. It runs the request with the cache policy
// of its f, and the subclass (d) does the HTTP and cache work.
package com.webengage.sdk.android.utils.a;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class a {

    private static final String TAG = "WebEngage";

    /** Interceptors applied, in order, to every 200 response before it is cached. */
    protected static final List<c> c = new ArrayList<c>();

    protected f b_3;

    protected a(Context context, f request) {
        b_3 = request;
    }

    /** The cached response adapted to the network response (a 304), or to none when offline. */
    protected abstract g a(g response);

    /** Loads the cached copy; true when there is one. */
    protected abstract boolean a();

    /** True when the cached copy may be answered without asking the server. */
    protected abstract boolean b();

    /** Stores the response in the cache and returns its body. */
    protected abstract byte[] b(g response);

    /** The request with the cached validators (If-None-Match / If-Modified-Since). */
    protected abstract g c();

    /** The plain request. */
    protected abstract g d();

    /** The cached copy loaded by a(). */
    abstract g e();

    /**
     * Runs the request. Policy f.NO_CACHE goes to the network only. Otherwise a cached copy is
     * revalidated: a 304 answers the cached copy, a failed request falls back to it.
     */
    public g f() {
        if (b_3.g() == f.NO_CACHE || !a()) {
            return d();
        }
        if (b()) {
            return e();
        }
        g response = c();
        if (response.d() == 304) {
            return a(response);
        }
        if (response.j() != null) {
            Log.w(TAG, "Request failed, answering the cached copy of " + b_3.a(), response.j());
            return a(null);
        }
        return response;
    }
}
