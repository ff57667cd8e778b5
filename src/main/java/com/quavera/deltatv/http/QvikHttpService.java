/*
 * Wraps one shared HttpClient so app code can issue GET, POST, JSON and file-download requests on
 * background threads and receive results through listener callbacks. Every request goes through
 * the synchronized exec method. It adds URL user info to the credentials provider and runs the
 * request with one shared context bound to the in-memory cookie store. It then copies each stored
 * cookie into the Android WebView CookieManager. When a cookie directory is set, cookies are also
 * mirrored into a serializable store and written to a file on a separate thread, guarded by a
 * one-permit semaphore, and read back when persistence is turned on. init must run before any
 * request, because exec uses the client, cookie sync and cookie manager that it sets up.
 */
package com.quavera.deltatv.http;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.quavera.deltatv.exception.QvikException;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.ParseException;
import cz.msebera.android.httpclient.auth.AuthScope;
import cz.msebera.android.httpclient.auth.UsernamePasswordCredentials;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.CookieStore;
import cz.msebera.android.httpclient.client.CredentialsProvider;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.methods.HttpRequestBase;
import cz.msebera.android.httpclient.conn.HttpHostConnectException;
import cz.msebera.android.httpclient.cookie.Cookie;
import cz.msebera.android.httpclient.impl.auth.BasicScheme;
import cz.msebera.android.httpclient.impl.client.BasicCookieStore;
import cz.msebera.android.httpclient.impl.client.BasicCredentialsProvider;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of a HTTP service singleton which handles cookies, credentials and HTTP requests.
 */
public class QvikHttpService implements QvikHttpServiceInterface {
	private static final String TAG = QvikHttpService.class.getCanonicalName();

	/**
	 * Created lazily by getInstance; the constructor is private, so other methods reach shared
	 * state through this one object.
	 */
	private static QvikHttpService instance;
	
	private final int SOCKET_TIMEOUT = 30000;
	private final int CONNECTION_TIMEOUT = 30000;
	private final int HTTP_PORT = 80;
	protected final int HTTPS_PORT = 443;

	private HttpClient httpClient;
	private CredentialsProvider credentialsProvider;

	private CookieSyncManager cookieSync;
	/**
	 * Passed to every client.execute call in exec; getInstance binds cookieStore into it under
	 * http.cookie-store, so responses write cookies there even when a caller supplies its own
	 * client.
	 */
	private BasicHttpContext httpContext = new BasicHttpContext();
	/**
	 * In-memory cookies sent with requests; after each response exec reads all of them to mirror
	 * into CookieManager and the serialized store.
	 */
	private BasicCookieStore cookieStore = new QvikCookieStore();
	/**
	 * Protocol of the most recent request URL, reused as the scheme of the URL that each cookie is
	 * registered under in CookieManager.
	 */
	private String scheme;

	/**
	 * Matches any host, port and realm for Basic auth; exec only borrows its scheme name when it
	 * narrows credentials to one host.
	 */
	private AuthScope authScope = new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, AuthScope.ANY_REALM, new BasicScheme().getSchemeName());
	private final String COOKIE_FILE = "cookies.dat";
	/**
	 * Null means persistence is off; exec and clearCookiesStore write the cookie file only while
	 * setPersistentCookies has set this.
	 */
	private File cookieDirectory = null;
	/**
	 * Serializable mirror of the cookies written to COOKIE_FILE; getStoredCookies replaces the
	 * whole object when it reads the file.
	 */
	private SerializedCookieStore serialCookieStore = new SerializedCookieStore();
	/**
	 * One permit shared between exec adding cookies to serialCookieStore and the storeCookies
	 * thread serializing it.
	 */
	private Semaphore cookieSemaphore = new Semaphore(1);

	private CookieManager cookieManager;
	
	/**
	 * Returns the singleton HttpService.
	 * @return HttpService singleton
	 */
	public static QvikHttpServiceInterface getInstance() {
		// The first call builds the instance and binds the cookie store into the context; init is
		// still needed before any request.
		if (instance == null) {
			instance = new QvikHttpService();
			instance.httpContext.setAttribute("http.cookie-store", instance.cookieStore);
		} else if(instance.httpClient == null) {
			Log.e(TAG, "Class not initialized");
		}

		return instance;
	}

	/**
	 * Private constructor enforcing singleton.
	 */
	private QvikHttpService(){}

	@Override
	public void init(Context context) {
		// A fresh provider on each call; the client built below holds this same object, so
		// credentials that exec adds from URL user info reach it.
		credentialsProvider = new BasicCredentialsProvider();
		
		init(context, HttpClients
				.custom()
				.setDefaultCookieStore(cookieStore)
				.setDefaultCredentialsProvider(credentialsProvider)
				.build());
	}

    public void init(Context context, HttpClient httpClient) {
        try {
            // WebView cookie sync and the manager are set up only once, so repeated init calls
            // just swap the client.
            if(cookieSync == null) {
                cookieSync = CookieSyncManager.createInstance(context);
                cookieSync.startSync();
                CookieManager.getInstance().removeExpiredCookie();

                cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);
            }
        } catch (AndroidRuntimeException e) {
            Log.e(TAG, "error initializing cookies manager/sync ", e);
        }

        this.httpClient = httpClient;
    }
	
	public HttpClient getClient() {
		return httpClient;
	}
	
	@Override
	public CredentialsProvider getClientCredentialsProvider() {
		return credentialsProvider;
	}
	
	@Override
	public CookieStore getCookieStore() {
		return cookieStore;
	}
	
	/**
	 * Adds a cookie to the internal CookieStore. All cookies are included in all requests.
	 * @param cookie - The cookie to add
	 */
	public void addToCookieStore(Cookie cookie) {
		cookieStore.addCookie(cookie);
	}

	/**
	 * Clears the cookie store, and the saved set too, so cleared cookies are not loaded again
	 */
	public void clearCookiesStore() {
		instance.cookieStore.clear();
		instance.serialCookieStore.getCookieList().clear();
		// With persistence on, the empty list is written over the cookie file; with no directory
		// the file is left untouched.
		if(instance.cookieDirectory != null)
			instance.storeCookies();
	}

	
	/**
	 * Executes a request and returns a HttpResponse with given client. Parses out and adds
	 * user info from the URL to the client credentials provider. Adds cookies from
	 * response to the Android CookieManger. Also saves the cookies to the file if
	 * persistent cookies are enabled.
	 * @param client - HttpClient to use for the request.
	 * @param request - HttpRequest to execute
	 * @return HttpResponse - The reponse from the server
	 * @throws QvikException.CommunicationException - If the request fails
	 */	
	private synchronized HttpResponse exec(HttpClient client, HttpRequestBase request) throws QvikException.CommunicationException {
		// The method is synchronized, so requests from all background threads run one at a time
		// over the shared scheme, context and cookie mirroring.
		try {
			cookieSync.sync();
						
			// A MalformedURLException from this conversion is reported as a RequestException by
			// the catch below.
			URL url = request.getURI().toURL();
			scheme = url.getProtocol();
			
			// getUserInfo is the part before the host, e.g. u:p for an authority written as
			// u:p@host; UsernamePasswordCredentials splits it at the colon.
			String userInfo = url.getUserInfo();			
			
			if(userInfo != null && !userInfo.equals(""))
				// Kept to the URL's own host and port, so no other host is offered them.
				credentialsProvider.setCredentials(new AuthScope(url.getHost(), url.getPort(), AuthScope.ANY_REALM, authScope.getScheme()), new UsernamePasswordCredentials(userInfo));

			// The shared context carries cookieStore, so Set-Cookie headers land there even when a
			// custom client is passed in.
			HttpResponse response = client.execute(request, httpContext);
		
			// Every stored cookie, not only those from this response, is pushed to CookieManager
			// after each request.
			List<Cookie> cookies = getCookieStore().getCookies();
			
			if(cookies != null && !cookies.isEmpty()) {
				for(Cookie cookie : cookies) {
					// Builds a Set-Cookie style string; e.g. name sid, value 42 and path / give
					// sid=42; Path=/.
					String cookieString = cookie.getName() + "=" + cookie.getValue() + "; " + "Path" + "=" + cookie.getPath();

					if(cookie.getExpiryDate() != null)
					{
						// Expiry is appended in cookie date format so CookieManager keeps the same
						// lifetime; session cookies get no Expires part.
						cookieString = cookieString + "; " + "Expires" + "=" + DateFormat.format("EEE, dd-MMM-yyyy HH:mm:ss z", cookie.getExpiryDate()).toString();
					}

					Uri.Builder builder = new Uri.Builder();
					builder.scheme(scheme);
					builder.authority(cookie.getDomain());

					String cookieUrl = builder.build().toString();
					
					cookieManager.setCookie(cookieUrl, cookieString);
					
					cookieSync.sync();
					
					if(cookieDirectory != null) {
						try {
							// Waits at most one millisecond; if a writer thread holds the permit,
							// this cookie is skipped in the serialized store for now, but a later
							// request rescans all stored cookies and adds it then.
							if(cookieSemaphore.tryAcquire(1, TimeUnit.MILLISECONDS)) {
								try {
									serialCookieStore.addCookie(cookie);
								} finally {
									cookieSemaphore.release();
								}
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						// A writer thread is started for every cookie, and each one writes the
						// whole serialized store.
						storeCookies();
					}
				}
			}

			int status = response.getStatusLine().getStatusCode();
			// Any status other than 200, including other 2xx codes, is an error; the body is read
			// into the exception so the listener can inspect it.
			if(status != HttpStatus.SC_OK) {
				Log.w(TAG, "Error while making request, statuscode: " + status + " for URI " + request.getURI());
				
				cookieSync.sync();
				
				String message = EntityUtils.toString(response.getEntity());
				throw new QvikException.ErrorStatusException("Request returned status code: " + status, status, response.getAllHeaders(), message);
			}

			cookieSync.sync();
			
			return response;
		} catch(MalformedURLException e) {
			throw new QvikException.RequestException("Could not create URL from request", e);
		} catch (ClientProtocolException e) {
			throw new QvikException.CommunicationException("Protocol exception", e);
		} catch(HttpHostConnectException e) {
			throw new QvikException.CommunicationException("Could not connect to host", e);
		} catch(UnknownHostException e) {
			throw new QvikException.CommunicationException("Unknown host", e);
		} catch (IOException e) {
			throw new QvikException.CommunicationException("Server did not respond with valid HTTP responce", e);
		}
	}

	/**
	 * Executes a request and returns a JSONObject. Content coding type is set to <b>UTF-8</b>
	 * @param request - HttpRequestBase to execute
	 * @return JSONObject
	 * @throws QvikException.CommunicationException
	 */
	private JSONObject execJSON(HttpRequestBase request) throws QvikException.CommunicationException {
        // Declared outside the try so the finally block can release the entity.
        HttpResponse response = null;
		try {
			response = exec(httpClient, request);
			
			// The body is decoded as UTF-8 whatever the response Content-Type says.
			String charset = "UTF-8";
			String content = EntityUtils.toString(response.getEntity(), charset);

			return new JSONObject(content);
        } catch (ParseException e) {
            throw new QvikException.ParseException(e);
        } catch (IOException e) {
            throw new QvikException.CommunicationException("Server did not respond with valid HTTP response", e);
        } catch (JSONException e) {
            throw new QvikException.ParseException("Could not parse JSON", e);
        } finally {
            // An IOException thrown here replaces any exception already leaving the try block.
            if(response != null && response.getEntity() != null) {
                try {
                    response.getEntity().consumeContent();
                    Log.v(TAG, "consumeContent();");
                } catch (IOException e) {
                    throw new QvikException.CommunicationException("Could not consume content from response entity", e);
                }
            }
        }
	}

	@Override
	public void getJSON(String url, final HttpJSONListener httpCaller) {
		try {
			// HttpGet throws IllegalArgumentException for a string that is not a valid URI; that
			// error reaches the listener on the calling thread, not a background one.
			requestJSON(new HttpGet(url), httpCaller);
        } catch(IllegalArgumentException e) {
            httpCaller.handleErrorResponse(new QvikException.RequestException("Malformed URL", e));
        }
	}
	
	@Override
	public void postJSON(String url, List<? extends NameValuePair> postData, final HttpJSONListener httpCaller) {
		try{
			HttpPost post = new HttpPost(url);
			// The form body is built before the request is queued, so an encoding error also
			// reaches the listener synchronously.
			post.setEntity(new UrlEncodedFormEntity(postData));
			
			requestJSON(post, httpCaller);
        } catch(UnsupportedEncodingException e) {
            httpCaller.handleErrorResponse(new QvikException.RequestException("Unsupported encoding", e));
        } catch(IllegalArgumentException e) {
            httpCaller.handleErrorResponse(new QvikException.RequestException("Malformed URL", e));
        }
	}

	@SuppressLint("NewApi")
    @Override
	public void requestJSON(final HttpRequestBase request, final HttpJSONListener httpCaller) {
		// Both listener callbacks run on the background thread from doInBackground, not on the UI
		// thread.
		AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... nothing) {
	            try {
					httpCaller.handleSuccessJsonResponse(execJSON(request));
				} catch (QvikException.CommunicationException e) {
					httpCaller.handleErrorResponse(e);			
				}

	            return null;
			}
		};		
		
	    // The thread pool lets JSON tasks run side by side, but exec's synchronized lock still
	    // runs the network calls one at a time.
	    asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	@Override
	public void executeRequest(HttpRequestBase request, final HttpResponseListener httpCaller) {
		executeRequest(httpClient, request, httpCaller);
	}

	@Override
	public void executeRequest(final HttpClient customHttpClient, final HttpRequestBase request, final HttpResponseListener httpCaller) {
		// A new raw thread per request; the listener callbacks run on it.
		Thread thread = new Thread() {
			public void run() {
				HttpResponse response = null;
				try {
					response = exec(customHttpClient, request);					
					httpCaller.handleSuccessResponse(response);
				} catch(QvikException.CommunicationException e) {
					httpCaller.handleErrorResponse(e);
				} finally {
					try {
						// The entity is consumed after the listener returns, so
						// handleSuccessResponse must read the body before returning.
						if(response != null)
							response.getEntity().consumeContent();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};

		thread.start();
	}
	
	@Override
	public void downloadFile(final String url, final File file, final HttpDownloadListener downloadRecipient) {
		AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
	                // An existing target is reported as an error to the listener and is never
	                // overwritten.
	                if(file.exists()) 
	                    throw new QvikException.FileExeption("File already exists. Doing nothing.");	                	
	                
	                Log.v(TAG, "Downloading file: " + url);
	                
	                // The temp file sits in the target's directory, named temp plus the current
	                // milliseconds, so the rename stays within one directory.
	                File tempFile = new File(file.getPath().substring(0, file.getPath().lastIndexOf(File.separator))
	                		, URLEncoder.encode("temp" + System.currentTimeMillis()));
	                HttpGet get = new HttpGet(url);
	                
	                // Errors from exec, including non-200 statuses, go to handleErrorResponse
	                // through the base exception catch below.
	                HttpResponse response = exec(httpClient, get);
	                		
	                HttpEntity entity = response.getEntity();
	                FileOutputStream fos = null;
	                
	                try {
	                    fos = new FileOutputStream(tempFile);
	                    
	                    entity.writeTo(fos);
	                    // The target name appears only after the whole body has been written to
	                    // the temp file.
	                    tempFile.renameTo(file);
	                } catch (IOException e) {
	                    Log.e(TAG, "Download error:", e);
	                    throw new QvikException.FileExeption("File not downloaded correctly: " + file.getAbsolutePath());
	                } finally {
	                    if(fos != null)
	                        try { fos.close(); } catch (IOException e) {}
	                    if(entity != null)
	                        try { entity.consumeContent(); } catch (IOException e) {}            
	                }
	                
	                Log.v(TAG, "Download ready:" + file.getAbsolutePath());
	                downloadRecipient.handleFileReady(file.getAbsolutePath());
				} catch(QvikException e) {
	                downloadRecipient.handleErrorResponse(e);
	            } catch(IllegalArgumentException e) {
	                downloadRecipient.handleErrorResponse(new QvikException.RequestException("Malformed URL", e));
	            }
				
				return null;
			}			
		};
				
		// execute() uses AsyncTask's default executor, unlike requestJSON, which picks the thread
		// pool.
		asyncTask.execute();       
	}

	@Override
	public void setPersistentCookies(File directory, boolean persistent) {
		if(persistent) {
			// Turning persistence on loads any earlier cookie file into the in-memory store
			// straight away.
			instance.cookieDirectory = directory;
			instance.cookieDirectory.mkdirs();
			
			getStoredCookies();
		} else {			
			// Turning it off deletes every file in the directory, not just the cookie file, and
			// stops further writes.
			File[] files = directory.listFiles();
			
			if(files != null) {
				for(File file : files) {
					file.delete();
				}
			}
			
			instance.cookieDirectory = null;
		}
	}
	
    private void storeCookies() {
    	// The write runs on its own thread and blocks on the semaphore, so exec never waits on
    	// disk; each call rewrites the whole file.
    	Thread storeCookiesThread = new Thread(new Runnable() {
    		@Override
    		public void run() {
    			try {
					cookieSemaphore.acquire();
					
					ObjectOutputStream oos = null;
					FileOutputStream fos = null;
					
					try {
						File file = new File(instance.cookieDirectory, COOKIE_FILE);
						
						fos = new FileOutputStream(file);
						oos = new ObjectOutputStream(fos);
	
						oos.writeObject(serialCookieStore);
					} catch (IOException e) {
						Log.e(TAG, "Could not write cookies", e);
					} finally {
						try {
							oos.close();
						} catch(Exception e) { }
						try {
							fos.close();
						} catch(Exception e) { }
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					// Released in the outer finally so the permit comes back even after a write
					// error.
					cookieSemaphore.release();
				}
    		}
    	});    	
    	
    	storeCookiesThread.start();
    }
    
    @SuppressWarnings("resource")
	private void getStoredCookies() {
    	if(cookieDirectory == null)
    		return;
    	
    	FileInputStream fis = null;
    	ObjectInputStream ois = null;
    	
    	try {
    		File file = new File(instance.cookieDirectory, COOKIE_FILE);
    		fis = new FileInputStream(file);
			ois = new ObjectInputStream(fis);

			// A successful read replaces the serialized store object; on any failure the existing
			// one stays.
			serialCookieStore = (SerializedCookieStore) ois.readObject();
		} catch (FileNotFoundException e) {
			Log.i(TAG, "No cookies stored");
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			try {
				fis.close();
			} catch(Exception e) { }
			try {
				ois.close();
			} catch(Exception e) { }
		}
    	
    	// Loaded cookies go into the in-memory store so they are sent with the next requests.
    	if(serialCookieStore != null) {
    		for(SerializedCookie serialCookie : serialCookieStore.getCookieList()) {
    			instance.cookieStore.addCookie(serialCookie.getCookie());
    		}

			cookieSync.sync();
    	}
    }
}
