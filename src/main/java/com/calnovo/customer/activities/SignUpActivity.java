/*
 * Shows the sign-up layout through the ContentView annotation. onCreate only runs the base
 * activity's setup.
 */
package com.calnovo.customer.activities;

import android.os.Bundle;

import com.calnovo.customer.R;

import roboguice.inject.ContentView;

@ContentView(R.layout.activity_sign_up)
public class SignUpActivity extends BaseCustomerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
}
