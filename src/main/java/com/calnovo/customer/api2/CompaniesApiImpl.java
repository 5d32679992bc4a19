/*
 * Decorates a Retrofit proxy of CompaniesApi: getCompanies and getOffices pass straight through,
 * while getPassTerms turns one specific server error into PassNotCreated so callers can tell that
 * case apart.
 */
package com.calnovo.customer.api2;

import android.support.annotation.NonNull;

import com.calnovo.customer.api2.errors.corporate_pass.PassNotCreated;
import com.calnovo.customer.models.Company;
import com.calnovo.customer.models.Office;
import com.calnovo.customer.models.PassTerms;

import java.util.List;

import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.http.Path;

import rx.Observable;

class CompaniesApiImpl implements CompaniesApi {

    /**
     * Compared with equals, so it must match the server's message exactly, including case.
     */
    private static final String ERROR_PASS_NOT_CREATED = "Corporate pass is not yet created";

    private final CompaniesApi companiesApi;

    public CompaniesApiImpl(@NonNull Retrofit retrofit) {
        // The proxy comes from the Retrofit instance passed in, so it shares that instance's
        // client, converters and scheduler.
        companiesApi = retrofit.create(CompaniesApi.class);
    }

    @NonNull
    @Override
    public Observable<List<Company>> getCompanies(boolean globalList) {
        return companiesApi.getCompanies(globalList);
    }

    @NonNull
    @Override
    public Observable<PassTerms> getPassTerms() {
        return companiesApi.getPassTerms()
                .onErrorResumeNext(e -> {
                    // Example: a 404 whose error message equals ERROR_PASS_NOT_CREATED becomes
                    // PassNotCreated; a 404 with another message, or a 500, passes through
                    // unchanged.
                    if (e instanceof HttpException) {
                        HttpException exception = (HttpException) e;
                        if (exception.response() != null
                                && exception.response().code() == 404
                                && ERROR_PASS_NOT_CREATED.equals(CorporateApiImpl.getErrorMessage(exception.response().errorBody()))) {
                            return Observable.error(new PassNotCreated());
                        }
                    }
                    return Observable.error(e);
                });
    }

    @NonNull
    @Override
    public Observable<List<Office>> getOffices(@Path("id") int id) {
        return companiesApi.getOffices(id);
    }
}
