/*
 * Checks the image caching layers. ImageProvider keeps channel logos in memory and in a
 * per-service cache directory, and drops them all once its last-update stamp is more than seven
 * days old. MemoryImageCache evicts the least recently used entries under a byte limit, and
 * ImageService delivers cached, downloaded and failed images to a listener. TestServer hit counts
 * show when a cache answered instead of the network.
 */
package com.quavera.deltatv.image;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.quavera.deltatv.AppTestBase;
import com.quavera.deltatv.MainApplication;
import com.quavera.deltatv.TestServer;
import com.quavera.deltatv.util.ImageService;
import com.quavera.deltatv.util.ImageServiceListener;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ImageProviderTest extends AppTestBase {
    /**
     * Only keys the cache directory and the settings prefix here; the images themselves come from
     * the TestServer URLs.
     */
    private static final String SERVICE = "https://tv.example/html5/";

    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

    @Test
    public void aLogoIsDownloadedOnceThenServedFromMemoryThenFromDisk() throws Exception {
        try (TestServer server = new TestServer()) {
            server.serve("/12.png", 200, TestServer.png(80, 40));
            ImageProvider provider = new ImageProvider(app, SERVICE, app.settings);
            // With no URL given and nothing cached, the lookup yields null.
            assertNull(provider.getChannelLogo(12));
            Bitmap downloaded = provider.getChannelLogo(12, server.url("/12.png"));
            assertEquals(80, downloaded.getWidth());
            // The repeat call returns the very same Bitmap object, so it came from memory.
            assertSame(downloaded, provider.getChannelLogo(12, server.url("/12.png")));

            // A new provider must find the logo in its file, channel/12/logo.png, since the server
            // counts a single hit.
            ImageProvider afterRestart = new ImageProvider(app, SERVICE, app.settings);
            assertNotNull(afterRestart.getChannelLogo(12, server.url("/12.png")));
            assertEquals(1, server.hits("/12.png"));
            assertTrue(new File(ImageProvider.getImagesCacheDir(app, SERVICE), "channel/12/logo.png").exists());
        }
    }

    @Test
    public void afterSevenDaysEveryLogoIsFetchedAgain() throws Exception {
        try (TestServer server = new TestServer()) {
            server.serve("/12.png", 200, TestServer.png(80, 40)).serve("/13.png", 200, TestServer.png(80, 40));
            ImageProvider provider = new ImageProvider(app, SERVICE, app.settings);
            provider.getChannelLogo(12, server.url("/12.png"));
            provider.getChannelLogo(13, server.url("/13.png"));
            String key = ImageProvider.getSettingsPrefix(SERVICE) + "getChannelLogo";

            // Six days back (518400000 ms) is still inside the seven-day window, so logo 13 is
            // served from cache without a URL.
            app.settings.setLastUpdateTime(key, System.currentTimeMillis() - 6L * 24 * 60 * 60 * 1000);
            assertNotNull(new ImageProvider(app, SERVICE, app.settings).getChannelLogo(13));

            // Eight days back (691200000 ms) is past the window. The new provider drops every
            // cached logo and fetches again on demand, which raises the hit count for 13 to two,
            // and it stores a fresh stamp.
            app.settings.setLastUpdateTime(key, System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000);
            ImageProvider later = new ImageProvider(app, SERVICE, app.settings);
            assertNull(later.getChannelLogo(12));
            File channels = new File(ImageProvider.getImagesCacheDir(app, SERVICE), "channel");
            // Either a removed or an emptied channel directory is accepted.
            assertTrue(!channels.exists() || channels.list().length == 0);
            assertNotNull(later.getChannelLogo(13, server.url("/13.png")));
            assertEquals(2, server.hits("/13.png"));
            assertTrue(app.settings.getLastUpdateTime(key) > System.currentTimeMillis() - 60000);
        }
    }

    @Test
    public void theMemoryCacheEvictsTheLeastRecentlyUsedPastItsByteLimit() {
        // ARGB_8888 takes four bytes per pixel, so each 10 by 10 bitmap is 400 bytes. Two fit
        // within 1000, but a third (1200) forces an eviction. Reading a before adding c makes b
        // the least recently used, so b is the one evicted.
        MemoryImageCache cache = new MemoryImageCache(1000);
        Bitmap a = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        Bitmap b = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        Bitmap c = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        cache.set("a", a);
        cache.set("b", b);
        cache.get("a");
        cache.set("c", c);
        assertSame(a, cache.get("a"));
        assertNull(cache.get("b"));
        assertSame(c, cache.get("c"));
        // A 20 by 20 bitmap is 1600 bytes, more than the whole limit, so it is not kept.
        cache.set("big", Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        assertNull(cache.get("big"));
        cache.clear();
        assertNull(cache.get("a"));
    }

    @Test
    public void theImageServiceHandsOverCachedDownloadedAndFailedImages() throws Exception {
        try (TestServer server = new TestServer()) {
            server.serve("/thumb.png", 200, TestServer.png(30, 30)).serve("/gone.png", 404, new byte[0]);
            // The listener fills this list and await polls it from the test thread, so access to
            // it is synchronized.
            List<Object[]> ready = Collections.synchronizedList(new ArrayList<>());
            ImageServiceListener listener = new ImageServiceListener() {
                @Override
                public void imageLoadStarted(ImageService service, String imageLocation, int defaultResId) {
                }

                @Override
                public void imageReady(ImageService service, String imageLocation, Drawable image, int defaultResId) {
                    ready.add(new Object[]{imageLocation, image, defaultResId});
                }
            };
            ImageService images = ImageService.getInstance();
            // The 7 comes back as defaultResId in every delivery, including the failed one.
            images.assignImageLazy(listener, server.url("/thumb.png"), 7, 1);
            await(() -> ready.size() == 1);
            // The repeat request is answered from cache, since the server still counts one hit.
            // The 404 still produces a delivery, with a null image.
            images.assignImageLazy(listener, server.url("/thumb.png"), 7, 1);
            images.assignImageLazy(listener, server.url("/gone.png"), 7, 1);
            await(() -> ready.size() == 3);
            // Deliveries may arrive in any order, so each one is classified by its location.
            int failed = 0;
            for (Object[] answer : ready) {
                assertEquals(7, answer[2]);
                if (answer[0].equals(server.url("/gone.png"))) {
                    assertNull(answer[1]);
                    failed++;
                } else {
                    assertNotNull(answer[1]);
                }
            }
            assertEquals(1, failed);
            assertEquals(1, server.hits("/thumb.png"));
        }
    }
}
