/*
 * Reads changed stop points from one GET path, either with no query or narrowed by city and by a
 * version id sent as query parameters.
 */
package com.calnovo.customer.api2;

import com.calnovo.customer.models.DeltaTransitData;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public interface DeltaTransitDataApi {
    @GET("/stop_points/changed_stop_points")
    Observable<DeltaTransitData> getAllTransitData();

    @GET("/stop_points/changed_stop_points")
    Observable<DeltaTransitData> getDeltaTransitData(@Query("city") String city,
                                                     @Query("version_id") int versionId);
}
