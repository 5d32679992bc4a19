/*
 * Checks a social login for a Customer through LoginManager and returns its RegistrationResponse,
 * or null, without storing anything.
 */
package com.calnovo.customer.api;

import android.content.Context;
import android.util.Log;

import com.google.inject.Inject;
import com.calnovo.api.DialogApiAsyncTask;
import com.calnovo.entity.Customer;

public class VerifySocialLoginTask extends DialogApiAsyncTask<RegistrationResponse> {

    private static final String TAG = "VerifySocialLoginTask";

	@Inject private LoginManager loginManager;
	
	private Customer customer;

	public VerifySocialLoginTask(Context context, Customer customer) {
		super(context);
		this.customer = customer;
	}

	@Override
	public RegistrationResponse call() throws Exception {
        RegistrationResponse registrationResponse = loginManager.verifySocialLogin(customer);
        // Logs whether the response is null, so "response=true" means no response came back.
        Log.d(TAG, "response=" + (registrationResponse == null));
		return registrationResponse;
	}

}
