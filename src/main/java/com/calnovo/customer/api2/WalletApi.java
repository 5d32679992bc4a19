package com.calnovo.customer.api2;

import com.calnovo.customer.models.wallet.WalletPackage;
import com.calnovo.customer.payments.WalletPackageV2;

import java.util.List;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

/**
 * updateSimpleWallet returns the raw Retrofit Response, so callers must check the HTTP status
 * themselves. Null gateway, token or authorization values are omitted. recharge_amount is always
 * sent.
 */
public interface WalletApi {
    /**
     * Get List of all wallet packages
     *
     * @return list of {@link WalletPackage}
     */
    @GET("/wallets/packages")
    Observable<List<WalletPackage>> getWalletPackages();

    /**
     * Returns a single WalletPackageV2, not a list.
     */
    @GET("/wallets/packages_v2")
    Observable<WalletPackageV2> getWalletPackageV2();

    /**
     * add top up money
     *
     * @param rechargeAmount   amount to recharge
     * @param authorizationIds authorization value
     */
    @GET("/wallets/recharge")
    Observable<Response<Object>> updateSimpleWallet(@Query("recharge_amount") double rechargeAmount, @Query("gateway") String gateway,
                                                    @Query("transaction_token") String transactionToken, @Query("authorization") String authorizationIds);
}
