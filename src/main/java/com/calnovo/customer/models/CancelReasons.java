/*
 * Holds the list of cancellation reasons, read from the JSON key cancel_reasons or, with the
 * no-arg constructor, loaded from the app's string-array resource. Gson calls a no-arg constructor
 * when one exists, so the resource list stays in place when the key is absent. getList returns
 * null only if a null list was passed in or set by deserialisation.
 */
package com.calnovo.customer.models;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.calnovo.customer.R;
import com.calnovo.customer.CalnovoApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CancelReasons {

    @SerializedName("cancel_reasons")
    private List<String> reasons;

    public CancelReasons() {
        setReasonsFromResources();
    }

    public CancelReasons(List<String> reasons) {
        this.reasons = reasons;
    }

    @Nullable
    public List<String> getList() {
        return reasons;
    }

    public void setReasonsFromResources() {
        // Requires CalnovoApp to be initialised. The copy into an ArrayList makes the list
        // resizable, unlike Arrays.asList.
        reasons = new ArrayList<>(Arrays.asList(CalnovoApp.getInstance().getResources().getStringArray(R.array.cancel_reasons)));
    }
}
