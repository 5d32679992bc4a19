package com.calnovo.customer.models;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of GET /app_faq.
 */
public class Faq {

    @SerializedName("question")
    private String question;

    @SerializedName("answer")
    private String answer;

    public String getQuestion() {
        return question;
    }

    public String getAnswer() {
        return answer;
    }
}
