/*
 * Wraps a single auto-renew flag that Gson maps to the JSON key auto_renew, with equality and hash
 * based only on that flag, so any two instances with the same value are interchangeable in sets
 * and maps.
 */
package com.calnovo.customer.models.corporate_pass;

import com.google.gson.annotations.SerializedName;

public class AutoRenew {
    @SerializedName("auto_renew")
    private boolean isAutoRenew;

    public AutoRenew(boolean isAutoRenew) {
        this.isAutoRenew = isAutoRenew;
    }

    public boolean isAutoRenew() {
        return isAutoRenew;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AutoRenew autoRenew = (AutoRenew) o;

        return isAutoRenew == autoRenew.isAutoRenew;

    }

    @Override
    public int hashCode() {
        return (isAutoRenew ? 1 : 0);
    }
}
