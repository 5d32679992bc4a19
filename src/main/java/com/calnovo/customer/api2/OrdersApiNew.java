package com.calnovo.customer.api2;

import com.calnovo.customer.models.DiscountedFareBreakup;
import com.calnovo.customer.models.NotBoardedReason;
import com.calnovo.customer.models.OrderId;
import com.calnovo.customer.models.OrderValidate;
import com.calnovo.customer.models.VehicleArrivalTime;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

/**
 * Retrofit interface. Each Observable is cold and performs its HTTP request only when subscribed.
 * Primitive parameters are always sent. previous_order_id and use_select_vp cannot be left out, so
 * callers must pass explicit values. fetchArrivalTime uses PUT so the order id travels in the body
 * rather than the query. submitNotBoardedReason returns Void, so success carries no payload.
 */
public interface OrdersApiNew {

    /**
     * Validate an order
     *
     * @return observable on {@link OrderValidate}
     */
    @GET("/orders/validate")
    Observable<OrderValidate> validateOrder(@Query("cab_trip_id") String cabTripId, @Query("pickup_time") long pickupTime, @Query("use_select_vp") boolean
            useVp);

    /**
     * Get discounted fare breakup of an order
     *
     * @return observable on {@link DiscountedFareBreakup}
     */
    @GET("/orders/discounted_fare_breakup")
    Observable<DiscountedFareBreakup> getDiscountedFareBreakup(@Query("cab_trip_id") String cabTripId,
                                                               @Query("pickup_point_id") String pickupPointId,
                                                               @Query("drop_point_id") String dropPointId,
                                                               @Query("shuffle") boolean shuffle,
                                                               @Query("previous_order_id") long previousOrderId);

    /**
     * submit reason of not boarding cab
     *
     * @param orderId id of order associated with cab
     * @param reason  reason of not boarding
     * @return observable having nothing
     */
    @PUT("/customers/orders/{order_id}/not_boarded_reason")
    Observable<Void> submitNotBoardedReason(@Path("order_id") long orderId, @Body NotBoardedReason reason);

    /**
     * Fetch vehicle arrival time for an order
     *
     * @return observable on {@link VehicleArrivalTime}
     */
    @PUT("/orders/vehicle_arrival_time")
    Observable<VehicleArrivalTime> fetchArrivalTime(@Body OrderId orderId);
}
