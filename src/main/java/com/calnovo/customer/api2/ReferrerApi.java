package com.calnovo.customer.api2;

import com.calnovo.customer.api.ReferrerInvitee;
import com.calnovo.customer.models.Referral;
import com.calnovo.customer.models.Status;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

/**
 * Referral endpoints. The code is sent as a query value, which Retrofit URL-encodes.
 * getReferrerInfo lives under /ref, not /customers.
 */
public interface ReferrerApi {

    /**
     * Check if referral code is valid or not
     *
     * @param code referral code
     * @return {@link Status}
     */
    @GET("/customers/check_referral")
    Observable<Status> getCodeValidation(@Query("code") String code);

    /**
     * Fetch Referral History
     *
     * @return list of {@link Referral}
     */
    @GET("/customers/referral_history")
    Observable<List<Referral>> getReferralHistroy();
    /**
     * Get Referral Information
     *
     * @return {@link ReferrerInvitee}
     */
    @GET("/ref/my-info")
    Observable<ReferrerInvitee> getReferrerInfo();

}
