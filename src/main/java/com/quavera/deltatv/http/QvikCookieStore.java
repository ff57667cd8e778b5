/*
 * Cookie store whose getCookies copies the current cookies into a new list while holding the
 * instance lock, then returns that list read-only.
 */
package com.quavera.deltatv.http;

import cz.msebera.android.httpclient.cookie.Cookie;
import cz.msebera.android.httpclient.impl.client.BasicCookieStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QvikCookieStore extends BasicCookieStore {

	@Override
  public synchronized List<Cookie> getCookies() {
    //create defensive copy
    List<Cookie> list = new ArrayList<Cookie>();
    list.addAll(super.getCookies());
    return Collections.unmodifiableList(list);
  }	
}
