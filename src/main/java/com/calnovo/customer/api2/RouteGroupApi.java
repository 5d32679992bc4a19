/*
 * Declares a Retrofit GET call fetching a city's routes, with a display_on_app flag, as an RxJava
 * Observable.
 */
package com.calnovo.customer.api2;

import com.calnovo.entity.RouteNew;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public interface RouteGroupApi {
    @GET("/route_groups/get_routes")
    Observable<List<RouteNew>> getAllRoutes(@Query("city") String city, @Query("display_on_app") boolean onApp);
}
