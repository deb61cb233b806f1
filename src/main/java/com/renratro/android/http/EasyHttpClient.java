package com.renratro.android.http;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

/**
 * The HTTP client of the server modules. The cookie store members let a follow-up client share
 * the session cookies of the previous one.
 */
public class EasyHttpClient extends DefaultHttpClient {

	public EasyHttpClient(HttpParams params) {
		super(params);
	}

	public CookieStore doGetCookieStore() {
		return getCookieStore();
	}

	public void doSetCookieStore(CookieStore cookieStore) {
		setCookieStore(cookieStore);
	}
}
