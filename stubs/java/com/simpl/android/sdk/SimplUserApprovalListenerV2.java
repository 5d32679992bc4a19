// Stand-in for the Simpl pay-later SDK listener com.simpl.android.sdk.SimplUserApprovalListenerV2
// (not served here).
package com.simpl.android.sdk;

public interface SimplUserApprovalListenerV2 {
    void onSuccess(boolean isUserApproved, String buttonText, boolean showSimplIntroduction);

    void onError(Throwable throwable);
}
