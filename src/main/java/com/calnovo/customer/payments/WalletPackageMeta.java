package com.calnovo.customer.payments;

import com.google.gson.annotations.SerializedName;

/**
 * The meta block of GET /wallets/packages_v2: the header shown above the packages,
 * {"packages_header_text": {"title": .., "body": ..}}.
 */
public class WalletPackageMeta {

    @SerializedName("packages_header_text")
    private PackagesHeaderText packagesHeaderText;

    public PackagesHeaderText getPackagesHeaderText() {
        return packagesHeaderText;
    }

    public static class PackagesHeaderText {
        @SerializedName("title")
        private String title;

        @SerializedName("body")
        private String body;

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
