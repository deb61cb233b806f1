/*
 * Holds one session's connection and account settings as plain fields, each with its own getter
 * and setter. No method reads another field or checks its input, so values can be set and read in
 * any order, and null is stored like any other value. Only the account identifier starts with a
 * value; every other field is null until its setter is called.
 */
package com.renratro.android.dao;

import java.util.Locale;

public class JabberServiceDao {
 
	private String mSessionId;
	private String mServerUrl;
	private String mPersistentServerUrl;
	/**
	 * Starts as "anonymous", so getAccountIdentifier returns that until setAccountIdentifier runs;
	 * passing null afterwards replaces it with null rather than restoring the default.
	 */
	private String mAccountIdentifier = "anonymous";
	private String mEndpointIdentifier;
	private String mDeviceIdentifier;
	private String mPhoneNumber;
	private String mPassword;
	private String mAppVersion;
	
	private String mEmail;
	/**
	 * Stays null until setLocale is called; the class never fills in a default locale.
	 */
	private Locale mLocale;
	private String mSpecialApplicationFeature;
	/**
	 * Kept as a String rather than a boolean, and this class never interprets it; callers decide
	 * what values mean.
	 */
	private String mNeedsProvisioning;
			
	public String getSessionId() {
		return mSessionId;
	}

	public void setSessionId(String sessionId) {
		mSessionId = sessionId;
	}

	public String getServerUrl() {
		return mServerUrl;
	}

	public void setServerUrl(String serverUrl) {
		mServerUrl = serverUrl;
	}

	public String getPersistentServerUrl() {
		return mPersistentServerUrl;
	}

	public void setPersistentServerUrl(String persistentServerUrl) {
		mPersistentServerUrl = persistentServerUrl;
	}

	public String getAccountIdentifier() {
		return mAccountIdentifier;
	}

	public void setAccountIdentifier(String accountIdentifier) {
		mAccountIdentifier = accountIdentifier;
	}

	public String getEndpointIdentifier() {
		return mEndpointIdentifier;
	}

	public void setEndpointIdentifier(String endpointIdentifier) {
		mEndpointIdentifier = endpointIdentifier;
	}
	
	public String getDeviceIdentifier() {
		return mDeviceIdentifier;
	}

	public void setDeviceIdentifier(String deviceIdentifier) {
		mDeviceIdentifier = deviceIdentifier;
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		mPhoneNumber = phoneNumber;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String password) {
		mPassword = password;
	}

	public String getAppVersion() {
		return mAppVersion;
	}

	public void setAppVersion(String appVersion) {
		mAppVersion = appVersion;
	}

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String email) {
		this.mEmail = email;
	}

	public Locale getLocale() {
		return mLocale;
	}

	public void setLocale(Locale locale) {
		this.mLocale = locale;
	}

	public String getSpecialApplicationFeature() {
		return mSpecialApplicationFeature;
	}

	public void setSpecialApplicationFeature(String specialApplicationFeature) {
		this.mSpecialApplicationFeature = specialApplicationFeature;
	}

	public String getNeedsProvisioning() {
		return mNeedsProvisioning;
	}

	public void setNeedsProvisioning(String needsProvisioning) {
		this.mNeedsProvisioning = needsProvisioning;
	}
}
