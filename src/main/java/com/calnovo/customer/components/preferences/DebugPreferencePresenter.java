/*
 * Supplies the traffic model choices to the debug view and persists the one the user picks.
 * Attaching a view triggers loadPreferences at once, which builds a fixed four-entry list and
 * passes it with the stored traffic model value; selectTrafficModel writes a picked model's value
 * back to the injected DebugPreferences.
 */
package com.calnovo.customer.components.preferences;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.inject.Inject;
import com.calnovo.customer.R;
import com.calnovo.customer.components.BasePresenter;
import com.calnovo.customer.models.preferences.TrafficModel;
import com.calnovo.customer.models.preferences.TrafficModels;
import com.calnovo.customer.storage.DebugPreferences;

public class DebugPreferencePresenter extends BasePresenter<DebugPreferenceView> {

    @Inject
    private DebugPreferences storage;
    @Inject
    private Context context;

    @Override
    public void attachView(DebugPreferenceView view) {
        super.attachView(view);
        loadPreferences();
    }

    public void loadPreferences() {
        loadPreferenceForTrafficModel();
    }

    private void loadPreferenceForTrafficModel() {
        // Built fresh on each load with labels from string resources; the entry valued -1 comes
        // first, so it is the spinner's top row.
        final TrafficModels trafficModels = new TrafficModels();
        trafficModels.addTrafficModel(new TrafficModel(-1,
                context.getString(R.string.debug_preferences_traffic_model_not_selected)));
        trafficModels.addTrafficModel(new TrafficModel(2,
                context.getString(R.string.debug_preferences_traffic_model_pessimistic)));
        trafficModels.addTrafficModel(new TrafficModel(1,
                context.getString(R.string.debug_preferences_traffic_model_best_guess)));
        trafficModels.addTrafficModel(new TrafficModel(0,
                context.getString(R.string.debug_preferences_traffic_model_optimistic)));

        // With no view attached the list is built and then discarded.
        if (getView() != null) {
            getView().showTrafficModels(trafficModels, storage.getTrafficModel());
        }
    }

    public void selectTrafficModel(@NonNull TrafficModel trafficModel) {
        storage.setTrafficModel(trafficModel.getValue());
    }
}
