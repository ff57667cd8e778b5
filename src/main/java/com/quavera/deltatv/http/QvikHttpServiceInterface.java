package com.quavera.deltatv.http;

import android.content.Context;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.CookieStore;
import cz.msebera.android.httpclient.client.CredentialsProvider;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpRequestBase;
import cz.msebera.android.httpclient.cookie.Cookie;

import java.io.File;
import java.util.List;

/**
 * Interface defining HTTP client functionality.
 */
public interface QvikHttpServiceInterface {

    /**
     * Initalizer. Sets up Cookie management and HttpClient.
     * @param context Context used for initializing {@link android.webkit.CookieManager}
     */
    public void init(Context context);

    /**
     * Initalizer. Sets up Cookie management.
     * @param context Context used for initializing {@link android.webkit.CookieManager}
     * @param httpClient Used to set up the internal {@link HttpClient}
     */
    public void init(Context context, HttpClient httpClient);

    /**
     * Returns the CredentialsProvider holding HTTP credentials.
     * @return CredentialsProvider Holds HTTP credentials.
     */
    public CredentialsProvider getClientCredentialsProvider();

    /**
     * Gets all local store cookies
     * @return CookieStore
     */
    public CookieStore getCookieStore();

    /**
     * Downloads a file
     * @param url - URL of the file to download
     * @param file - File on this device where the file will be stored
     * @param downloadRecipient - Download listener
     */
    public void downloadFile(String url, File file, HttpDownloadListener downloadRecipient);

    /**
     *
     * @param url - URL of the get request
     * @param httpCaller - Listener for success and error responses
     */
    public void getJSON(String url, HttpJSONListener httpCaller);

    /**
     *
     * @param url - URL of the post request
     * @param postData - POST data to include in the request
     * @param httpCaller - Listener for success and error responses
     */
    public void postJSON(String url, List<? extends NameValuePair> postData, HttpJSONListener httpCaller);

    /**
     * Executes JSON requests.
     * @param request - The request to be executed
     * @param httpCaller - Listener for success and error responses
     */
    public void requestJSON(HttpRequestBase request, HttpJSONListener httpCaller);

    /**
     * Executes any kind of request.
     * @param request - The request to be executed
     * @param httpCaller - Listener for success and error responses
     */
    public void executeRequest(HttpRequestBase request, HttpResponseListener httpCaller);

    /**
     *
     * @param customHttpClient - The HttpClient used for executing the request
     * @param request - The request to be executed
     * @param httpCaller - Listener for success and error resposnes
     */
    public void executeRequest(HttpClient customHttpClient, HttpRequestBase request, HttpResponseListener httpCaller);

    /**
     * Adds a cookie to the internal CookieStore. All cookies are included in all requests.
     * @param cookie - The cookie to add
     */
    public void addToCookieStore(Cookie cookie);

    /**
     * Clears the cookie store
     */
    public void clearCookiesStore();

    /**
     * Turns storing cookies in files on or off.
     * @param cookiesDir - Directory where the cookies should be stored
     * @param doCache - Cache cookies
     */
    public void setPersistentCookies(File cookiesDir, boolean doCache);
}
