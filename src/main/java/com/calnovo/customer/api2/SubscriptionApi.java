package com.calnovo.customer.api2;

import com.calnovo.customer.models.MembershipRequest;
import com.calnovo.customer.models.SubscriptionHistory;
import com.calnovo.customer.models.ValuePack;
import com.calnovo.customer.models.wallet.WalletSubscription;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

import rx.Observable;

/**
 * Membership and value pack endpoints. The plan id in buy is a path segment that Retrofit
 * URL-encodes. The MembershipRequest body is serialized by the configured converter. The
 * value_packs list comes back as WalletSubscription items, not ValuePack.
 */
public interface SubscriptionApi {

    /**
     * Fetch all subscription history of user
     *
     * @return {@link SubscriptionHistory}
     */
    @GET("/membership_plans/history_displayable")
    Observable<SubscriptionHistory> getSubscriptionHistory();

    /**
     * Get active value pack of Current User
     *
     * @return {@link ValuePack}
     */
    @GET("/customers/membership")
    Observable<ValuePack> getActiveSubscription();

    /**
     * Get List of all value packs
     *
     * @return list of {@link WalletSubscription}
     */
    @GET("/membership_plans/value_packs")
    Observable<List<WalletSubscription>> getWalletSubscriptions();

    /**
     * Subscribe to a membership plan
     *
     * @param membershipPlanId Id of membership package
     * @param request          {@link com.calnovo.customer.models.MembershipRequest} request body to subscribe
     * @return information {@link ValuePack}
     */
    @POST("/membership_plans/{id}/buy")
    Observable<ValuePack> subscribeForMembership(@Path("id") String membershipPlanId, @Body MembershipRequest request);
}
