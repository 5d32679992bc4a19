package com.calnovo.customer.api;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * The customer's referral programme (GET /ref/my-info): the customer's own invite code and share
 * link, what an invited friend gets, the texts of the share and payments pages, and the referral
 * rules (number of friends referred to credits earned). A new instance holds empty texts, so the
 * screens can show it before the first reply.
 */
public class ReferrerInvitee {

    @SerializedName("referrer")
    public Referrer mReferrer = new Referrer();

    @SerializedName("invitee")
    public Invitee mInvitee = new Invitee();

    @SerializedName("share_and_page_content")
    public ShareAndPageContent mShareAndPageContent;

    @SerializedName("payments_page_content")
    public PaymentsPageContent mPaymentsPageContent;

    @SerializedName("referrer_rules")
    private Map<Integer, Integer> referrerRules;

    public Map<Integer, Integer> getReferrerRules() {
        return referrerRules;
    }

    public static class Referrer {
        @SerializedName("invite_code")
        private String inviteCode = "";

        @SerializedName("message")
        private String message;

        @SerializedName("url")
        private String url = "";

        public String getInviteCode() {
            return inviteCode;
        }

        public String getMessage() {
            return message;
        }

        public String getUrl() {
            return url;
        }
    }

    public static class Invitee {
        @SerializedName("bonus")
        private int bonus;

        @SerializedName("currency")
        private String currency = "";

        public int getBonus() {
            return bonus;
        }

        public String getCurrency() {
            return currency;
        }
    }

    public static class ShareAndPageContent {
        @SerializedName("message")
        private String message;

        @SerializedName("referral_info_link")
        private String referralInfoLink;

        public String getMessage() {
            return message;
        }

        public String getReferralInfoLink() {
            return referralInfoLink;
        }
    }

    public static class PaymentsPageContent {
        @SerializedName("title")
        private String title;

        @SerializedName("message")
        private String message;

        @SerializedName("link")
        private String link;

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }

        public String getLink() {
            return link;
        }
    }
}
