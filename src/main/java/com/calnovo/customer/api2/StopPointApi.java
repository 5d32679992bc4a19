package com.calnovo.customer.api2;

import com.calnovo.customer.models.AutobusList;
import com.calnovo.customer.models.CabTripsPresent;
import com.calnovo.customer.models.NewRoute;
import com.calnovo.customer.models.StopsList;
import com.calnovo.customer.models.SuggestedItineraries;
import com.calnovo.customer.models.TripSchedule;
import com.calnovo.entity.Stop;

import java.util.ArrayList;
import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

/**
 * Retrofit leaves null String query values out of the URL, which is how the optional city works.
 * Primitive parameters such as longs and booleans are always sent.
 */
public interface StopPointApi {

    /**
     * Get all possible pickup stops.
     *
     * @param city optional (can be null)
     * @return array of stops.
     */
    @GET("/stop_points/pickups")
    Observable<ArrayList<Stop>> getPickups(@Query("city") String city);

    /**
     * Get all possible drop stops for a given pickupStop.
     *
     * @param pickupStopId pickup stop id
     * @return array of stops.
     */
    @GET("/stop_points/{pickup_stop_id}/destinations")
    Observable<ArrayList<Stop>> getDestinations(@Path(value = "pickup_stop_id") String pickupStopId);

    /**
     * Get all possible pickups with all destinations.
     *
     * @param city optional (can be null)
     * @return structure of pickups and destinations.
     */
    @GET("/stop_points/pickups_destinations")
    Observable<StopsList> getPickupsDestinations(@Query("city") String city, @Query("streamjson") String isStreamJson);

    /**
     * Same endpoint with skip_combinations added. Passing null for it sends the same request as
     * the two-argument overload.
     */
    @GET("/stop_points/pickups_destinations")
    Observable<StopsList> getPickupsDestinations(@Query("city") String city, @Query("streamjson") String isStreamJson,
                                                 @Query("skip_combinations") String skipCombinations);


    /**
     * Get all possible autobus trips for a given pickup and drop stop.
     *
     * @param pickupStopId  Pickup stop id (stop->id)
     * @param destStopId destination stop id (stop->drops[id])
     * @return list of autobus graph
     */
    @GET("/stop_points/transports_v2")
    Observable<AutobusList> getAvailableTrips(@Query("pickup_id") String pickupStopId,
                                              @Query("destination_id") String destStopId);


    /**
     * All transports_v2 overloads hit one endpoint and differ only in which query flags are sent.
     * operation_hide is a long, so from here on it is always present.
     */
    @GET("/stop_points/transports_v2")
    Observable<AutobusList> getAvailableTrips(@Query("pickup_id") String pickupStopId,
                                              @Query("destination_id") String destStopId,
                                              @Query("operation_hide") long operationHide);

    /**
     * Adds the schedule flag on top of operation_hide.
     */
    @GET("/stop_points/transports_v2")
    Observable<AutobusList> getAvailableTrips(@Query("pickup_id") String pickupStopId,
                                              @Query("destination_id") String destStopId,
                                              @Query("operation_hide") long operationHide, @Query("schedule") boolean value);


    /**
     * Adds all and date. A null date is omitted while all is always sent.
     */
    @GET("/stop_points/transports_v2")
    Observable<AutobusList> getAvailableTrips(@Query("pickup_id") String pickupStopId,
                                              @Query("destination_id") String destStopId,
                                              @Query("operation_hide") long operationHide, @Query("all") boolean all,
                                              @Query("date") String date);

    /**
     * Adds time as a long, so it is always sent alongside date.
     */
    @GET("/stop_points/transports_v2")
    Observable<AutobusList> getAvailableTrips(@Query("pickup_id") String pickupStopId,
                                              @Query("destination_id") String destStopId,
                                              @Query("operation_hide") long operationHide, @Query("all") boolean all,
                                              @Query("date") String date, @Query("time") long time);

    /**
     * Adds all_with_canceled_statuses to the all/date form.
     */
    @GET("/stop_points/transports_v2")
    Observable<AutobusList> getAvailableTrips(@Query("pickup_id") String pickupStopId,
                                              @Query("destination_id") String destStopId,
                                              @Query("operation_hide") long operationHide, @Query("all") boolean all,
                                              @Query("date") String date,
                                              @Query("all_with_canceled_statuses") boolean cancelledStatus);

    /**
     * Sends a tomorrow flag instead of a date.
     */
    @GET("/stop_points/transports_v2")
    Observable<AutobusList> getAvailableTrips(@Query("pickup_id") String pickupStopId,
                                              @Query("destination_id") String destStopId,
                                              @Query("operation_hide") long operationHide, @Query("all") boolean all,
                                              @Query("tomorrow") boolean value);

    /**
     * Get cab trips for a given pickup and drop stop.
     *
     * @param pickupStopId  Pickup stop id (stop->id)
     * @param destStopId destination stop id (stop->drops[id])
     * @return list of cab graph
     */
    @GET("/stop_points/transports_v2")
    Observable<CabTripsPresent> getCabTripsPresent(@Query("pickup_id") String pickupStopId,
                                                   @Query("destination_id") String destStopId,
                                                   @Query("cab_trips_present") boolean cabTripsPresent,
                                                   @Query("operation_hide") long value);
    /**
     * Get stops of a route.
     *
     * @param routeId route id
     * @return list of stops.
     */
    @GET("/stop_points/{route_id}/route_stop_points")
    Observable<List<Stop>> getStopListForRoute(@Path(value = "route_id") String routeId);

    /**
     * Get All stop points availability suggestions
     *
     * @param firstLat   first latitude
     * @param firstLong  first longitude
     * @param secondLat  second latitude
     * @param secondLong second longitude
     * @return suggested itineraries
     */
    @GET("/stop_points/availability_suggestions")
    Observable<SuggestedItineraries> getSuggestedItineraries(@Query("pickup_latitude") double firstLat,
                                                             @Query("pickup_longitude") double firstLong,
                                                             @Query("drop_latitude") double secondLat,
                                                             @Query("drop_longitude") double secondLong);

    /**
     * Adds no_of_items. Being an int, it is always sent.
     */
    @GET("/stop_points/availability_suggestions")
    Observable<SuggestedItineraries> getSuggestedItineraries(@Query("pickup_latitude") double firstLat,
                                                             @Query("pickup_longitude") double firstLong,
                                                             @Query("drop_latitude") double secondLat,
                                                             @Query("drop_longitude") double secondLong,
                                                             @Query("no_of_items") int noOfItems);

    /**
     * Posts to demand_trip. requestNewRoute below uses the same body and response types but posts
     * to request_route.
     */
    @POST("/stop_points/demand_trip")
    Observable<NewRoute.Response> requestRoute(@Body NewRoute newRoute);

    /**
     * Same NewRoute body as requestRoute, but a different path.
     */
    @POST("/stop_points/request_route")
    Observable<NewRoute.Response> requestNewRoute(@Body NewRoute newRoute);

    /**
     * order_id is always sent. Null start or end locations are omitted from the query.
     */
    @GET("/stop_points/shuffle")
    Observable<TripSchedule> getShuffleSchedule(@Query("order_id") long orderId, @Query("start_location") String startLocation, @Query("end_location")
            String endLocation);


    /**
     * transports_v3 returns a TripSchedule, a different shape from the AutobusList that
     * transports_v2 returns.
     */
    @GET("/stop_points/transports_v3")
    Observable<TripSchedule> getTripsSchedule(@Query("pickup_id") String pickupId, @Query("destination_id")
            String destinationId, @Query("operation_hide") long value);
}
