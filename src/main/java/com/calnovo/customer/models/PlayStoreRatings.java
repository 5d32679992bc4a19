package com.calnovo.customer.models;

import com.google.gson.annotations.SerializedName;

/**
 * Request body of PUT /customers/playstore_rating: {"rating": ..}, the user's choice in the
 * rate-us popup.
 */
public class PlayStoreRatings {

    @SerializedName("rating")
    private String rating;

    public PlayStoreRatings(String rating) {
        this.rating = rating;
    }

    public static class Response {
        @SerializedName("status")
        String status;

        public String getStatus() {
            return status;
        }
    }
}
