package com.quavera.deltatv;

import com.quavera.deltatv.util.EventBus;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Each test is a fresh start of the app; what the process kept in statics goes with the old one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPortalWebView.class)
public abstract class AppTestBase {

    @After
    public void endProcess() {
        ((List<?>) ReflectionHelpers.getField(EventBus.getInstance(), "handlers")).clear();
        ReflectionHelpers.setStaticField(com.quavera.deltatv.db.BooxDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(com.quavera.deltatv.db.VODDataSource.class, "instance", null);
        ReflectionHelpers.setStaticField(com.quavera.deltatv.http.QvikHttpService.class, "instance", null);
        java.net.CookieHandler.setDefault(null);
    }

    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Lets the main looper and the app's background work run until condition holds. */
    protected static void await(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 250; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }
}
