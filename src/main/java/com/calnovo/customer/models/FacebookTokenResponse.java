package com.calnovo.customer.models;

import com.google.gson.annotations.SerializedName;

/**
 * Facebook's reply to the app access token request: {"access_token": .., "token_type": ..}.
 */
public class FacebookTokenResponse {

    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("token_type")
    private String tokenType;
}
