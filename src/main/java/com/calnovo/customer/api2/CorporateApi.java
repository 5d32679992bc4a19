/*
 * Declares the corporate-pass HTTP endpoints as a Retrofit service interface, and each call
 * returns an RxJava Observable that sends its request only when subscribed to. The calls cover the
 * whole pass flow: company details and route or stop lookup, then offerings, monthly offerings,
 * allowed months and price calculation, then registering, verifying, creating, editing, renewing,
 * auto-renewing and discontinuing a pass. Several names are overloaded, and Java picks among them
 * by parameter count and types. Some overloads of one name go to different paths or HTTP methods,
 * so adding or dropping an argument can change which endpoint is called. Every path starts with a
 * slash, so Retrofit resolves it from the host root of the base URL and ignores any path the base
 * URL carries.
 */
package com.calnovo.customer.api2;

import android.support.annotation.NonNull;

import com.calnovo.customer.api2.internal.models.Message;
import com.calnovo.customer.models.CompanyDetailsResponse;
import com.calnovo.customer.models.MonthlyOfferingPassPrice;
import com.calnovo.customer.models.OfferingMonth;
import com.calnovo.customer.models.PassDetails;
import com.calnovo.customer.models.PassInfo;
import com.calnovo.customer.models.PassInfoResponse;
import com.calnovo.customer.models.PassPrice;
import com.calnovo.customer.models.PassRegister;
import com.calnovo.customer.models.SelectStopsContent;
import com.calnovo.customer.models.TripInfo;
import com.calnovo.customer.models.UpdateEmail;
import com.calnovo.customer.models.VerificationCode;
import com.calnovo.customer.models.corporate_pass.AutoRenew;
import com.calnovo.customer.models.corporate_pass.MonthlyOfferingDetail;
import com.calnovo.customer.models.corporate_pass.MonthlyOfferingRequest;
import com.calnovo.customer.models.corporate_pass.OfferingDetail;
import com.calnovo.customer.models.corporate_pass.RouteDetail;
import com.calnovo.customer.models.corporate_pass.RouteRequest;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

import rx.Observable;

public interface CorporateApi {

    @NonNull
    @GET("/corporate_customers/company_details")
    Observable<CompanyDetailsResponse> getCompanyDetails();

    /**
     * Same monthly_offering GET as the next overload, plus check_in_time and check_out_time.
     * customer_pass is a primitive boolean, so it is always sent, as true or false.
     */
    @NonNull
    @GET("/corporate_customers/monthly_offering")
    Observable<MonthlyOfferingDetail> getMonthlyOfferings(@NonNull @Query("route_group_id") String route_group_id,
                                                          @NonNull @Query("pickup_stop_id") String pickup_stop_id,
                                                          @NonNull @Query("drop_stop_id") String drop_stop_id,
                                                          @NonNull @Query("offering_price_rule_id") String offering_price_rule_id,
                                                          @NonNull @Query("check_in_time") String check_in_time,
                                                          @NonNull @Query("check_out_time") String check_out_time,
                                                          @Query("customer_pass") boolean isCadPass);

    /**
     * Carries no check-in or check-out times. The POST overload further down reaches the same path
     * with a MonthlyOfferingRequest body instead of query parameters.
     */
    @NonNull
    @GET("/corporate_customers/monthly_offering")
    Observable<MonthlyOfferingDetail> getMonthlyOfferings(@NonNull @Query("route_group_id") String route_group_id,
                                                          @NonNull @Query("pickup_stop_id") String pickup_stop_id,
                                                          @NonNull @Query("drop_stop_id") String drop_stop_id,
                                                          @NonNull @Query("offering_price_rule_id") String offering_price_rule_id,
                                                          @Query("customer_pass") boolean isCadPass);

    /**
     * The only getOfferings overload on the offerings path and the only one without customer_pass;
     * the other three go to customer_offerings.
     */
    @NonNull
    @GET("/corporate_customers/offerings")
    Observable<OfferingDetail> getOfferings(@NonNull @Query("route_group_id") String route_group_id,
                                            @NonNull @Query("pickup_stop_id") String pickup_stop_id,
                                            @NonNull @Query("drop_stop_id") String drop_stop_id);

    @NonNull
    @GET("/corporate_customers/customer_offerings")
    Observable<OfferingDetail> getOfferings(@NonNull @Query("route_group_id") String route_group_id,
                                            @NonNull @Query("pickup_stop_id") String pickup_stop_id,
                                            @NonNull @Query("drop_stop_id") String drop_stop_id,
                                            @Query("customer_pass") boolean isCadPass);

    /**
     * Five parameters keep this apart from the four-parameter overload, but all four ids are
     * Strings, so arguments passed in the wrong order still compile and send the wrong ids.
     */
    @NonNull
    @GET("/corporate_customers/customer_offerings")
    Observable<OfferingDetail> getOfferings(@NonNull @Query("route_group_id") String route_group_id,
                                            @NonNull @Query("return_route_group_id") String return_route_group_id,
                                            @NonNull @Query("pickup_stop_id") String pickup_stop_id,
                                            @NonNull @Query("drop_stop_id") String drop_stop_id,
                                            @Query("customer_pass") boolean isCadPass);

    /**
     * Sends only the customer_pass flag, with no route or stop filters.
     */
    @NonNull
    @GET("/corporate_customers/customer_offerings")
    Observable<OfferingDetail> getOfferings(@Query("customer_pass") boolean isCadPass);
    /**
     * GET form of the price calculation. selected_value_packs travels as one query string, so the
     * caller must encode any selection into it first. getCalculatePassPrice POSTs to the same path
     * with a body instead.
     */
    @NonNull
    @GET("/corporate_customers/calculate_price")
    Observable<PassPrice> calculatePrice(@NonNull @Query("route_group_id") String route_group_id,
                                              @NonNull @Query("pickup_stop_id") String pickup_stop_id,
                                              @NonNull @Query("drop_stop_id") String drop_stop_id,
                                              @NonNull @Query("offering_price_rule_id") String offering_price_rule_id,
                                              @NonNull @Query("selected_value_packs") String selected_value_packs);

    /**
     * Told apart from the GET overloads by its single body parameter, which the Retrofit converter
     * serialises.
     */
    @NonNull
    @POST("/corporate_customers/monthly_offering")
    Observable<MonthlyOfferingDetail> getMonthlyOfferings(@NonNull @Body MonthlyOfferingRequest request);

    /**
     * Both getMonthList overloads use this path. This one also sends rolling_pass, and the next
     * leaves that key out of the URL entirely.
     */
    @GET("/corporate_customers/allowed_monthly_passes")
    Observable<OfferingMonth> getMonthList(@Query("customer_pass") boolean isCadPass,
                                           @Query("rolling_pass") boolean is_rolling_pass);
    @GET("/corporate_customers/allowed_monthly_passes")
    Observable<OfferingMonth> getMonthList(@Query("customer_pass") boolean isCadPass);


    @NonNull
    @POST("/corporate_customers/route_request")
    Observable<Message> requestRoute(@NonNull @Body RouteRequest request);

    /**
     * These keys are pickup_stop_point_id and drop_stop_point_id, not the pickup_stop_id and
     * drop_stop_id used by the offering calls.
     */
    @NonNull
    @GET("/corporate_customers/all_routes")
    Observable<List<RouteDetail>> getAllRoutes(@NonNull @Query("pickup_stop_point_id") String pickup_stop_point_id,
                                               @NonNull @Query("drop_stop_point_id") String drop_stop_point_id);

    /**
     * POST counterpart of calculatePrice on the same path, with the selections in a
     * MonthlyOfferingPassPrice body.
     */
    @POST("/corporate_customers/calculate_price")
    Observable<PassPrice> getCalculatePassPrice(@Body MonthlyOfferingPassPrice monthlyOfferingPassPrice);

    @NonNull
    @PUT("/corporate_customers/verify_code")
    Observable<Message> verifyCode(@NonNull @Body VerificationCode verificationCode);

    /**
     * The body is a bare String, so its encoding depends on the converter the Retrofit instance is
     * built with, not on this declaration.
     */
    @NonNull
    @PUT("/corporate_customers/resend_verification_code")
    Observable<Message> resendVerificationCode(@Body String body);

    @NonNull
    @PUT("/corporate_customers/auto_renew")
    Observable<Message> autoRenew(@NonNull @Body AutoRenew autoRenew);

    /**
     * Takes the same kind of redeemInstance String body as renewPass below, but uses PUT and
     * returns only a Message.
     */
    @NonNull
    @PUT("/corporate_customers/discontinue")
    Observable<Message> discontinue(@NonNull @Body String redeemInstance);

    /**
     * Unlike discontinue, this uses POST and returns a PassDetails model for the renewed pass.
     */
    @NonNull
    @POST("/corporate_customers/renew_pass")
    Observable<PassDetails> renewPass(@NonNull @Body String redeemInstance);

    @NonNull
    @PUT("/corporate_customers/update_corporate_email")
    Observable<Message> updateCorporateEmail(@NonNull @Body UpdateEmail updateEmail);

    @POST("/corporate_customers/trip_info")
    @NonNull
    Observable<Message> tripInfo(@NonNull @Body TripInfo tripInfo);

    /**
     * Sends the same PassInfo body as createPass, but by PUT to edit_pass, and gets back only a
     * Message.
     */
    @PUT("/corporate_customers/edit_pass")
    @NonNull
    Observable<Message> edit(@NonNull @Body PassInfo passInfo);

    @POST("/corporate_customers/register")
    @NonNull
    Observable<Message> register(@NonNull @Body PassRegister passRegister);

    /**
     * POST with a PassInfo body; the response is a PassInfoResponse, not the Message that edit
     * returns.
     */
    @POST("/corporate_customers/create_pass")
    @NonNull
    Observable<PassInfoResponse> createPass(@NonNull @Body PassInfo passInfo);

    /**
     * Looks up routes from one position to a known destination point. The coordinates are
     * primitive doubles, so both are always sent.
     */
    @NonNull
    @GET("/corporate_customers/available_routes")
    Observable<List<SelectStopsContent.Route>> getAvailableRoute(@Query("latitude")double latitude,
                                                                 @Query("longitude")double longitude,
                                                                 @NonNull @Query("destination_point_id")String destination_point_id);

    /**
     * Same method name, but a different path: it matches on pickup and drop coordinates and also
     * sends the customer_pass flag.
     */
    @NonNull
    @GET("/corporate_customers/pickup_dest_lat_long_routes")
    Observable<List<SelectStopsContent.Route>> getAvailableRoute(@Query("pickup_latitude")double pickup_latitude,
                                                                 @Query("pickup_longitude")double pickup_longitude,
                                                                 @Query("drop_latitude")double drop_latitude,
                                                                 @Query("drop_longitude")double drop_longitude,
                                                                 @Query("customer_pass")boolean isCadPass);

}
