/*
 * Supplies place suggestions to an autocomplete list by merging stored history entries that match
 * the typed text with Places API predictions. The Filter's performFiltering runs on a background
 * thread. It always matches history, and only for queries of three or more characters it also
 * makes a blocking prediction request, whose results are appended after the history matches.
 * publishResults does not change the rows itself: it passes the merged list to the
 * LoadingCallback, and the visible rows change only when updateResults is called. A connected
 * client must be set through setGoogleApiClient before any predictions can be fetched.
 */
package com.calnovo.customer.adapters;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;
import com.calnovo.customer.R;
import com.calnovo.widget.ToastFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public class PlaceArrayAdapter extends ArrayAdapter<PlaceArrayAdapter.PlaceAutocomplete> implements Filterable {

    private static final String TAG = PlaceArrayAdapter.class.getSimpleName();

    /**
     * Lets only the first of several failed prediction requests in a row show the error toast; any
     * successful request sets it back to true.
     */
    private boolean displayable = true;

    private Activity mActivity;

    private LoadingCallback mLoadingCallback;

    /**
     * The rows actually rendered; it starts empty, so getCount is 0 until updateResults supplies a
     * list.
     */
    private ArrayList<PlaceAutocomplete> mDisplayList = new ArrayList<>();
    /**
     * Stays null until setHistoryList is called, and while it is null getHistory returns an empty
     * list.
     */
    private ArrayList<PlaceAutocomplete> mHistoryList;
    private LayoutInflater mInflater;
    /**
     * The bounds and filter are passed unchanged to every prediction request.
     */
    private LatLngBounds mBounds;
    private AutocompleteFilter mPlaceFilter;
    private GoogleApiClient mGoogleApiClient;

    public PlaceArrayAdapter(Activity activity, LoadingCallback callback, LatLngBounds bounds, AutocompleteFilter filter) {
        super(activity, android.R.layout.simple_list_item_1);
        mActivity = activity;
        mLoadingCallback = callback;
        mBounds = bounds;
        mPlaceFilter = filter;
        mInflater = LayoutInflater.from(activity);
    }

    /**
     * Keeps the client only if it is connected at the moment of this call; otherwise
     * getPredictions logs an error and returns null. A client that reconnects later has to be
     * passed in again.
     */
    public void setGoogleApiClient(GoogleApiClient googleApiClient) {
        if (googleApiClient == null || !googleApiClient.isConnected()) {
            mGoogleApiClient = null;
        } else {
            mGoogleApiClient = googleApiClient;
        }
    }

    /**
     * Copies the elements into a new list, so later changes to the caller's list don't affect
     * matching, but the PlaceAutocomplete objects themselves are shared. A null argument throws
     * from addAll.
     */
    public void setHistoryList(ArrayList<PlaceAutocomplete> historyList) {
        mHistoryList = new ArrayList<>();
        mHistoryList.addAll(historyList);
    }

    @Override
    public int getCount() {
        return mDisplayList == null ? 0 : mDisplayList.size();
    }

    /**
     * Returns null instead of throwing for a position outside the display list, and getView then
     * skips binding that row.
     */
    @Nullable
    @Override
    public PlaceAutocomplete getItem(int position) {
        if (mDisplayList == null)
            return null;
        try {
            return mDisplayList.get(position);
        } catch (IndexOutOfBoundsException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        if (row == null) {
            row = mInflater.inflate(R.layout.item_place_suggestion, parent, false);
        }

        TextView primaryTextView = (TextView) row.findViewById(R.id.tv_primary);
        TextView secondaryTextView = (TextView) row.findViewById(R.id.tv_secondary);
        ImageView typeView = (ImageView) row.findViewById(R.id.iv_icon);

        PlaceAutocomplete place = getItem(position);

        // If the item is null, the reused row is returned still showing whatever it was last bound
        // to.
        if (place != null && primaryTextView != null && secondaryTextView != null) {
            if (place.mPrimaryText != null) {
                primaryTextView.setText(place.mPrimaryText);
            } else {
                primaryTextView.setText("");
            }
            if (place.mSecondaryText != null) {
                secondaryTextView.setText(place.mSecondaryText);
            } else {
                secondaryTextView.setText("");
            }
            if (place.historical) {
                typeView.setImageResource(R.drawable.recent_searches);
            } else {
                typeView.setImageResource(R.drawable.ic_search);
            }
        }
        return row;
    }

    /**
     * Case-insensitive substring match on either text; for example "air" matches an entry whose
     * primary text is "Airport Road", and an empty constraint matches every entry. Each match is
     * flagged historical on the shared object, which gives it the history icon in getView. An
     * entry with null text throws here.
     */
    private ArrayList<PlaceAutocomplete> getHistory(CharSequence constraint) {
        ArrayList resultList = new ArrayList<PlaceAutocomplete>();
        if (mHistoryList == null)
            return resultList;

        String query = constraint.toString().toLowerCase();
        for (PlaceAutocomplete place : mHistoryList) {
            if (place.mPrimaryText.toString().toLowerCase().contains(query)
                    || place.mSecondaryText.toString().toLowerCase().contains(query)) {
                place.historical = true;
                resultList.add(place);
            }
        }
        return resultList;
    }

    /**
     * Returns an autocomplete prediction result from the Places API.
     *
     * @param constraint - A constraint to pass the prediction API
     * @return A list of place predictions
     */
    private ArrayList<PlaceAutocomplete> getPredictions(CharSequence constraint) {
        // Runs on the filter's worker thread, and await blocks that thread for up to 60 seconds.
        if (mGoogleApiClient != null) {
            Log.i(TAG, "Executing autocomplete query for: " + constraint);
            showLoading();
            PendingResult<AutocompletePredictionBuffer> results =
                    Places.GeoDataApi.getAutocompletePredictions(mGoogleApiClient, constraint.toString(), mBounds, mPlaceFilter);
            // Wait for predictions, set the timeout.
            AutocompletePredictionBuffer autocompletePredictionBuffer = results.await(60, TimeUnit.SECONDS);
            final Status status = autocompletePredictionBuffer.getStatus();
            // A failed status releases the buffer and hides the loading indicator before returning
            // null, which the filter treats as having no predictions.
            if (!status.isSuccess()) {
                if (displayable) {
                    displayable = false;
                    ToastFactory.showErrorToast(getContext(), "Error retrieving places. Please check your internet connection.");
                }
                Log.e(TAG, "Error getting place predictions: " + status.toString());
                autocompletePredictionBuffer.release();
                hideLoading();
                return null;
            }
            displayable = true;
            hideLoading();
            Log.i(TAG, "Query completed. Received " + autocompletePredictionBuffer.getCount()
                    + " predictions.");
            // Each prediction is copied into a PlaceAutocomplete, so the returned list does not
            // depend on the buffer after it is released below.
            Iterator<AutocompletePrediction> iterator = autocompletePredictionBuffer.iterator();
            ArrayList resultList = new ArrayList<PlaceAutocomplete>(autocompletePredictionBuffer.getCount());
            while (iterator.hasNext()) {
                AutocompletePrediction prediction = iterator.next();
                // Passing null as the style gives plain text with no highlighting of matched
                // characters.
                resultList.add(new PlaceAutocomplete(prediction.getPlaceId(),
                        prediction.getPrimaryText(null),
                        prediction.getSecondaryText(null)));
            }
            autocompletePredictionBuffer.release();
            return resultList;
        }
        Log.e(TAG, "Google API client is not connected.");
        return null;
    }

    @Override
    public Filter getFilter() {
        // A new Filter is created on each call.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null constraint leaves the results empty (values null, count 0), so the
                // callback receives null, and updateResults treats null as a request to clear the
                // rows.
                if (constraint != null) {
                    ArrayList<PlaceAutocomplete> predictions = null;
                    // For example, "ai" returns only history matches, while "air" also queries the
                    // API.
                    if (constraint.toString().length() >= 3) {
                        predictions = getPredictions(constraint);
                    }
                    ArrayList<PlaceAutocomplete> history = getHistory(constraint);

                    // History matches come first and predictions after them; null predictions (a
                    // failed request or no client) leave the history list as it is.
                    if (predictions != null) {
                        history.addAll(predictions);
                    }
                    results.values = history;
                    results.count = history.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Filter delivers this on the UI thread; the rows shown by this adapter stay as
                // they are until updateResults is called.
                if (mLoadingCallback != null)
                    mLoadingCallback.loadNewResultsInAdapter((ArrayList<PlaceAutocomplete>) results.values);
            }
        };
    }

    /**
     * Null clears the current list in place; otherwise the given list is adopted by reference
     * rather than copied, so later changes to it show up on the next redraw.
     */
    public void updateResults(ArrayList<PlaceAutocomplete> places) {
        if (places == null)
            mDisplayList.clear();
        else
            mDisplayList = places;

        notifyDataSetChanged();
    }

    /**
     * Holder for Places Geo Data Autocomplete API results.
     */
    public static class PlaceAutocomplete {

        public CharSequence mPlaceId;
        public CharSequence mPrimaryText;
        public CharSequence mSecondaryText;
        /**
         * Set only by getHistory; predictions keep false.
         */
        boolean historical = false;

        public PlaceAutocomplete(CharSequence placeId, CharSequence primaryText, CharSequence secondaryText) {
            mPlaceId = placeId;
            mPrimaryText = primaryText;
            mSecondaryText = secondaryText;
        }

        @Override
        public String toString() {
            // Throws if either text is null.
            return mPrimaryText.toString() + ", " + mSecondaryText.toString();
        }
    }

    /**
     * Implemented by the host: loadNewResultsInAdapter receives the merged filter results, and the
     * two loading methods are invoked on the UI thread.
     */
    public interface LoadingCallback {

        void loadNewResultsInAdapter(ArrayList<PlaceAutocomplete> list);

        void hideSearchLoading();

        void showSearchLoading();
    }

    /**
     * Posted with runOnUiThread because getPredictions calls this from the filter's worker thread.
     */
    private void showLoading() {
        if (mLoadingCallback != null)
            mActivity.runOnUiThread(mLoadingCallback::showSearchLoading);
    }

    private void hideLoading() {
        if (mLoadingCallback != null)
            mActivity.runOnUiThread(mLoadingCallback::hideSearchLoading);
    }
}
