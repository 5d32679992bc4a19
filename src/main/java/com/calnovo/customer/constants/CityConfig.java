/*
 * Holds a fixed set of city models, each with an id, map bounds, a center point and a support
 * number, and resolves a city name to one of them. getFor compares the name case-insensitively
 * against the ids in a set order and falls back to BANGALORE when nothing matches. The public
 * cityModels array lists five of the six constants; SYDNEY is reachable only through getFor or its
 * own field.
 */
package com.calnovo.customer.constants;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CityConfig {

    /**
     * For the constants below, a setCustomerSupportNumber call changes the one shared instance, so
     * every user of that constant sees the new number.
     */
    public static class CityModel {
        String mId;
        LatLngBounds mLatLngBounds;
        LatLng mCenter;
        String mCustomerSupportNumber;

        public CityModel(String id, LatLngBounds bounds, LatLng center, String customerSupportNumber) {
            mId = id;
            mLatLngBounds = bounds;
            mCenter = center;
            mCustomerSupportNumber = customerSupportNumber;
        }

        public String getId() {
            return mId;
        }

        public LatLngBounds getLatLngBounds() {
            return mLatLngBounds;
        }

        public LatLng getCenter() {
            return mCenter;
        }

        public String getCustomerSupportNumber() {
            return mCustomerSupportNumber;
        }

        public void setCustomerSupportNumber(String customerSupportNumber) {
            mCustomerSupportNumber = customerSupportNumber;
        }

        /**
         * Null never matches; otherwise case is ignored, so "delhi ncr" matches DELHI but "Delhi"
         * does not.
         */
        public boolean is(@Nullable String model) {
            return model != null && mId.equalsIgnoreCase(model);
        }
    }

    /**
     * LatLngBounds takes the southwest corner first and the northeast corner second.
     */
    public static final CityModel BANGALORE =
            new CityModel("Bangalore",
                    new LatLngBounds(new LatLng(12.89201, 77.58905), new LatLng(12.97232, 77.7948)),
                    new LatLng(12.9539974, 77.6309395), "01000000001");

    public static final CityModel DELHI =
            new CityModel("Delhi NCR",
                    new LatLngBounds(new LatLng(28.40107, 76.8397), new LatLng(28.88982, 77.53876)),
                    new LatLng(28.5969324, 77.1909604), "01000000002");

    public static final CityModel JAIPUR =
            new CityModel("Jaipur",
                    new LatLngBounds(new LatLng(26.749749, 75.639925), new LatLng(27.020672, 75.941191)),
                    new LatLng(26.9124336, 75.78727090000007), "01000000003");

    public static final CityModel MUMBAI =
            new CityModel("Mumbai",
                    new LatLngBounds(new LatLng(18.892868, 72.775909), new LatLng(19.271634, 72.986499)),
                    new LatLng(19.0759837, 72.87765590000004), "01000000004");

    public static final CityModel HYDERABAD =
            new CityModel("Hyderabad",
                    new LatLngBounds(new LatLng(17.145957, 78.129215), new LatLng(17.719394, 78.786467)),
                    new LatLng(17.421325, 78.442325), "01000000001");

    public static final CityModel SYDNEY =
            new CityModel("Sydney",
                    new LatLngBounds(new LatLng(-34.139733, 150.517734), new LatLng(-33.571107, 151.345037)),
                    new LatLng(-33.85542, 150.9313855), "01000000004");

    public static CityModel[] cityModels = new CityModel[]{
            BANGALORE,
            DELHI,
            JAIPUR,
            MUMBAI,
            HYDERABAD,
    };

    @NonNull
    public static CityModel getFor(@NonNull final String model) {
        if (BANGALORE.is(model)) {
            return BANGALORE;
        } else if (DELHI.is(model)) {
            return DELHI;
        } else if (JAIPUR.is(model)) {
            return JAIPUR;
        } else if (MUMBAI.is(model)) {
            return MUMBAI;
        } else if (HYDERABAD.is(model)) {
            return HYDERABAD;
        } else if (SYDNEY.is(model)) {
            return SYDNEY;
        } else {
            return BANGALORE;
        }
    }
}
