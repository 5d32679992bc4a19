/*
 * Retrofit GET call fetching countries and their cities as an RxJava Observable.
 */
package com.calnovo.customer.api2;

import com.calnovo.customer.models.Countries;

import retrofit2.http.GET;

import rx.Observable;

public interface TradeAreasApi {
    @GET("/tradeareas/country_cities")
    Observable<Countries> getCountries();
}
