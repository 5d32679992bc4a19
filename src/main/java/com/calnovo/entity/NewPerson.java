/*
 * Keeps one shared, lazily created NewPerson that holds a fresh Customer and the signup results
 * gathered around it. getInstance creates it on the first call and returns the same object until
 * destroy clears the reference; the next getInstance then starts over with an empty Customer and
 * default fields.
 */
package com.calnovo.entity;

import java.io.Serializable;

public class NewPerson implements Serializable{
	
	public Customer customer;
	public String type = "";
	public String token = "";
	public String oauthType = "";
	public String profileCreatedContent = "";
	public boolean isReferrerCodeInvalid=false;
	public String sessionConnectResponse="";
	public int statusCode = 0;
	private static NewPerson mNewPerson = null;
	
	private NewPerson(){
		customer = new Customer();
	}
	
	public static NewPerson getInstance(){
		if(mNewPerson==null){
			mNewPerson = new NewPerson();
		}
		return mNewPerson;
	}

	public static void destroy(){
		mNewPerson=null;
	}

	@Override
	public String toString() {
		return "NewPerson{" + "customer=" + customer.toString() + ", token='" + token + '\''
				+ ", oauthType='" + oauthType + '\'' + ", profileCreatedContent='" + profileCreatedContent + '\''
				+ ", isReferrerCodeInvalid=" + isReferrerCodeInvalid + ", sessionConnectResponse='" + sessionConnectResponse + '\''
				+ ", statusCode=" + statusCode
				+ '}';
	}
}
