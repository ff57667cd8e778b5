/*
 * Holds HTTP requests made before login and sends them through the shared QvikHttpService once the
 * event bus reports LOGIN_SUCCESS. init wires the pieces in order: it registers this object as a
 * bus callback, initialises the HTTP service with the application, and points its persistent
 * cookies at a cookies folder in the app cache. Each queued entry pairs a request with a listener,
 * and the listener kind decides whether it is sent as a JSON request or a plain one.
 */
package com.quavera.deltatv.service;

import android.os.Handler;
import android.os.Message;

import com.quavera.deltatv.Events;
import com.quavera.deltatv.MainApplication;
import com.quavera.deltatv.Settings;
import com.quavera.deltatv.http.HttpJSONListener;
import com.quavera.deltatv.http.HttpResponseListener;
import com.quavera.deltatv.http.QvikHttpService;
import com.quavera.deltatv.http.QvikHttpServiceInterface;
import com.quavera.deltatv.util.EventBus;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import cz.msebera.android.httpclient.client.methods.HttpRequestBase;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

@Singleton
public class WebServiceWrapper implements Handler.Callback  {

    private static final String LOG_TAG = WebServiceWrapper.class.getSimpleName();

    @Inject
    private MainApplication app;

    @Inject
    protected Settings settings;

    private final EventBus eb = EventBus.getInstance();
    private final QvikHttpServiceInterface ws = QvikHttpService.getInstance();
    /**
     * A concurrent FIFO queue, so entries can be added from other threads while handleMessage
     * drains it, and they go out in the order they were queued.
     */
    private Queue<RequestContainer> userRequests = new ConcurrentLinkedQueue<RequestContainer>();

    /**
     * Must run after injection, because app is used here. The bus callback is registered here, and
     * queued requests are sent only when LOGIN_SUCCESS arrives.
     */
    public void init() {
        eb.addCallback(this);
        ws.init(app);
        updateCookies();
    }

    private void updateCookies() {
        // Cookies live under the cache directory in a cookies folder; mkdirs returns false when
        // the folder already exists, which is harmless here.
        File cacheDir = new File(app.getCacheDir() + File.separator + "cookies" + File.separator);
        cacheDir.mkdirs();
        ws.setPersistentCookies(cacheDir, true);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case Events.LOGIN_SUCCESS:
                // Flush the requests queued while waiting for this event
                while (!userRequests.isEmpty()) {
                    RequestContainer cont = userRequests.poll();
                    // A JSON listener takes precedence; only when it is null is the plain response
                    // listener used.
                    if (cont.jsonListener != null) {
                        ws.requestJSON(cont.request, cont.jsonListener);
                    } else {
                        ws.executeRequest(cont.request, cont.responseListener);
                    }
                }
                break;
            default:
                break;
        }

        // Returning false, per Handler.Callback, marks the message as not consumed.
        return false;
    }

    private class RequestContainer {
        private HttpJSONListener jsonListener;
        private HttpResponseListener responseListener;
        private HttpRequestBase request;

        /**
         * Only the JSON listener is set here, so entries built with this constructor always take
         * the requestJSON path and responseListener stays null.
         */
        public RequestContainer(HttpRequestBase request, HttpJSONListener jsonListener) {
            this.request = request;
            this.jsonListener = jsonListener;
        }
    }

}
