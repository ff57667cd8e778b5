package com.quavera.deltatv.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide event bus. Every registered callback gets each event, as a Message on the main
 * looper, whatever thread dispatched it.
 */
public class EventBus {
    private static final EventBus instance = new EventBus();

    private final List<Handler> handlers = new CopyOnWriteArrayList<Handler>();

    public static EventBus getInstance() {
        return instance;
    }

    /**
     * Returns the Handler that delivers events to the callback; removeCallback takes it back.
     */
    public Handler addCallback(Handler.Callback callback) {
        Handler handler = new Handler(Looper.getMainLooper(), callback);
        handlers.add(handler);
        return handler;
    }

    /**
     * Events still queued for the removed callback are dropped as well.
     */
    public void removeCallback(Handler handler) {
        if (handler != null && handlers.remove(handler)) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    public void dispatchEvent(int what) {
        for (Handler handler : handlers) {
            handler.sendEmptyMessage(what);
        }
    }

    /**
     * Each callback gets its own copy, so what, arg1, arg2 and obj reach all of them.
     */
    public void dispatchEvent(Message msg) {
        for (Handler handler : handlers) {
            handler.sendMessage(Message.obtain(handler, msg.what, msg.arg1, msg.arg2, msg.obj));
        }
    }
}
