// Stand-in for the Google Places SDK class com.google.android.gms.location.places.AutocompleteFilter
// (the Places SDK is not served by any registry here): the country to restrict predictions to.
package com.google.android.gms.location.places;

import android.support.annotation.Nullable;

public class AutocompleteFilter {

    private final String country;

    private AutocompleteFilter(String country) {
        this.country = country;
    }

    @Nullable
    public String getCountry() {
        return country;
    }

    public static class Builder {
        private String country;

        /** An ISO 3166-1 alpha-2 country code. */
        public Builder setCountry(String country) {
            this.country = country;
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter(country);
        }
    }
}
