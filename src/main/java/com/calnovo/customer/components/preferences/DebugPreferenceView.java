/*
 * Defines the single callback the debug preference presenter uses to fill its view.
 */
package com.calnovo.customer.components.preferences;

import android.support.annotation.NonNull;

import com.calnovo.customer.components.MvpView;
import com.calnovo.customer.models.preferences.TrafficModels;
import com.calnovo.navigation.RouteProvider;

public interface DebugPreferenceView extends MvpView {

    /**
     * The selected value is looked up among the list's entries.
     */
    void showTrafficModels(@NonNull TrafficModels trafficModels, @RouteProvider.UrlGenerator.TrafficModel int selectedTrafficModelValue);
}
