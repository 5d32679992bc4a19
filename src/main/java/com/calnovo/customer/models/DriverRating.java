/*
 * Carries a driver rating for an order as a Gson-mapped model. The four-argument constructor fills
 * the order id, comments, bad comments and score, while cabId and showRatingPopUp are set only
 * through setters or by JSON mapping. Equality and hashing cover orderId, rating, comments,
 * badComments and cabId but leave out showRatingPopUp, so two ratings that differ only in that
 * flag compare equal and hash alike.
 */
package com.calnovo.customer.models;

import com.google.gson.annotations.SerializedName;

public class DriverRating {

    /**
     * Leaves every field at its Java default; the no-argument form lets Gson build instances
     * before filling them from JSON.
     */
    public DriverRating() {
    }

    public DriverRating(long orderId, String comments, String badComments, int rating) {
        this.orderId = orderId;
        this.comments = comments;
        this.badComments = badComments;
        this.rating = rating;
    }

    @SerializedName("order_id")
    private long orderId;

    @SerializedName("comments")
    private String comments;

    @SerializedName("bad_comments")
    private String badComments;

    @SerializedName("rating")
    private int rating;

    @SerializedName("cab_id")
    private String cabId;

    @SerializedName("show_rating_popup")
    private boolean showRatingPopUp;

    public long getOrderId() {
        return orderId;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getBadComments() {
        return badComments;
    }

    public void setBadComments(String badComments) {
        this.badComments = badComments;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public String getCabId() {
        return cabId;
    }

    public void setCabId(String cabId) {
        this.cabId = cabId;
    }

    public boolean isShowRatingPopUp() {
        return showRatingPopUp;
    }

    public void setShowRatingPopUp(boolean showRatingPopUp) {
        this.showRatingPopUp = showRatingPopUp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DriverRating that = (DriverRating) o;

        if (orderId != that.orderId) return false;
        if (rating != that.rating) return false;
        if (comments != null ? !comments.equals(that.comments) : that.comments != null)
            return false;
        if (badComments != null ? !badComments.equals(that.badComments) : that.badComments != null)
            return false;
        // Compares cabId without risk of null: two nulls count as equal, and a null against a
        // non-null counts as different.
        return !(cabId != null ? !cabId.equals(that.cabId) : that.cabId != null);

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit orderId into an int by XOR-ing its high and low halves, then mixes in
        // each field as result times 31 plus its hash, with null strings adding 0; e.g. orderId
        // 4294967296 gives 4294967296 ^ 1, which casts to 1.
        int result = (int) (orderId ^ (orderId >>> 32));
        result = 31 * result + (comments != null ? comments.hashCode() : 0);
        result = 31 * result + (badComments != null ? badComments.hashCode() : 0);
        result = 31 * result + rating;
        result = 31 * result + (cabId != null ? cabId.hashCode() : 0);
        return result;
    }
}
