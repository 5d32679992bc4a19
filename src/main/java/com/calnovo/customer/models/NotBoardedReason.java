/*
 * Request body reporting why a rider did not board, a reason plus free-text details, sent by Gson
 * under the not_boarded keys.
 */
package com.calnovo.customer.models;

import com.google.gson.annotations.SerializedName;

public class NotBoardedReason {
    @SerializedName("not_boarded_reason")
    private String mReason;

    @SerializedName("not_boarded_detail")
    private String mComments;

    public NotBoardedReason(String reason, String comments){
        this.mReason = reason;
        this.mComments = comments;
    }

}
