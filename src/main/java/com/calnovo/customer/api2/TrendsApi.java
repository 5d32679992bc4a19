/*
 * Declares Retrofit POST calls that send an event payload either to a path built from the event
 * name or to a fixed event path.
 */
package com.calnovo.customer.api2;

import android.support.annotation.NonNull;

import com.calnovo.customer.analytics.trends.Payload;

import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

import rx.Observable;

public interface TrendsApi {
    @POST("/api/v1/{event}")
    @NonNull
    Observable<Payload.Response> postEvent(@Path("event") String event, @Body Object payload);

    @POST("/api/v1/event")
    @NonNull
    Observable<Payload.Response> postEventWithGP(@Body Object payload);
}
