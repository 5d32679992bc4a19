package com.calnovo.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.calnovo.R;
import com.calnovo.navigation.AddressListener;
import com.calnovo.navigation.GetAddressesTask;

import java.text.DecimalFormat;

import rx.Observable;
import rx.Subscriber;

/**
 * Geo utils.
 */
public final class GeoUtils {

    /**
     * Mean Earth radius in km, used by the haversine formulas below.
     */
    private static final double EARTH_RADIUS_IN_KM = 6371.0088;
    private static final double KM_TO_METERS = 1000;

    /**
     * Keeps at most six fraction digits and drops trailing zeros. Symbols come from the default
     * locale, so the decimal separator can be a comma.
     */
    private static final DecimalFormat LAT_LNG_FORMAT = new DecimalFormat("#.######");

    /**
     * Provides distance between 2 points in KM.
     *
     * @param location1 First point.
     * @param location2 Second point.
     * @return Distance in KM.
     */
    public static double distance(final LatLng location1, final LatLng location2) {
        // Both points are required, and a null point raises IllegalArgumentException rather than
        // returning a distance.
        if (null == location1 || null == location2) {
            throw new IllegalArgumentException("Points must not be null");
        }

        return distance(location1.latitude, location1.longitude, location2.latitude, location2.longitude);
    }

    /**
     * Provides distance between 2 points in Meters or KMS.
     *
     * @param location1 First point.
     * @param location2 Second point.
     */
    public static double distance(final LatLng location1, final LatLng location2, boolean inMeters) {
        if (null == location1 || null == location2) {
            throw new IllegalArgumentException("Points must not be null");
        }

        double distanceInKMs = distance(location1.latitude, location1.longitude,
                location2.latitude, location2.longitude);

        if (inMeters) {
            double distanceInMeters = kmToMeters(distanceInKMs);
            Log.d("distanceInMeters", String.valueOf(distanceInMeters));
            return distanceInMeters;
        } else {
            return distanceInKMs;
        }
    }

    /**
     * Provides distance between 2 points in KM.
     *
     * @param latitude1  Latitude of first point.
     * @param longitude1 Longitude of first point.
     * @param latitude2  Latitude of second point.
     * @param longitude2 Longitude of second point.
     * @return Distance in KM.
     */
    public static double distance(double latitude1, double longitude1, double latitude2, double longitude2) {
        double latitude1Rad = Math.toRadians(latitude1);
        double longitude1Rad= Math.toRadians(longitude1);
        double latitude2Rad = Math.toRadians(latitude2);
        double longitude2Rad = Math.toRadians(longitude2);

        // Haversine: a = sin²(Δlat/2) + cos lat1 · cos lat2 · sin²(Δlng/2), distance =
        // 2R·asin(√a). For one degree of latitude, Δ = 0.017453 rad and the result is about 111.19
        // km. Identical points give 0.
        double a = Math.pow(Math.sin((latitude2Rad - latitude1Rad) / 2), 2) + Math.cos(latitude1Rad)
                * Math.cos(latitude2Rad) * Math.pow(Math.sin((longitude2Rad - longitude1Rad) / 2), 2);

        return 2 * EARTH_RADIUS_IN_KM * Math.asin(Math.sqrt(a));
    }

    /**
     * Provides distance between 2 points in Meters or Kilometers.
     *
     * @param latitude1  Latitude of first point.
     * @param longitude1 Longitude of first point.
     * @param latitude2  Latitude of second point.
     * @param longitude2 Longitude of second point.
     */
    public static double distance(double latitude1, double longitude1, double latitude2, double longitude2, boolean inMeters) {
        // This repeats the formula of the four-argument overload, so both must change together.
        double latitude1Rad = Math.toRadians(latitude1);
        double longitude1Rad= Math.toRadians(longitude1);
        double latitude2Rad = Math.toRadians(latitude2);
        double longitude2Rad = Math.toRadians(longitude2);

        double a = Math.pow(Math.sin((latitude2Rad - latitude1Rad) / 2), 2) + Math.cos(latitude1Rad)
                * Math.cos(latitude2Rad) * Math.pow(Math.sin((longitude2Rad - longitude1Rad) / 2), 2);

        double distanceInKm = 2 * EARTH_RADIUS_IN_KM * Math.asin(Math.sqrt(a));

        if (inMeters) {
            return distanceInKm * KM_TO_METERS;
        } else {
            return distanceInKm;
        }
    }

    /**
     * Formats distance in meters or kilometers
     */
    public static String getFormattedDistance(Context context, long distanceInMeters) {
        double distanceInKms = GeoUtils.metersToKm(distanceInMeters);
        String formattedDistance;
        // Anything under 1 km is shown as whole meters: 999 gives the meters string, while 1000
        // and above (for example 1500) go through the km format as 1.5.
        if (Double.compare(distanceInKms, 1.0d) < 0) {
            formattedDistance = context.getString(R.string.meters_formatted, distanceInMeters);
        } else {
            String formattedKmDistance = DecimalFormating.getStringFormatted(distanceInKms);
            formattedDistance = context.getString(R.string.km_formatted, formattedKmDistance);
        }

        return formattedDistance;
    }

    /**
     * Converts LatLng point to Location object.
     *
     * @param point GeoPoint to convert.
     * @return Location object.
     */
    @NonNull
    public static Location getFromGeoPoint(@NonNull LatLng point) {
        // Only latitude and longitude are set, so time and elapsed-realtime stay 0.
        final Location current = new Location("");
        current.setLatitude(point.latitude);
        current.setLongitude(point.longitude);

        return current;
    }

    /**
     * Gets address from location.
     *
     * @param context Context for query. Must not be null.
     * @param point   GeoPoint required.
     * @return Address.
     */
    @NonNull
    public static Observable<Address> reverseGeocode(@NonNull final Context context, @NonNull final LatLng point) {
        // Each subscription starts its own GetAddressesTask. It emits one Address and then
        // completes, or it errors.
        return Observable.create(new Observable.OnSubscribe<Address>() {
            @Override
            public void call(final Subscriber<? super Address> subscriber) {
                final AddressListener addressListener = new AddressListener() {
                    @Override
                    public void onNewAddress(final Address address) {
                        subscriber.onNext(address);
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onNoAddressFound() {
                        // This error carries a message, which sets it apart from the message-less
                        // Throwable sent for a generic failure.
                        subscriber.onError(new Throwable("No address found!"));
                    }

                    @Override
                    public void onError() {
                        subscriber.onError(new Throwable());
                    }
                };

                final GetAddressesTask task = new GetAddressesTask(context, point, addressListener);
                task.execute();
            }
        });
    }

    /**
     * Extracts geo point from location.
     *
     * @param location Location object to extract geo point.
     * @return GeoPoint if location provides details.
     */
    @Nullable
    public static LatLng extractLatLng(@Nullable final Location location) {
        return null == location ? null : new LatLng(location.getLatitude(), location.getLongitude());
    }

    /**
     * Gets location age.
     *
     * @param location Location from which to get the age.
     * @return Age.
     */
    public static long getAge(@NonNull final Location location) {
        // From API 17, age uses the monotonic elapsed-realtime clock, which wall-clock changes do
        // not affect. Older versions fall back to comparing wall-clock times.
        return Build.VERSION.SDK_INT >= 17 ? getAgePost17(location) : getAgePre17(location);
    }

    @TargetApi(17)
    private static long getAgePost17(@NonNull final Location location) {
        // Nanoseconds divided by 1,000,000 give milliseconds, so 2,500,000,000 ns becomes 2500 ms.
        return (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000;
    }

    private static long getAgePre17(@NonNull final Location location) {
        return TimeUtils.getNow() - location.getTime();
    }

    /**
     * Gets String representation of coordinates.
     *
     * @param lat Latitude to serialize.
     * @param lng Longitude to serialize.
     * @return {@code "X.XXX,Y.YYY"}.
     */
    @NonNull
    public static String serializeLatLng(final double lat, final double lng) {
        // Uses Double.toString, so the separator is always '.' and full precision is kept. Values
        // below 0.001 come out in exponent form, for example 1.0E-4.
        return lat + "," + lng;
    }

    /**
     * Gets String representation of location.
     *
     * @param location Location for serializing.
     * @return {@code "X.XXX,Y.YYY"} or {@code "null"} if location is {@code null}.
     */
    @NonNull
    public static String serializeLatLng(@Nullable final Location location) {
        // A null location gives the four-character text "null", never a null reference.
        return null == location ? "null" : location.getLatitude() + "," + location.getLongitude();
    }

    /**
     * Formats a coordinate value with at most 6 digits after the decimal point.
     *
     * @param param Value to handle.
     * @return Printable representation.
     */
    @NonNull
    public static String getPrintableLatLng(final double param) {
        return LAT_LNG_FORMAT.format(param);
    }

    /**
     * Converts meters to km.
     *
     * @param meters Meters to convert.
     * @return KM.
     */
    public static double metersToKm(double meters) {
        return meters / KM_TO_METERS;
    }

    /**
     * Converts KM to meters.
     *
     * @param km KM count.
     * @return Meters.
     */
    public static double kmToMeters(final double km) {
        return km * KM_TO_METERS;
    }
}
