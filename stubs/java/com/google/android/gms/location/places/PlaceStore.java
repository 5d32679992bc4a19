// Part of the stand-in for the Google Places SDK (com.google.android.gms.location.places, not served
// by any registry here): the place list it answers from, read once from /seed.json on the class path
// (top-level "places": [{id, name, address, lat, lng}]), the same data the backend stand-in serves.
package com.google.android.gms.location.places;

import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class PlaceStore {

    private static List<StoredPlace> places;

    private PlaceStore() {
    }

    private static synchronized List<StoredPlace> places() throws IOException {
        if (places == null) {
            InputStream in = PlaceStore.class.getResourceAsStream("/seed.json");
            if (in == null) {
                throw new IOException("seed.json is not on the class path");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            try {
                JSONArray array = new JSONObject(out.toString("UTF-8")).getJSONArray("places");
                List<StoredPlace> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject place = array.getJSONObject(i);
                    list.add(new StoredPlace(place.getString("id"), place.getString("name"),
                            place.optString("address"),
                            new LatLng(place.getDouble("lat"), place.getDouble("lng"))));
                }
                places = list;
            } catch (JSONException e) {
                throw new IOException("seed.json: " + e.getMessage(), e);
            }
        }
        return places;
    }

    /**
     * Places whose name or address contains the query (ignoring case), those inside the bounds
     * first. The place list has no country, so a filter's country is not applied.
     */
    static List<AutocompletePrediction> predictions(String query, @Nullable LatLngBounds bounds) throws IOException {
        List<AutocompletePrediction> inside = new ArrayList<>();
        List<AutocompletePrediction> outside = new ArrayList<>();
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (needle.isEmpty()) {
            return inside;
        }
        for (StoredPlace place : places()) {
            if (place.name.toLowerCase(Locale.ROOT).contains(needle)
                    || place.address.toLowerCase(Locale.ROOT).contains(needle)) {
                Prediction prediction = new Prediction(place, needle);
                if (bounds == null || bounds.contains(place.latLng)) {
                    inside.add(prediction);
                } else {
                    outside.add(prediction);
                }
            }
        }
        inside.addAll(outside);
        return inside;
    }

    /** The places with these ids, in the order asked; unknown ids are left out. */
    static List<Place> byId(String... placeIds) throws IOException {
        List<Place> found = new ArrayList<>();
        for (String id : placeIds) {
            for (StoredPlace place : places()) {
                if (place.id.equals(id)) {
                    found.add(place);
                }
            }
        }
        return found;
    }

    private static final class StoredPlace implements Place {
        final String id;
        final String name;
        final String address;
        final LatLng latLng;

        StoredPlace(String id, String name, String address, LatLng latLng) {
            this.id = id;
            this.name = name;
            this.address = address;
            this.latLng = latLng;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public CharSequence getName() {
            return name;
        }

        @Override
        public CharSequence getAddress() {
            return address;
        }

        @Override
        public LatLng getLatLng() {
            return latLng;
        }

        /** The place list holds no viewports. */
        @Nullable
        @Override
        public LatLngBounds getViewport() {
            return null;
        }

        @Override
        public Place freeze() {
            return this;
        }

        @Override
        public boolean isDataValid() {
            return true;
        }
    }

    private static final class Prediction implements AutocompletePrediction {
        private final StoredPlace place;
        private final String needle;

        Prediction(StoredPlace place, String needle) {
            this.place = place;
            this.needle = needle;
        }

        @Override
        public CharSequence getPrimaryText(@Nullable CharacterStyle matchStyle) {
            return styled(place.name, matchStyle);
        }

        @Override
        public CharSequence getSecondaryText(@Nullable CharacterStyle matchStyle) {
            return styled(place.address, matchStyle);
        }

        @Override
        public CharSequence getFullText(@Nullable CharacterStyle matchStyle) {
            return styled(place.address.isEmpty() ? place.name : place.name + ", " + place.address, matchStyle);
        }

        /** The text, with matchStyle on each occurrence of the query. */
        private CharSequence styled(String text, @Nullable CharacterStyle matchStyle) {
            if (matchStyle == null) {
                return text;
            }
            SpannableString spannable = new SpannableString(text);
            String lower = text.toLowerCase(Locale.ROOT);
            for (int at = lower.indexOf(needle); at >= 0; at = lower.indexOf(needle, at + needle.length())) {
                spannable.setSpan(CharacterStyle.wrap(matchStyle), at, at + needle.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return spannable;
        }

        @Nullable
        @Override
        public List<Integer> getPlaceTypes() {
            return Collections.emptyList();
        }

        @Nullable
        @Override
        public String getPlaceId() {
            return place.id;
        }

        @Override
        public AutocompletePrediction freeze() {
            return this;
        }

        @Override
        public boolean isDataValid() {
            return true;
        }
    }
}
