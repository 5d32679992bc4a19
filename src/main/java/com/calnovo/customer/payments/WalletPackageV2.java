/*
 * Gson model for a response with a "meta" object and a "data" list of WalletPackage entries,
 * exposed unchanged through two getters.
 */
package com.calnovo.customer.payments;

import com.google.gson.annotations.SerializedName;
import com.calnovo.customer.models.wallet.WalletPackage;

import java.util.List;

public class WalletPackageV2 {


    @SerializedName("meta")
    private WalletPackageMeta walletPackageMeta;
    @SerializedName("data")
    private List<WalletPackage> walletPackageList;

    public List<WalletPackage> getWalletPackageList() {
        return walletPackageList;
    }

    public WalletPackageMeta getWalletPackageMeta() {
        return walletPackageMeta;
    }

}
