/*
 * Turns a cookie into a plain serializable value and back. The constructor reads seven attributes,
 * and getCookie rebuilds a BasicClientCookie from them. equals and hashCode use the same four
 * fields, so sets and maps treat two copies that differ only in expiry, secure flag or version as
 * one cookie.
 */
package com.quavera.deltatv.http;

import cz.msebera.android.httpclient.cookie.Cookie;
import cz.msebera.android.httpclient.impl.cookie.BasicClientCookie;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializable copy of a cookie, as cookies.dat keeps it. Two copies are equal when name, value,
 * domain and path are.
 */
public class SerializedCookie implements Serializable {
    /**
     * A fixed value, so stored cookies keep reading back as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 5327445113190674523L;

    private final String name;
    private final String value;
    private final String domain;
    private final String path;
    private final Date expiryDate;
    private final boolean secure;
    private final int version;

    public SerializedCookie(Cookie cookie) {
        name = cookie.getName();
        value = cookie.getValue();
        domain = cookie.getDomain();
        path = cookie.getPath();
        expiryDate = cookie.getExpiryDate();
        secure = cookie.isSecure();
        version = cookie.getVersion();
    }

    /**
     * Builds a new cookie on each call; attributes beyond these seven are not carried over.
     */
    public Cookie getCookie() {
        BasicClientCookie cookie = new BasicClientCookie(name, value);
        cookie.setDomain(domain);
        cookie.setPath(path);
        cookie.setExpiryDate(expiryDate);
        cookie.setSecure(secure);
        cookie.setVersion(version);
        return cookie;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SerializedCookie)) {
            return false;
        }
        SerializedCookie other = (SerializedCookie) o;
        return equal(name, other.name) && equal(value, other.value)
                && equal(domain, other.domain) && equal(path, other.path);
    }

    @Override
    public int hashCode() {
        // Nulls print as "null": name a, value 1, no domain and path / hash the string
        // "a=1;null;/".
        return (name + "=" + value + ";" + domain + ";" + path).hashCode();
    }

    private static boolean equal(String a, String b) {
        // Two nulls count as equal.
        return a == null ? b == null : a.equals(b);
    }
}
