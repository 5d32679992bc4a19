// Stand-in for the WebEngage SDK response interceptor com.webengage.sdk.android.utils.a.c (the SDK
// is not served here).
package com.webengage.sdk.android.utils.a;

import android.content.Context;

public interface c {
    /** Returns the response to pass on (the same one or a rebuilt one). */
    g a(g response, Context context);
}
