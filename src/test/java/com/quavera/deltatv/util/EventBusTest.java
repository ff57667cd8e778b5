/*
 * Checks that EventBus hands each event, dispatched from any thread, to every registered callback
 * on the main looper in dispatch order. It also checks that removing a callback stops events still
 * queued for it.
 */
package com.quavera.deltatv.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quavera.deltatv.AppTestBase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class EventBusTest extends AppTestBase {

    @Test
    public void everyCallbackGetsEachEventOnTheMainLooperUntilRemoved() throws Exception {
        EventBus bus = EventBus.getInstance();
        List<String> first = new ArrayList<>();
        List<String> second = new ArrayList<>();
        // The returned Handler is the token that removeCallback takes.
        Handler firstHandler = bus.addCallback(msg -> {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            return first.add(msg.what + ":" + msg.arg1 + ":" + msg.obj);
        });
        bus.addCallback(msg -> second.add(msg.what + ":" + msg.arg1 + ":" + msg.obj));

        Thread worker = new Thread(() -> {
            bus.dispatchEvent(148);
            bus.dispatchEvent(Message.obtain(null, 161, 300, 0, "rec-77"));
        });
        worker.start();
        worker.join();
        // Dispatching only queues the events; nothing runs until the main looper is idled.
        assertTrue(first.isEmpty());
        idle();
        assertEquals(List.of("148:0:null", "161:300:rec-77"), first);
        assertEquals(first, second);

        bus.dispatchEvent(193);
        // Event 193 was queued before the removal but never reaches the first callback, whose list
        // stays at two entries.
        bus.removeCallback(firstHandler);
        bus.dispatchEvent(504);
        idle();
        assertEquals(2, first.size());
        assertEquals(List.of("148:0:null", "161:300:rec-77", "193:0:null", "504:0:null"), second);
    }
}
