/*
 * Fetches the FAQ list with one parameterless GET to app_faq.
 */
package com.calnovo.customer.api2;

import com.calnovo.customer.models.Faq;

import java.util.List;

import retrofit2.http.GET;

import rx.Observable;

public interface FaqsApi {
    @GET("/app_faq")
    Observable<List<Faq>> getFaqs ();
}
