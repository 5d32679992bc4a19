/*
 * Retrofit declarations for corporate companies, pass terms and a company's offices;
 * CompaniesApiImpl wraps a proxy of this same interface.
 */
package com.calnovo.customer.api2;

import android.support.annotation.NonNull;

import com.calnovo.customer.models.Company;
import com.calnovo.customer.models.Office;
import com.calnovo.customer.models.PassTerms;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface CompaniesApi {

    /**
     * Paths start with a slash, so Retrofit resolves them against the host root and drops any path
     * in the base URL.
     */
    @NonNull
    @GET("/companies/corporate_companies")
    Observable<List<Company>> getCompanies(@Query("global_list") boolean globalList);

    @NonNull
    @GET("/companies/pass_terms")
    Observable<PassTerms> getPassTerms();

    @NonNull
    @GET("/companies/{id}/offices")
    Observable<List<Office>> getOffices(@Path("id") int id);
}
