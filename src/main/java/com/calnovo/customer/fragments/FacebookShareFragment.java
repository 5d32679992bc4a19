/*
 * Wraps the Facebook share dialog in a fragment. onCreate initializes the SDK and creates a
 * callback manager and a dialog bound to this fragment, so onCreate must run before share.
 * onActivityResult passes results to the callback manager. share builds link content and shows it
 * when the dialog supports that content type.
 */
package com.calnovo.customer.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

public class FacebookShareFragment extends Fragment {
    private CallbackManager callbackManager;
    private ShareDialog shareDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(getActivity());
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The callback manager sees the share dialog's result only through this forwarding.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shares a link through the Facebook share dialog.
     * @return whether the share dialog can show link content
     */
    public boolean share(@NonNull final String title, @NonNull final String url, @NonNull final String imageUrl) {
        // This returns true whenever link content is supported, even if no activity is attached
        // and nothing is shown.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            // The title fills both the content description and the content title.
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentDescription(title)
                    .setContentTitle(title)
                    .setContentUrl(Uri.parse(url))
                    .setImageUrl(Uri.parse(imageUrl))
                    .build();

            if (getActivity() != null) {
                shareDialog.show(linkContent);
            }

            return true;
        }

        return false;
    }

}
