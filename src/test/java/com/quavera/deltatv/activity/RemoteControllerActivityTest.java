/*
 * Exercises RemoteControllerActivity against a BooxmoteServer screen, checking the commands the
 * screen receives, the values it reports back and the logging scripts the portal gets. Each test
 * first calls screen(), which starts the server, opens the portal and stores the settings that
 * make scr-1 the active screen. It then builds the remote from an Intent the portal started.
 * Commands arrive asynchronously, so tests wait with awaitCommand or await instead of asserting at
 * once, and stopServer stops the server after each test.
 */
package com.quavera.deltatv.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quavera.deltatv.AppTestBase;
import com.quavera.deltatv.Events;
import com.quavera.deltatv.MainApplication;
import com.quavera.deltatv.Portal;
import com.quavera.deltatv.TestServer;
import com.quavera.deltatv.util.EventBus;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import booxmote.BooxmoteServer;
import nl.delta.android.tv.R;

import static com.quavera.deltatv.activity.MainActivityTest.LIVE_DETAILS;
import static com.quavera.deltatv.activity.MainActivityTest.LIVE_STREAM;
import static com.quavera.deltatv.activity.MainActivityTest.RECORDING;
import static com.quavera.deltatv.activity.MainActivityTest.RECORDING_STREAM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RemoteControllerActivityTest extends AppTestBase {

    /**
     * Set by screen() and stopped in stopServer. A test that stops the server itself sets this to
     * null, so it is not stopped twice.
     */
    private BooxmoteServer tv;
    private Portal portal;
    private MainApplication app;

    /** The portal open, and a Booxmote screen restored from what an earlier install stored. */
    private BooxmoteServer.Screen screen(String type, String... extraScreens) throws Exception {
        // Screen specs take the form uuid:name:type. The first spec is always scr-1 named Living
        // room with the requested type, and any extra specs follow in order; screen("wbox-2")
        // gives "scr-1:Living room:wbox-2".
        String[] specs = new String[extraScreens.length + 1];
        specs[0] = "scr-1:Living room:" + type;
        System.arraycopy(extraScreens, 0, specs, 1, extraScreens.length);
        tv = new BooxmoteServer(0, specs).start();
        portal = Portal.open();
        // The application is taken from the portal's activity, so restoreScreen writes into that
        // application's settings.
        app = (MainApplication) portal.activity.getApplication();
        restoreScreen(app, tv, type);
        return tv.screen("scr-1");
    }

    /** What an earlier install stored of the chosen screen scr-1 on tv. */
    static void restoreScreen(MainApplication app, BooxmoteServer tv, String type) {
        // Points the Booxmote settings at this server's base URL, marks scr-1 as the active screen
        // of the given type and stores phone-1 as this device's id. The test for a vanished screen
        // checks that active_renderer and active_screen_uuid are cleared again.
        app.settings.setBooxmoteBaseUrl(tv.baseUrl());
        app.settings.storePreference("active_renderer", "Booxmote");
        app.settings.storePreference("active_screen_uuid", "scr-1");
        app.settings.storePreference("active_screen_name", "Living room");
        app.settings.storePreference("active_screen_type", type);
        app.settings.storePreference("my_uuid", "phone-1");
    }

    private RemoteControllerActivity remote(Intent intent) {
        // The portal controller is paused before every remote is built, so tests that open a
        // second remote resume it first.
        portal.controller.pause();
        RemoteControllerActivity remote = Robolectric.buildActivity(RemoteControllerActivity.class, intent).setup().get();
        idle();
        return remote;
    }

    /** The remote's Intent for recording, sent to the TV from the portal. */
    static Intent recordingOnTheRemote(Portal portal, String recording) {
        // The answers are given in this order, with updateStreamURL() both before and after the
        // details. The recording argument is the details JSON, so callers can vary the program.
        portal.go("booxmote://playRecording")
                .answer("updateStreamURL()", RECORDING_STREAM)
                .answer("returnProgramDetails()", recording)
                .answer("updateStreamURL()", RECORDING_STREAM);
        return portal.started();
    }

    /** The remote's Intent for live channel 12, sent to the TV from the portal. */
    static Intent channelOnTheRemote(Portal portal) {
        portal.go("booxmote://playLiveChannel")
                .answer("openPlayLiveChannelUrl()", LIVE_STREAM)
                .answer("returnLiveChannelDetails()", LIVE_DETAILS)
                .answer("returnPlayReadyStream()", "null");
        portal.go("booxmote://MSSStream").answer("returnPlayReadyStreamData()", LIVE_STREAM);
        return portal.started();
    }

    private void awaitCommand(BooxmoteServer.Screen screen, String command) {
        // Clearing lastCommand after a match makes the next wait for the same command, such as the
        // second volumedown, need a fresh command instead of matching the old one.
        await(() -> command.equals(screen.lastCommand));
        screen.lastCommand = null;
    }

    @After
    public void stopServer() {
        // tv is null when screen() never ran or the test already stopped and cleared the server.
        if (tv != null) {
            tv.stop();
        }
    }

    @Test
    public void aRecordingOnTheRemoteShowsItsDetailsAndReachesTheScreen() throws Exception {
        BooxmoteServer.Screen screen = screen("booxscreen");
        try (TestServer images = new TestServer()) {
            images.serve("/ch12.svg", "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"40\" height=\"20\">"
                    + "<rect width=\"40\" height=\"20\" fill=\"#c81e2d\"/></svg>");
            images.serve("/rec77.jpg", 200, TestServer.png(64, 55));
            // The fixture's image URLs are swapped for this server's paths, so the loading of the
            // channel icon and the thumbnail can be watched there.
            RemoteControllerActivity remote = remote(recordingOnTheRemote(portal, RECORDING
                    .replace("https://img.tv.example/ch12.svg", images.url("/ch12.svg"))
                    .replace("https://img.tv.example/rec77.jpg", images.url("/rec77.jpg"))));

            assertEquals("Rivers", ((TextView) remote.findViewById(R.id.mote_program_name)).getText().toString());
            // The air date shows as "Mon 14 Dec : 21:30" and the duration as hours, minutes and
            // seconds, here 1:00:00.
            assertEquals("Mon 14 Dec : 21:30", ((TextView) remote.findViewById(R.id.mote_program_date)).getText().toString());
            assertEquals("1:00:00", ((TextView) remote.findViewById(R.id.mote_program_duration)).getText().toString());
            // setmedia brings the stream URL, the program uid, the starting playhead of 120
            // seconds and the title to the screen.
            awaitCommand(screen, "setmedia");
            assertEquals("https://stream.tv.example/rec/77.m3u8", screen.media);
            assertEquals("rec-77", screen.programUid);
            assertEquals(120, screen.playhead);
            assertEquals("Rivers", screen.title);

            View channelIcon = remote.findViewById(R.id.mote_program_channel);
            // The icon view's tag under R.drawable.application must become the loaded URL, and the
            // thumbnail must be fetched exactly once.
            await(() -> images.url("/ch12.svg").equals(channelIcon.getTag(R.drawable.application)));
            await(() -> images.hits("/rec77.jpg") == 1);

            // Built with no Intent at all, the reopened remote still shows Rivers, so the active
            // program outlives the first activity.
            RemoteControllerActivity reopened = Robolectric.buildActivity(RemoteControllerActivity.class).setup().get();
            assertEquals("Rivers", ((TextView) reopened.findViewById(R.id.mote_program_name)).getText().toString());
        }
    }

    @Test
    public void theButtonsReachTheScreenAndItsAnswersComeBack() throws Exception {
        BooxmoteServer.Screen screen = screen("booxscreen");
        // fastForward is switched on in the fixture, so the forward seeks below are not limited by
        // the furthest point watched.
        RemoteControllerActivity remote = remote(recordingOnTheRemote(portal, RECORDING.replace("\"fastForward\": false", "\"fastForward\": true")));
        awaitCommand(screen, "setmedia");

        remote.onPlayClick(null);
        awaitCommand(screen, "play");
        assertTrue(screen.playing);
        await(() -> portal.lastScript().startsWith("logRecordingPlayback(120,\"rec-77\",\"start\","));
        ImageButton play = remote.findViewById(R.id.mote_button_play);
        assertEquals(R.drawable.mote_pause_selector, shadowOf(play.getDrawable()).getCreatedFromResId());

        // From 120, a +120 and then a -30 land at 210 on the screen.
        remote.onPlus120Click(null);
        awaitCommand(screen, "seekrelative");
        remote.onMinus30Click(null);
        awaitCommand(screen, "seekrelative");
        assertEquals(210, screen.playhead);
        remote.onPlayClick(null);
        awaitCommand(screen, "pause");
        assertFalse(screen.playing);
        // After pause, the screen's 210 must also reach the service's active program.
        await(() -> remote.service.getActiveProgram().getPlayheadPosition() == 210);

        // The jump dialog's SeekBar progress is taken as seconds, so 1800 becomes a seekabsolute
        // to 1800.
        remote.onJumpToClick(null);
        AlertDialog jump = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) jump.findViewById(R.id.mote_seekBar)).setProgress(1800);
        jump.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitCommand(screen, "seekabsolute");
        assertEquals(1800, screen.playhead);

        remote.onVolumeUpClick(null);
        awaitCommand(screen, "volumeup");
        remote.onVolumeDownClick(null);
        awaitCommand(screen, "volumedown");
        remote.onVolumeDownClick(null);
        awaitCommand(screen, "volumedown");
        // One step up and two steps down leave the screen at volume 40.
        assertEquals(40, screen.volume);

        TextView volume = remote.findViewById(R.id.mote_volume_button);
        remote.onSoundClick(null);
        awaitCommand(screen, "mute-on");
        assertTrue(screen.muted);
        // When the mute answer comes back, the volume button's background changes to
        // mote_soundoff.
        await(() -> shadowOf(volume.getBackground()).getCreatedFromResId() == R.drawable.mote_soundoff);

        remote.onStopClick(null);
        awaitCommand(screen, "stop");
        // The stop log reports the last playhead the remote knew, 1800.
        await(() -> portal.lastScript().startsWith("logRecordingPlayback(1800,\"rec-77\",\"stop\","));

        List<Integer> events = new CopyOnWriteArrayList<>();
        // The callback records every message id and returns false, because add returns true and is
        // then ANDed with false.
        EventBus.getInstance().addCallback(message -> events.add(message.what) && false);
        // tv is stopped and set to null so stopServer skips it. The next play then has no screen
        // to reach, and MOTE_COMMAND_FAIL must appear on the EventBus.
        tv.stop();
        tv = null;
        remote.onPlayClick(null);
        await(() -> events.contains(Events.MOTE_COMMAND_FAIL));
    }

    /** What every button asks first: where the screen is now. */
    private void awaitPlayhead(RemoteControllerActivity remote, int seconds) {
        // Asks the renderer for the screen's playhead and waits until the service's active program
        // holds the given seconds, so the next seek starts from a known position.
        remote.rend.getPlayHead();
        await(() -> remote.service.getActiveProgram().getPlayheadPosition() == seconds);
    }

    @Test
    public void withoutFastForwardJumpsStopAtTheFurthestPointWatched() throws Exception {
        BooxmoteServer.Screen screen = screen("booxscreen");
        RemoteControllerActivity remote = remote(recordingOnTheRemote(portal, RECORDING));
        awaitCommand(screen, "setmedia");

        // Starting at 120, the furthest point watched, +15 would reach 135 and is dropped. Only
        // the -30 arrives as a seekrelative, leaving 90.
        remote.onPlus15Click(null);
        remote.onMinus30Click(null);
        awaitCommand(screen, "seekrelative");
        assertEquals(90, screen.playhead);
        awaitPlayhead(remote, 90);

        // A +30 from 90 reaches exactly 120, which is allowed because it does not pass the
        // furthest point.
        remote.onPlus30Click(null);
        awaitCommand(screen, "seekrelative");
        assertEquals(120, screen.playhead);
        awaitPlayhead(remote, 120);
        // A +15 to 135 and a jump to 600 are both refused, so the next command the screen sees is
        // the -15, giving 105.
        remote.onPlus15Click(null);
        remote.onJumpToClick(null);
        AlertDialog jump = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) jump.findViewById(R.id.mote_seekBar)).setProgress(600);
        jump.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        remote.onMinus15Click(null);
        awaitCommand(screen, "seekrelative");
        assertEquals(105, screen.playhead);

        // A jump to 115 is below the limit and goes out as a seekabsolute.
        remote.onJumpToClick(null);
        jump = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) jump.findViewById(R.id.mote_seekBar)).setProgress(115);
        jump.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitCommand(screen, "seekabsolute");
        assertEquals(115, screen.playhead);
    }

    @Test
    public void aSeekingScreenStepsBackAndForwardWithinTheLock() throws Exception {
        // For the wbox-2 type, the right seek buttons flipper shows child 1.
        BooxmoteServer.Screen screen = screen("wbox-2");
        RemoteControllerActivity remote = remote(recordingOnTheRemote(portal, RECORDING));
        awaitCommand(screen, "setmedia");
        assertEquals(1, ((ViewFlipper) remote.findViewById(R.id.booxmote_right_seek_buttons)).getDisplayedChild());

        // From 120, fast forward is refused and rewind goes back 30 to 90. The later fast forward
        // from 90 reaches 120, so each step here is 30 seconds.
        remote.onFastForward(null);
        remote.onRewind(null);
        awaitCommand(screen, "seekrelative");
        assertEquals(90, screen.playhead);
        awaitPlayhead(remote, 90);
        remote.onFastForward(null);
        awaitCommand(screen, "seekrelative");
        assertEquals(120, screen.playhead);
    }

    @Test
    public void aLiveChannelOnTheRemoteBecomesTheActiveChannel() throws Exception {
        BooxmoteServer.Screen screen = screen("booxscreen");
        RemoteControllerActivity remote = remote(channelOnTheRemote(portal));

        // The live flow makes channel 12 the active VOD channel and hides the jump button.
        assertEquals(12, remote.service.getActiveVodChannel().getServiceId());
        assertEquals("NPO 1 Journaal", ((TextView) remote.findViewById(R.id.mote_program_name)).getText().toString());
        assertEquals(View.GONE, remote.findViewById(R.id.mote_jump_button).getVisibility());
        awaitCommand(screen, "setmedia");
        assertEquals("https://stream.tv.example/live/12.m3u8", screen.media);
        assertEquals("NPO 1 Journaal", screen.title);

        remote.onPlayClick(null);
        await(() -> portal.lastScript().startsWith("logChannelPlayback(12,\"start\","));
    }

    @Test
    public void anotherActiveProgramAsksWhetherToKeepIt() throws Exception {
        BooxmoteServer.Screen screen = screen("booxscreen");
        RemoteControllerActivity first = remote(recordingOnTheRemote(portal, RECORDING));
        awaitCommand(screen, "setmedia");
        first.onPlayClick(null);
        awaitCommand(screen, "play");
        // The portal is resumed because remote() paused it, and the next recordingOnTheRemote
        // needs it again.
        portal.controller.resume();

        String other = RECORDING.replace("rec-77", "rec-80").replace("Rivers", "Mountains");
        remote(recordingOnTheRemote(portal, other));
        // With rec-77 playing, a second program raises a dialog. The positive button keeps rec-77
        // on both the service and the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("rec-77", first.service.getActiveProgram().getUid());
        assertEquals("rec-77", screen.programUid);
        portal.controller.resume();

        remote(recordingOnTheRemote(portal, other));
        // The negative button takes the new program: rec-77's stop is logged at 120, and rec-80 is
        // sent with setmedia and becomes the active program.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> portal.lastScript().startsWith("logRecordingPlayback(120,\"rec-77\",\"stop\","));
        awaitCommand(screen, "setmedia");
        assertEquals("rec-80", screen.programUid);
        assertEquals("rec-80", first.service.getActiveProgram().getUid());
    }

    @Test
    public void aChannelSentAgainOverAPlayingRecordingStopsTheRecording() throws Exception {
        BooxmoteServer.Screen screen = screen("booxscreen");
        RemoteControllerActivity first = remote(recordingOnTheRemote(portal, RECORDING));
        awaitCommand(screen, "setmedia");
        first.onPlayClick(null);
        awaitCommand(screen, "play");
        portal.controller.resume();
        remote(channelOnTheRemote(portal));
        // After the positive button, opening the active session logs rec-77's stop at 120 and
        // sends the live stream of channel 12 to the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        portal.controller.resume();

        portal.go("booxmote://openActiveBooxmoteSession");
        remote(portal.started());
        await(() -> portal.lastScript().startsWith("logRecordingPlayback(120,\"rec-77\",\"stop\","));
        awaitCommand(screen, "setmedia");
        assertEquals("https://stream.tv.example/live/12.m3u8", screen.media);
    }

    @Test
    public void aScreenThatIsGoneDropsTheRendererAndTheSavedProgram() throws Exception {
        BooxmoteServer.Screen screen = screen("booxscreen");
        // With the screen offline, the remote clears its renderer, the stored renderer and screen
        // uuid, and rend, and stores program type 0.
        screen.online = false;
        RemoteControllerActivity remote = remote(recordingOnTheRemote(portal, RECORDING));
        await(() -> remote.service.getActiveRenderer() == null);
        assertNull(app.settings.getStoredStringPreference("active_renderer", null));
        assertNull(app.settings.getStoredStringPreference("active_screen_uuid", null));
        assertEquals(0, app.settings.getStoredIntPreference("active_booxmote_program_type", -1));
        assertNull(remote.rend);
    }
}
