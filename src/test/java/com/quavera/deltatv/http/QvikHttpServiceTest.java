/*
 * Exercises the shared HTTP service end to end against local TestServer instances: JSON GET and
 * POST, how failures map onto QvikException subclasses, refusal to overwrite a download, cookie
 * persistence and sharing with the WebView CookieManager, and scoping of URL credentials. Each
 * request reports through an Answer, and the test thread blocks on its future, so the asynchronous
 * callbacks become ordinary assertions. A restart is simulated by clearing the service singleton
 * through reflection and running a freshly injected WebServiceWrapper.init. After that,
 * getInstance must yield a service whose cookies come from the cookie file in the cache directory.
 */
package com.quavera.deltatv.http;

import android.webkit.CookieManager;

import com.quavera.deltatv.AppTestBase;
import com.quavera.deltatv.MainApplication;
import com.quavera.deltatv.Portal;
import com.quavera.deltatv.TestServer;
import com.quavera.deltatv.exception.QvikException;
import com.quavera.deltatv.service.WebServiceWrapper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import cz.msebera.android.httpclient.message.BasicNameValuePair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class QvikHttpServiceTest extends AppTestBase {

    /** Collects what a request hands its listener. */
    static class Answer implements HttpJSONListener, HttpDownloadListener {
        final CompletableFuture<Object> result = new CompletableFuture<>();

        @Override
        public void handleSuccessJsonResponse(JSONObject json) {
            result.complete(json);
        }

        @Override
        public void handleFileReady(String path) {
            result.complete(path);
        }

        @Override
        public void handleErrorResponse(QvikException failure) {
            result.complete(failure);
        }

        /**
         * Waits at most ten seconds, so a request that never reports throws TimeoutException and
         * fails the test instead of hanging it.
         */
        Object get() throws Exception {
            return result.get(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void jsonRequestsAndTheirErrors() throws Exception {
        RuntimeEnvironment.getApplication();
        QvikHttpServiceInterface http = QvikHttpService.getInstance();
        try (TestServer server = new TestServer()) {
            // Registers four routes by chained calls: two JSON bodies with the default status, a
            // 503 that still carries a JSON body, and an HTML page served as a success.
            server.serve("/epg", "{\"channels\": 2}")
                    .serve("/login", "{\"ok\": true}")
                    .serve("/busy", 503, "{\"retry\": 30}".getBytes())
                    .serve("/html", "<html>maintenance</html>");

            Answer epg = new Answer();
            http.getJSON(server.url("/epg"), epg);
            assertEquals(2, ((JSONObject) epg.get()).getInt("channels"));

            Answer login = new Answer();
            http.postJSON(server.url("/login"), Collections.singletonList(new BasicNameValuePair("user", "anna")), login);
            assertTrue(((JSONObject) login.get()).getBoolean("ok"));

            Answer busy = new Answer();
            http.getJSON(server.url("/busy"), busy);
            // A non-success status reaches handleErrorResponse as ErrorStatusException, carrying
            // the numeric status and the raw body text rather than parsed JSON; 503 counts as a
            // 5xx response.
            QvikException.ErrorStatusException error = (QvikException.ErrorStatusException) busy.get();
            assertEquals(503, error.status);
            assertTrue(error.is5xxResponse());
            assertEquals("{\"retry\": 30}", error.body);

            Answer html = new Answer();
            // A success whose body is not JSON is reported as ParseException instead of reaching
            // handleSuccessJsonResponse.
            http.getJSON(server.url("/html"), html);
            assertTrue(html.get() instanceof QvikException.ParseException);

            Answer malformed = new Answer();
            // The URL holds a space and points at port 1. getJSON must not throw here, since the
            // failure is expected as a RequestException delivered through the same listener.
            http.getJSON("http://127.0.0.1:1/a b", malformed);
            assertTrue(malformed.get() instanceof QvikException.RequestException);
        }
    }

    @Test
    public void aDownloadNeverOverwritesAFile() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        try (TestServer server = new TestServer()) {
            server.serve("/clip.bin", "0123456789");
            File file = new File(app.getCacheDir(), "clip.bin");
            Answer first = new Answer();
            QvikHttpService.getInstance().downloadFile(server.url("/clip.bin"), file, first);
            assertEquals(file.getAbsolutePath(), first.get());
            assertEquals(10, file.length());

            Answer second = new Answer();
            QvikHttpService.getInstance().downloadFile(server.url("/clip.bin"), file, second);
            assertTrue(second.get() instanceof QvikException.FileExeption);
            // The second download fails with FileExeption while the server still counts one hit,
            // so the existing file is detected before any request is sent.
            assertEquals(1, server.hits("/clip.bin"));
        }
    }

    @Test
    public void cookiesAreKeptAcrossARestartAndSharedWithTheWebView() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        try (TestServer server = new TestServer()) {
            server.serve("/login", "{\"ok\": true}", "Set-Cookie", "sid=abc123; Path=/")
                    .serve("/profile", "{\"name\": \"anna\"}");
            Answer login = new Answer();
            QvikHttpService.getInstance().getJSON(server.url("/login"), login);
            login.get();
            // A cookie set on a service response must be visible to the WebView's CookieManager
            // for the same server URL.
            String webCookies = CookieManager.getInstance().getCookie(server.url("/"));
            assertNotNull(webCookies);
            assertTrue(webCookies, webCookies.contains("sid=abc123"));
            File cookies = new File(app.getCacheDir(), "cookies/cookies.dat");
            // The cookie file appears asynchronously, so await polls until it exists. The short
            // pause then gives the write time to finish before the restart below reads the file.
            await(cookies::exists);
            Thread.sleep(200);

            // Clearing the private static singleton by reflection lets the reinitialised wrapper
            // build a new service, which must load its cookies from disk rather than from memory.
            ReflectionHelpers.setStaticField(QvikHttpService.class, "instance", null);
            WebServiceWrapper restarted = new WebServiceWrapper();
            app.getInjector().injectMembers(restarted);
            restarted.init();
            assertFalse(QvikHttpService.getInstance().getCookieStore().getCookies().isEmpty());
            Answer profile = new Answer();
            QvikHttpService.getInstance().getJSON(server.url("/profile"), profile);
            profile.get();
            // The server records the Cookie header per path, so this proves the restored cookie,
            // and only it, goes out with the next request.
            assertEquals("sid=abc123", server.cookies.get("/profile"));
        }
    }

    @Test
    public void urlCredentialsAreGivenOnlyToTheirOwnHost() throws Exception {
        RuntimeEnvironment.getApplication();
        try (TestServer portal = new TestServer(); TestServer other = new TestServer()) {
            portal.serve("/epg", "{\"channels\": 2}");
            // The second server answers 401 with a Basic challenge, which invites any client
            // holding credentials to send them.
            other.serve("/private", 401, "{}".getBytes(), "WWW-Authenticate", "Basic realm=\"other\"");
            Answer epg = new Answer();
            // Credentials are put in the user-info part of the first server's URL only.
            QvikHttpService.getInstance().getJSON(portal.url("/epg").replace("http://", "http://anna:secret@"), epg);
            epg.get();

            Answer denied = new Answer();
            QvikHttpService.getInstance().getJSON(other.url("/private"), denied);
            assertEquals(401, ((QvikException.ErrorStatusException) denied.get()).status);
            // No Authorization header reached the other server, so credentials taken from one URL
            // are not replayed in answer to another server's challenge.
            assertNull(other.authorizations.get("/private"));
        }
    }

    @Test
    public void anAfternoonExpiryHoldsAndClearedCookiesStayCleared() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        TimeZone zone = TimeZone.getDefault();
        // A zone where it is now 15:00, so the cookie below expires at about 16:00.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Worked example: at 03 UTC the offset is 15 - 3 = 12, giving GMT+12:00, where it is
        // 15:00. At 00 UTC, 15 exceeds 14, so 15 - 24 = -9 is used instead, giving GMT-09:00.
        // Offsets thus stay between -9 and +14.
        int offset = 15 - utcHour > 14 ? 15 - utcHour - 24 : 15 - utcHour;
        // %+03d always writes a sign and at least two digits, so 12 becomes +12 and -9 becomes
        // -09.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
        try (TestServer server = new TestServer()) {
            // The expiry uses the dashed cookie date form with a two-digit year, written in UTC
            // and set one hour (3600000 ms) ahead. The WebView check below fails if this date is
            // treated as already past.
            SimpleDateFormat http = new SimpleDateFormat("EEE, dd-MMM-yy HH:mm:ss 'GMT'", Locale.US);
            http.setTimeZone(TimeZone.getTimeZone("UTC"));
            String expires = http.format(new Date(System.currentTimeMillis() + 3600000));
            server.serve("/login", "{\"ok\": true}", "Set-Cookie", "sid=abc123; Path=/; Expires=" + expires);
            Answer login = new Answer();
            QvikHttpService.getInstance().getJSON(server.url("/login"), login);
            login.get();
            String webCookies = CookieManager.getInstance().getCookie(server.url("/"));
            assertTrue(webCookies, webCookies != null && webCookies.contains("sid=abc123"));

            File cookies = new File(app.getCacheDir(), "cookies/cookies.dat");
            await(cookies::exists);
            Thread.sleep(200);
            // The clear is followed by a pause and a restart, so the test checks that clearing
            // reaches the cookie file and not only the in-memory store.
            QvikHttpService.getInstance().clearCookiesStore();
            Thread.sleep(200);
            ReflectionHelpers.setStaticField(QvikHttpService.class, "instance", null);
            WebServiceWrapper restarted = new WebServiceWrapper();
            app.getInjector().injectMembers(restarted);
            restarted.init();
            assertTrue(QvikHttpService.getInstance().getCookieStore().getCookies().isEmpty());
        } finally {
            // Restores the JVM default zone even on failure, because the setting is process-wide
            // and would otherwise leak into later tests.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void urlConnectionCookiesAreTheWebViewsCookies() throws Exception {
        // Once Portal.open has run, plain HttpURLConnection requests are expected to share cookies
        // with CookieManager in both directions.
        Portal.open();
        try (TestServer server = new TestServer()) {
            server.serve("/hello", "hi", "Set-Cookie", "lang=nl; Path=/").serve("/again", "hi");
            HttpURLConnection hello = (HttpURLConnection) new URL(server.url("/hello")).openConnection();
            assertEquals(200, hello.getResponseCode());
            hello.disconnect();
            // A Set-Cookie on a URLConnection response must be stored in CookieManager.
            assertTrue(CookieManager.getInstance().getCookie(server.url("/")).contains("lang=nl"));

            // A cookie placed straight into CookieManager must go out on the next URLConnection
            // request, together with the one the server set.
            CookieManager.getInstance().setCookie(server.url("/"), "theme=dark");
            HttpURLConnection again = (HttpURLConnection) new URL(server.url("/again")).openConnection();
            assertEquals(200, again.getResponseCode());
            again.disconnect();
            assertTrue(server.cookies.get("/again").contains("lang=nl"));
            assertTrue(server.cookies.get("/again").contains("theme=dark"));
        }
    }
}
