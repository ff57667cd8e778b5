/*
 * Bridges java.net cookie handling onto the WebView cookie jar. put writes each Set-Cookie value
 * of a response into that jar, and get reads the jar back as one Cookie header for the next
 * request. The CookieStore given to the constructor goes to the superclass, but neither override
 * reads or writes it.
 */
package com.quavera.deltatv;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The java.net cookie handler of the app. Cookies live in the WebView's CookieManager, so
 * HttpURLConnection requests and the portal share them both ways.
 */
public class WebkitCookieManagerProxy extends CookieManager {
    private final android.webkit.CookieManager webkitCookieManager;

    public WebkitCookieManagerProxy(CookieStore store, CookiePolicy cookiePolicy) {
        super(store, cookiePolicy);
        webkitCookieManager = android.webkit.CookieManager.getInstance();
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        // Without a URL or headers there is nothing to store.
        if (uri == null || responseHeaders == null) {
            return;
        }
        String url = uri.toString();
        for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
            String name = header.getKey();
            // HttpURLConnection keys the status line with a null name, hence the null check;
            // header names are compared case-insensitively.
            if (name != null && (name.equalsIgnoreCase("Set-Cookie") || name.equalsIgnoreCase("Set-Cookie2"))) {
                for (String cookie : header.getValue()) {
                    webkitCookieManager.setCookie(url, cookie);
                }
            }
        }
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
        // Gives all cookies for the URL as one string, or null when there are none.
        String cookie = webkitCookieManager.getCookie(uri.toString());
        if (cookie == null) {
            // An empty map adds no Cookie header to the request.
            return Collections.emptyMap();
        }
        return Collections.singletonMap("Cookie", Collections.singletonList(cookie));
    }
}
