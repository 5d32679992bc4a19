/*
 * Callback that receives the provider once its context starts.
 */
package com.calnovo.navigation;

import com.google.android.gms.maps.LocationSource;

public interface LocationSourceListener
{
    public void onLocationSourceFound(LocationSource locationSource);
}
