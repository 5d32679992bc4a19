package com.calnovo.customer.payments;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Offer banners of the payment screen (GET /wallets/payment_banners): {"banners": [{"url": ..}]}.
 */
public class PaymentBanners {

    @SerializedName("banners")
    private List<Banners> bannersList;

    /**
     * Never null: no "banners" key gives an empty list.
     */
    public List<Banners> getBannersList() {
        return bannersList != null ? bannersList : new ArrayList<Banners>();
    }

    @Override
    public String toString() {
        return "PaymentBanners{" + getBannersList().size() + " banners}";
    }

    public static class Banners {
        @SerializedName("url")
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
