/*
 * Retrofit declarations for one cab trip's stop points and passengers, each taking the trip id as
 * a path segment; passengers come in two forms, a plain string list and a ContractDetails from the
 * passengers_v2 endpoint.
 */
package com.calnovo.customer.api2;

import com.calnovo.customer.models.contract.ContractDetails;
import com.calnovo.entity.Stop;

import java.util.ArrayList;
import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Path;

import rx.Observable;

public interface CabTripsApi {

    @GET("/cab_trips/{id}/stop_points")
    Observable<List<Stop>> getStopPoints(@Path("id") String id);

    @GET("/cab_trips/{id}/passengers")
    Observable<ArrayList<String>> getTripCustomers(@Path("id") String id);

    @GET("/cab_trips/{id}/passengers_v2")
    Observable<ContractDetails> getTripCustomersV2(@Path("id") String id);

}
