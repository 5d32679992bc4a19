/*
 * Wraps one registration id for Gson under the key "gcm_registration_id"; it is set only through
 * the constructor.
 */
package com.calnovo.entity;

import com.google.gson.annotations.SerializedName;

public class FcmRegistration {
	
	@SerializedName("gcm_registration_id")private String registrationId;
	
	
	public FcmRegistration(String registrationId) {
		this.registrationId = registrationId;
	}
	
	public String getRegistrationId() {
		return registrationId;
	}
	
}
