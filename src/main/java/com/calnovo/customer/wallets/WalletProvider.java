/*
 * Fetches the customer's wallet balances asynchronously and, when the response is usable, stores
 * them in PreferencesStorage and posts a MenuUtility.OnWalletUpdateEvent on the default EventBus.
 * sync() makes no request when no SSO token is saved. The Retrofit callback writes the total
 * balance and currency first, then the real and virtual split amounts when they are present, and
 * only then broadcasts all three values. A failed request changes nothing: the stored values keep
 * their previous contents and no event is sent.
 */
package com.calnovo.customer.wallets;

import android.util.Log;

import com.google.inject.Inject;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.models.wallet.Wallets;
import com.calnovo.customer.widgets.MenuUtility;

import de.greenrobot.event.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WalletProvider {

    private static final String TAG = "WalletProvider";
    @Inject
    private Api api;

    @Inject
    private LoginPreferences loginPreferences;

    @Inject
    private PreferencesStorage preferencesStorage;


    public void sync() {

        try {
            // With no stored SSO token, nothing is requested and no event is posted.
            if (loginPreferences.getSsoToken() == null) {
                return;
            }
            Call<Wallets> wallets = api.getCustomerApi().getWalletsNew();
            wallets.enqueue(new Callback<Wallets>() {
                @Override
                public void onResponse(Call<Wallets> call, Response<Wallets> response) {
                    Log.d("retr2", "x WalletProvider " + call.toString());
                    Log.d("retr2", "xx WalletProvider " + response.body() + "");
                    Wallets wallets = response.body();
                    // Retrofit gives a null body for non-success responses. In that case nothing
                    // is stored or posted.
                    if (wallets == null) {
                        return;
                    }
                    Wallets.Data balance = wallets.getBalance();
                    // The total balance gates everything after it. Without it, neither split
                    // amount is saved and no event goes out, even if real or virtual data exist.
                    if (balance == null) {
                        return;
                    }
                    Log.d(TAG, "set new wallet");
                    preferencesStorage.setWalletAmount(balance.getBalance());
                    preferencesStorage.setWalletCurrency(balance.getCurrency());
                    Wallets.Data real_balance = wallets.getRealBalance();
                    // The boolean picks the split slot: true is used for the real balance, false
                    // for the virtual one.
                    if (real_balance != null) {
                        preferencesStorage.setSplitWalletAmount(real_balance.getBalance(), true);
                    }
                    Wallets.Data virtual_balance = wallets.getVirtualBalance();
                    if (virtual_balance != null) {
                        preferencesStorage.setSplitWalletAmount(virtual_balance.getBalance(), false);
                    }

                    // Either split may be null here, and subscribers receive it as null.
                    MenuUtility.OnWalletUpdateEvent onWalletUpdateEvent = new MenuUtility.OnWalletUpdateEvent(balance
                            , real_balance, virtual_balance);

                    EventBus.getDefault().post(onWalletUpdateEvent);
                }

                // An empty failure handler leaves the stored wallet values untouched.
                @Override
                public void onFailure(Call<Wallets> call, Throwable t) {
                }
            });
        } catch (Exception e) {
            // Only exceptions thrown while building or enqueuing the call reach this handler. The
            // callback runs later, outside this try.
            e.printStackTrace();
        }
    }
}
