/*
 * Feeds an auto-complete text view with place predictions from the Google Places API, and turns a
 * chosen row into the app's own Place entity. The filter built by getFilter queries the Places API
 * on the filtering thread. It copies each prediction's full text and place ID into a suggestion
 * and hands that list to publishResults. publishResults swaps the list into the shared resultList,
 * which getCount, getItem and getSelectedPlace all read. The API client, bounds and filter setters
 * should be called before typing starts, because each query reads those fields when it begins.
 */
package com.calnovo.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.support.annotation.NonNull;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.inject.Inject;
import com.calnovo.R;
import com.calnovo.widget.ToastFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import roboguice.util.RoboAsyncTask;

/**
 * ArrayAdapter to show autocompletion results from the Places API.
 */
public class PlacesAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {
    /**
     * Holds the suggestions currently shown. Only publishResults replaces its contents, and a
     * row's position in this list is the index that getSelectedPlace looks up.
     */
    private List<GooglePlaces.Suggestion> resultList = new ArrayList<>();
    private Context mContext;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Biases predictions toward this area. It is read when each query starts, so changing it
     * affects only later queries.
     */
    private LatLngBounds mLatLngBounds;
    private AutocompleteFilter mAutocompleteFiler;

    @Inject
    public PlacesAutoCompleteAdapter(Context context) {
        super(context, R.layout.item_adress_picker_row);
        mContext = context;
    }

    @Override
    public int getCount() {
        return resultList != null ? resultList.size() : 0;
    }

    @Override
    public String getItem(int position) {
        // Positions past the end return an empty string instead of throwing; for example, position
        // 3 with two suggestions returns "".
        return resultList.size() > position ? resultList.get(position).description : "";
    }

    // Method to get list of prediction for giving query asynchronously
    @NonNull
    @Override
    public Filter getFilter() {
        // performFiltering runs on the Filter's worker thread, so the blocking await below stays
        // off the UI thread. publishResults then runs on the UI thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint skips the query and returns empty results, which
                // publishResults treats as nothing new to show.
                if (constraint != null) {
                    // Retrieve the autocomplete predictions for the query
                    PendingResult<AutocompletePredictionBuffer> results =
                            Places.GeoDataApi
                                    .getAutocompletePredictions(mGoogleApiClient, constraint.toString(),
                                            mLatLngBounds, mAutocompleteFiler);
                    // Wait for predictions, set the timeout.
                    AutocompletePredictionBuffer autocompletePredictions = results
                            .await(60, TimeUnit.SECONDS);

                    // await returns after at most 60 seconds. On a timeout or failure the status
                    // is not successful, so no values are set and the count stays 0.
                    final Status status = autocompletePredictions.getStatus();
                    if (status.isSuccess()) {
                        Iterator<AutocompletePrediction> iterator = autocompletePredictions.iterator();
                        // This local list shadows the field, so the worker thread never touches
                        // the list the adapter is reading on the UI thread.
                        ArrayList<GooglePlaces.Suggestion> resultList = new ArrayList<>();
                        while (iterator.hasNext()) {
                            AutocompletePrediction prediction = iterator.next();
                            GooglePlaces.Suggestion suggestion = new GooglePlaces.Suggestion();
                            // Passing null asks for plain text with no style spans. The strings
                            // are copied out here because the buffer is released below.
                            suggestion.description = prediction.getFullText(null).toString();
                            suggestion.reference = prediction.getPlaceId();
                            resultList.add(suggestion);
                        }
                        filterResults.values = resultList;
                        filterResults.count = resultList.size();
                    }

                    // Release the buffer to prevent memory leaks
                    autocompletePredictions.release();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Empty or failed results invalidate the view but leave the previous resultList in
                // place.
                if (results != null && results.count > 0) {
                    resultList.clear();
                    // The instanceof check guards the unchecked cast. Any other value type leaves
                    // the list empty after the clear above.
                    if (results.values instanceof ArrayList) {
                        ArrayList<GooglePlaces.Suggestion> values = (ArrayList<GooglePlaces.Suggestion>) results.values;
                        resultList.addAll(values);
                    }
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    public void setLocation(LatLng location) {
        // Starts a reverse geocode of the point on a background task. The lookup does not change
        // any state of the adapter.
        new GetLocationTask(mContext, location).execute();
    }

    /**
     * helper method to get Place object from its placeid
     */
    public void getSelectedPlace(final int position, final PlaceSelectedListener placeSelectedListener) {
        // position must be a valid index into the current resultList; an out-of-range value throws
        // here before any request is made.
        final GooglePlaces.Suggestion selected = resultList.get(position);
        Places.GeoDataApi.getPlaceById(mGoogleApiClient, selected.reference).
                setResultCallback(places -> {
                    // The listener is called only when the lookup succeeds with at least one
                    // place; otherwise nothing is reported to the caller.
                    if (places.getStatus().isSuccess() && places.getCount() > 0) {
                        final Place place = places.get(0);
                        String area = place.getName().toString();
                        try {
                            // Combines the suggestion's full text with the place's name and
                            // coordinates. Any exception while building or delivering the entity
                            // is shown as a retry toast instead.
                            com.calnovo.entity.Place calnovoPlace = new com.calnovo.entity.Place(selected.description,
                                    area, place.getLatLng().latitude, place.getLatLng().longitude);
                            placeSelectedListener.onPlaceSelected(calnovoPlace);
                        } catch (Exception e) {
                            ToastFactory.showErrorToast(mContext, R.string.error_try_again);
                        }
                    }
                    // Released on every path, after the place data has been copied out.
                    places.release();
                });
    }

    private class GetLocationTask extends RoboAsyncTask<Address> {
        private double latitude;
        private double longitude;

        GetLocationTask(Context context, LatLng latLng) {
            super(context);
            latitude = latLng.latitude;
            longitude = latLng.longitude;
        }

        @Override
        public Address call() {
            List<Address> addressList = null;
            try {
                // Geocoder blocks on I/O, which is why this runs in call() on the task's
                // background thread. Only the first match is requested.
                addressList = new Geocoder(context).getFromLocation(latitude, longitude, 1);
                if (addressList != null && addressList.size() > 0) {
                    return addressList.get(0);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Null means either no address was found or an I/O failure occurred.
            return null;
        }

        @Override
        protected void onSuccess(Address add) {
        }
    }

    public void setGoogleApiClient(GoogleApiClient mGoogleApiClient) {
        this.mGoogleApiClient = mGoogleApiClient;
    }

    public void setLatLngBounds(LatLngBounds latLngBounds) {
        mLatLngBounds = latLngBounds;
    }

    public void setAutoCompleteFilter(AutocompleteFilter autocompleteFilter) {
        mAutocompleteFiler = autocompleteFilter;
    }
}
