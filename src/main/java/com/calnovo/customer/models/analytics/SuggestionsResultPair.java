/*
 * Pairs a list of SuggestionsResult with an event token, serialized under "r" and "e". Both values
 * are stored as given, with no "NA" substitution.
 */
package com.calnovo.customer.models.analytics;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SuggestionsResultPair {
    @SerializedName("r")
    private List<SuggestionsResult> mSuggestionsResults;

    @SerializedName("e")
    private String mEventToken;

    public SuggestionsResultPair(List<SuggestionsResult> suggestionsResults, String eventToken) {
        mSuggestionsResults = suggestionsResults;
        mEventToken = eventToken;
    }
}
