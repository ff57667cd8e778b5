/*
 * Keeps a serializable list of wrapped cookies for the HTTP service's cookie file, adding each
 * cookie at most once.
 */
package com.quavera.deltatv.http;

import cz.msebera.android.httpclient.cookie.Cookie;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SerializedCookieStore implements Serializable {
	private static final long serialVersionUID = -93746648892622565L;
	private List<SerializedCookie> cookieList = new ArrayList<SerializedCookie>();

	public SerializedCookieStore(){}

	public void addCookie(Cookie cookie) {
		SerializedCookie sCookie = new SerializedCookie(cookie);
		// contains relies on SerializedCookie.equals, so that method decides what counts as a
		// duplicate.
		if(!cookieList.contains(sCookie))
			cookieList.add(sCookie);
	}

	public List<SerializedCookie> getCookieList() {
		return cookieList;
	}
}
