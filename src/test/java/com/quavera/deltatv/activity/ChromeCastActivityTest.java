/*
 * Drives the Cast device chooser and the remote control against Cast devices published as media
 * routes. Tests publish routes, open the portal, push a DRM recording through the remote to the
 * chosen device, and then check the device's media, position, player state and volume, the session
 * and route ids kept in the settings, and how a stored session is joined again or given up after a
 * restart. The helpers build on each other: publish makes a device and its route, castRecording
 * connects a device through the chooser, and earlierSession leaves a live session and stored ids
 * as a previous run would.
 */
package com.quavera.deltatv.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.api.GoogleApiClient;
import com.quavera.deltatv.AppTestBase;
import com.quavera.deltatv.Events;
import com.quavera.deltatv.MainApplication;
import com.quavera.deltatv.Portal;
import com.quavera.deltatv.remote.ChromeCastRenderer;
import com.quavera.deltatv.util.EventBus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.delta.android.tv.R;

import static com.quavera.deltatv.activity.MainActivityTest.DRM_STREAM;
import static com.quavera.deltatv.activity.MainActivityTest.RECORDING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChromeCastActivityTest extends AppTestBase {

    /** A Cast device on the network, whose route the router discovers. */
    private static CastDevice publish(String routeId, String name, String category) {
        // The device is packed into the route's extras, so the route carries the device; the
        // route's category list holds only the given category.
        CastDevice device = new CastDevice("device-" + routeId, name);
        Bundle extras = new Bundle();
        device.putInBundle(extras);
        MediaRouter.getInstance(RuntimeEnvironment.getApplication()).addRoute(
                new MediaRouter.RouteInfo(routeId, name, "Chromecast", extras, Collections.singletonList(category)));
        return device;
    }

    private static CastDevice publish(String routeId, String name) {
        // Routes published with this default Cast category are the ones the chooser lists, as the
        // first test shows.
        return publish(routeId, name, CastMediaControlIntent.categoryForCast("CC975E97"));
    }

    private static ChromeCastActivity chooser() {
        // Each call builds a new chooser activity, so its list order reflects the picks stored by
        // earlier choosers.
        ChromeCastActivity chooser = Robolectric.buildActivity(ChromeCastActivity.class).setup().get();
        idle();
        return chooser;
    }

    private static String routeName(ChromeCastActivity chooser, int position) {
        // Reads the name of the route at the given position in the chooser list's adapter.
        return ((MediaRouter.RouteInfo) ((ListView) chooser.findViewById(R.id.chrome_device_list))
                .getAdapter().getItem(position)).getName();
    }

    @Test
    public void theListShowsCastRoutesMostUsedFirst() {
        ChromeCastActivity chooser = chooser();
        ListView list = chooser.findViewById(R.id.chrome_device_list);
        // With no routes published yet the list's empty view is shown.
        assertEquals(View.VISIBLE, chooser.findViewById(android.R.id.empty).getVisibility());
        chooser.onInstructionsClick(null);
        assertEquals("Instructions", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        publish("route-k", "Kitchen");
        publish("route-l", "Living room");
        // This route has only a live audio category, so the test expects just the two Cast routes
        // in the list.
        publish("route-s", "Speaker", "android.media.intent.category.LIVE_AUDIO");
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.GONE, chooser.findViewById(android.R.id.empty).getVisibility());
        // Before any pick the test expects the first published route at the top.
        assertEquals("Kitchen", routeName(chooser, 0));

        for (int i = 0; i < 2; i++) {
            chooser = chooser();
            // The position is looked up each round because the first pick may already move Living
            // room to the top.
            int livingRoom = "Living room".equals(routeName(chooser, 0)) ? 0 : 1;
            shadowOf((ListView) chooser.findViewById(R.id.chrome_device_list)).performItemClick(livingRoom);
            idle();
        }
        chooser = chooser();
        // After two picks of Living room and none of Kitchen, the most used route comes first.
        assertEquals("Living room", routeName(chooser, 0));
        assertEquals("Kitchen", routeName(chooser, 1));
    }

    /** The remote for a DRM recording, and the chosen Chromecast connected to it. */
    private RemoteControllerActivity castRecording(Portal portal, CastDevice device) {
        // The remote link asks the page for the stream, the program details and the PlayReady
        // stream; a "null" answer for the last starts nothing yet, and the MSSStream step then
        // supplies the DRM data and starts the remote.
        portal.go("booxmote://playRecording")
                .answer("updateStreamURL()", DRM_STREAM)
                .answer("returnProgramDetails()", RECORDING)
                .answer("returnPlayReadyStream()", "null");
        portal.go("booxmote://MSSStream").answer("returnPlayReadyStreamData()", DRM_STREAM);
        // The portal is paused before the remote is built from the intent the portal started.
        portal.controller.pause();
        RemoteControllerActivity remote = Robolectric.buildActivity(RemoteControllerActivity.class, portal.started()).setup().get();
        remote.onChromecastClick(null);
        // The Chromecast button starts the chooser for a result; the same intent is reused to
        // build the chooser and to hand its result back to the remote.
        Intent choose = shadowOf(remote).getNextStartedActivityForResult().intent;
        ActivityController<ChromeCastActivity> chooser = Robolectric.buildActivity(ChromeCastActivity.class, choose).setup();
        shadowOf((ListView) chooser.get().findViewById(R.id.chrome_device_list)).performItemClick(0);
        // Picking the first route must finish the chooser with result code 8004, and that code is
        // passed to the remote as its activity result.
        await(() -> chooser.get().isFinishing());
        assertEquals(8004, shadowOf(chooser.get()).getResultCode());
        shadowOf(remote).receiveResult(choose, 8004, null);
        // The helper is done once device.media is set, that is once the program has been loaded
        // onto the device.
        await(() -> device.media != null);
        return remote;
    }

    @Test
    public void aChosenChromecastGetsTheProgram() {
        CastDevice device = publish("route-l", "Living room TV");
        Portal portal = Portal.open();
        RemoteControllerActivity remote = castRecording(portal, device);

        assertNotNull(device.applicationId);
        MainApplication app = (MainApplication) portal.activity.getApplication();
        // The session and route ids are kept in the settings; the restart tests below rely on
        // these two keys.
        assertEquals(device.sessionId, app.settings.getStoredStringPreference("session-id", null));
        assertEquals("route-l", app.settings.getStoredStringPreference("route-id", null));
        // Choosing the device also selects its route in the media router.
        assertTrue(MediaRouter.getInstance(app).getSelectedRoute().getId().equals("route-l"));
        // Title and subtitle come from the recording's title and description, and the DRM token
        // travels in the media's custom data.
        assertEquals("https://stream.tv.example/drm/12.mpd", device.media.getContentId());
        assertEquals("Rivers", device.media.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals("About rivers", device.media.getMetadata().getString(MediaMetadata.KEY_SUBTITLE));
        assertEquals("tok-1", device.media.getCustomData().optString("token"));
        // 120000 ms is the recording's stored playhead of 120 seconds times 1000; loading leaves
        // the player paused.
        assertEquals(120000, device.currentPosition());
        assertEquals(MediaStatus.PLAYER_STATE_PAUSED, device.playerState);
        // The Chromecast button now shows the connected device's name.
        assertEquals("Living room TV", ((Button) remote.findViewById(R.id.chromecast_button)).getText().toString());
    }

    @Test
    public void theRemoteControlsTheChromecast() {
        CastDevice device = publish("route-l", "Living room TV");
        Portal portal = Portal.open();
        RemoteControllerActivity remote = castRecording(portal, device);

        remote.onPlayClick(null);
        await(() -> device.playerState == MediaStatus.PLAYER_STATE_PLAYING);
        // Starting playback on the device logs a start of the recording to the portal at the 120
        // second playhead.
        await(() -> portal.lastScript().startsWith("logRecordingPlayback(120,\"rec-77\",\"start\","));
        remote.onPlayClick(null);
        await(() -> device.playerState == MediaStatus.PLAYER_STATE_PAUSED);

        // Its result is not checked; the jump dialog below sets the position directly.
        remote.onMinus30Click(null);
        idle();
        remote.onJumpToClick(null);
        AlertDialog jump = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.SeekBar) jump.findViewById(R.id.mote_seekBar)).setProgress(100);
        jump.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(100000, device.currentPosition());
        // Plus 15 seconds from 100000 ms gives 115000 ms.
        remote.onPlus15Click(null);
        idle();
        assertEquals(115000, device.currentPosition());
        // The test expects a second press right after the first to leave the position at 115000
        // ms.
        remote.onPlus15Click(null);
        idle();
        assertEquals(115000, device.currentPosition());
        // Stop hands the position back to the active program in seconds: 115000 ms becomes a
        // playhead of 115.
        remote.onStopClick(null);
        idle();
        assertEquals(115, remote.service.getActiveProgram().getPlayheadPosition());

        List<Object> commands = new CopyOnWriteArrayList<>();
        // The callback records the payload of each success message and always returns false.
        EventBus.getInstance().addCallback(message -> message.what == Events.MOTE_COMMAND_SUCCESS && commands.add(message.obj) && false);
        remote.onVolumeDownClick(null);
        remote.onVolumeDownClick(null);
        // Volume changes reach the device at once, while the success message is checked only after
        // idle.
        assertEquals(0.8, device.volume, 1e-9);
        idle();
        assertEquals("volumedown", commands.get(commands.size() - 1));
        // Twelve presses from 0.8 must leave the volume at 1.0, the top of the Cast volume range,
        // and not beyond it.
        for (int i = 0; i < 12; i++) {
            remote.onVolumeUpClick(null);
        }
        assertEquals(1.0, device.volume, 1e-9);
        // Sound toggles mute on the device; a volume press afterwards must clear the mute.
        remote.onSoundClick(null);
        assertTrue(device.muted);
        idle();
        remote.onVolumeUpClick(null);
        assertTrue(!device.muted);

        // Once the device reaches the idle player state, play must load the same recording again.
        await(() -> device.playerState == MediaStatus.PLAYER_STATE_IDLE);
        remote.onPlayClick(null);
        await(() -> device.playerState == MediaStatus.PLAYER_STATE_PLAYING);
        assertEquals("https://stream.tv.example/drm/12.mpd", device.media.getContentId());
    }

    @Test
    public void aLongTapOnTheSelectedRouteDisconnects() {
        CastDevice device = publish("route-l", "Living room TV");
        Portal portal = Portal.open();
        RemoteControllerActivity remote = castRecording(portal, device);

        ChromeCastActivity chooser = chooser();
        ListView list = chooser.findViewById(R.id.chrome_device_list);
        // The long-click listener is called directly for position 0, the route that castRecording
        // selected.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        AlertDialog disconnect = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's only item names the route it would disconnect.
        assertEquals("Disconnect Living room TV", shadowOf(disconnect).getItems()[0].toString());
        shadowOf(disconnect).clickOnItem(0);
        idle();
        // Choosing the item must drop the active renderer, end the device session, reset the
        // stored program type to 0 and put the button text back.
        assertNull(remote.service.getActiveRenderer());
        assertNull(device.sessionId);
        assertEquals(0, ((MainApplication) remote.getApplication()).settings.getStoredIntPreference("active_booxmote_program_type", -1));
        assertEquals("Chromecast", ((Button) remote.findViewById(R.id.chromecast_button)).getText().toString());
    }

    /** What the earlier run of the app left: a receiver session on the device and its ids. */
    private static void earlierSession(CastDevice device, String routeId) {
        // Connects its own API client to the device, launches the receiver and loads the recording
        // at 120000 ms, so the device holds a live session with media; the three stored
        // preferences then match what a connected run keeps.
        GoogleApiClient client = new GoogleApiClient.Builder(RuntimeEnvironment.getApplication())
                .addApi(Cast.API, Cast.CastOptions.builder(device, new Cast.Listener()).build()).build();
        client.connect();
        idle();
        Cast.CastApi.launchApplication(client, "YOUR_CAST_APP_ID", false);
        new RemoteMediaPlayer().load(client, new MediaInfo.Builder("https://stream.tv.example/rec/77.m3u8").build(), false, 120000);
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // The session id is read after the launch, so the stored id is the one the launch created.
        app.settings.storePreference("session-id", device.sessionId);
        app.settings.storePreference("route-id", routeId);
        app.settings.storePreference("active_renderer", "Chromecast");
    }

    @Test
    public void afterARestartTheStoredSessionIsJoinedAndKept() throws InterruptedException {
        CastDevice device = publish("route-l", "Living room TV");
        earlierSession(device, "route-l");
        // Kept to prove later that the app joined this session instead of starting a new one.
        String session = device.sessionId;

        Portal portal = Portal.open();
        MainApplication app = (MainApplication) portal.activity.getApplication();
        // Opening the portal alone must restore a Chromecast renderer that is connected and select
        // the stored route.
        await(() -> app.renderingService.getActiveRenderer() instanceof ChromeCastRenderer
                && ((ChromeCastRenderer) app.renderingService.getActiveRenderer()).isConnected());
        await(() -> "route-l".equals(MediaRouter.getInstance(app).getSelectedRoute().getId()));
        // After a pause of 1.5 seconds and idle, the renderer must still be connected to the same
        // session with media, and all three stored values must be unchanged.
        Thread.sleep(1500);
        idle();
        assertTrue(((ChromeCastRenderer) app.renderingService.getActiveRenderer()).isConnected());
        assertEquals(session, device.sessionId);
        assertNotNull(device.media);
        assertEquals(session, app.settings.getStoredStringPreference("session-id", null));
        assertEquals("route-l", app.settings.getStoredStringPreference("route-id", null));
        assertEquals("Chromecast", app.settings.getStoredStringPreference("active_renderer", null));

        // Built without an intent, the remote must still control the restored device.
        RemoteControllerActivity remote = Robolectric.buildActivity(RemoteControllerActivity.class).setup().get();
        remote.onPlayClick(null);
        await(() -> device.playerState == MediaStatus.PLAYER_STATE_PLAYING);
        remote.onPlayClick(null);
        await(() -> device.playerState == MediaStatus.PLAYER_STATE_PAUSED);
    }

    @Test
    public void aStoredSessionThatEndedIsGivenUpAndDisconnected() {
        CastDevice device = publish("route-l", "Living room TV");
        earlierSession(device, "route-l");
        // Clearing the device's session id makes the stored session one that has ended.
        device.sessionId = null;
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        app.renderingService.restoreActiveRenderer();
        // The client is taken from the renderer right after restore and before idle, since the
        // test then expects the active renderer to be null.
        GoogleApiClient client = ReflectionHelpers.getField(app.renderingService.getActiveRenderer(), "mApiClient");
        idle();
        assertNull(app.renderingService.getActiveRenderer());
        assertNull(app.settings.getStoredStringPreference("session-id", null));
        // The ended session is given up: its stored id is removed and the client is disconnected.
        assertFalse(client.isConnected());
    }

    @Test
    public void aStoredRouteThatIsGoneIsGivenUp() {
        // This device is never published, so no route matches the stored route id.
        earlierSession(new CastDevice("device-old", "Old TV"), "route-old");
        Portal portal = Portal.open();
        MainApplication app = (MainApplication) portal.activity.getApplication();
        idle();
        // All three stored values must be cleared, and the portal must still open.
        assertNull(app.renderingService.getActiveRenderer());
        assertNull(app.settings.getStoredStringPreference("session-id", null));
        assertNull(app.settings.getStoredStringPreference("route-id", null));
        assertNull(app.settings.getStoredStringPreference("active_renderer", null));
        assertNotNull(portal.activity);
    }
}
