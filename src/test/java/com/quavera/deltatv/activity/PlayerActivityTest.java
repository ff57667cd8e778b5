/*
 * Drives PlayerActivity through Robolectric against a scripted Portal and checks three things:
 * what the video view plays, the title it shows, and the playback scripts it sends back to the
 * portal. Each test opens a portal, takes it to a booxtv URL with canned answers for the scripts
 * it asks for, and starts the player from the Intent the portal launched. Video positions are in
 * milliseconds, while the logged playheads are whole seconds. Recording tests cover the playhead
 * and the fast-forward limit. Live tests go through the channel selector and a second portal round
 * trip, and the cast test hands off to RemoteControllerActivity and back.
 */
package com.quavera.deltatv.activity;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.quavera.deltatv.AppTestBase;
import com.quavera.deltatv.Portal;
import com.quavera.deltatv.TestServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import nl.delta.android.tv.R;

import static com.quavera.deltatv.activity.MainActivityTest.LIVE_DETAILS;
import static com.quavera.deltatv.activity.MainActivityTest.LIVE_STREAM;
import static com.quavera.deltatv.activity.MainActivityTest.RECORDING;
import static com.quavera.deltatv.activity.MainActivityTest.RECORDING_STREAM;
import static com.quavera.deltatv.activity.MainActivityTest.channelList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayerActivityTest extends AppTestBase {

    /**
     * Sets up the activity from the given Intent and calls idle() before returning, so tests read
     * the views only after that call.
     */
    private static ActivityController<PlayerActivity> play(Intent intent) {
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        idle();
        return player;
    }

    /**
     * Answers the two scripts of the recording flow with the shared RECORDING fixtures and returns
     * the Intent the portal started, which the tests expect to target PlayerActivity.
     */
    private static Intent playRecording(Portal portal) {
        portal.go("booxtv://playRecording")
                .answer("returnProgramDetails()", RECORDING)
                .answer("updateStreamURL()", RECORDING_STREAM);
        return portal.started();
    }

    @Test
    public void aRecordingPlaysFromItsPlayheadAndLogsStartAndStop() {
        Portal portal = Portal.open();
        ActivityController<PlayerActivity> player = play(playRecording(portal));
        VideoView video = player.get().findViewById(R.id.video_view);
        ShadowVideoView shadow = shadowOf(video);
        assertEquals("https://stream.tv.example/rec/77.m3u8", shadow.getVideoURIString());
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        // The video opens at 120000 ms, which the start log reports as 120, the first argument of
        // logRecordingPlayback.
        assertEquals(120000, video.getCurrentPosition());
        assertEquals("Rivers", ((TextView) player.get().findViewById(R.id.program_title)).getText().toString());
        assertTrue(portal.lastScript(), portal.lastScript().startsWith("logRecordingPlayback(120,\"rec-77\",\"start\","));

        // Seeking to 150000 ms before finishing means the stop log must carry 150 rather than the
        // 120 it started at.
        video.seekTo(150000);
        player.get().finish();
        // The stop script is checked only after finish() and the full pause, stop and destroy
        // sequence have run.
        player.pause().stop().destroy();
        assertTrue(portal.lastScript(), portal.lastScript().startsWith("logRecordingPlayback(150,\"rec-77\",\"stop\","));
    }

    @Test
    public void withoutFastForwardSeeksStopAtTheFurthestPointWatched() {
        Portal portal = Portal.open();
        PlayerActivity player = play(playRecording(portal)).get();
        VideoView video = player.findViewById(R.id.video_view);

        // The limit is applied by PlayerActivity.seekTo. 300000 is past the furthest point
        // watched, 120000, so the position stays at 120000 and a toast gives the reason.
        player.seekTo(300000);
        assertEquals(120000, video.getCurrentPosition());
        assertEquals("Fast forward is not allowed for this program.", ShadowToast.getTextOfLatestToast());

        // Seeking back is allowed and does not lower the limit: after 30000 and 110000, a seek to
        // 120001 is one millisecond past 120000 and is refused, leaving 110000.
        player.seekTo(30000);
        assertEquals(30000, video.getCurrentPosition());
        player.seekTo(110000);
        assertEquals(110000, video.getCurrentPosition());
        player.seekTo(120001);
        assertEquals(110000, video.getCurrentPosition());
    }

    /** The player on channel 12, switched to channel 13 in its selector. */
    private static ActivityController<PlayerActivity> switchToChannel13(Portal portal, TestServer logos) {
        // The player starts on channel 12, as its start log shows; logos only serves the icons
        // that channelList puts in the channel list.
        portal.go("booxtv://playLiveChannel")
                .answer("returnLiveChannelDetails()", LIVE_DETAILS)
                .answer("getChannelsList()", channelList(logos))
                .answer("openPlayLiveChannelUrl()", LIVE_STREAM);
        ActivityController<PlayerActivity> player = play(portal.started());
        assertTrue(portal.lastScript(), portal.lastScript().startsWith("logChannelPlayback(12,\"start\","));

        ListView selector = player.get().findViewById(R.id.channel_selector);
        // The selector holds the two channels from channelList. Clicking position 1 picks channel
        // 13, which the player requests from the portal with requestForStreamUrl.
        assertEquals(2, selector.getAdapter().getCount());
        shadowOf(selector).performItemClick(1);
        idle();
        assertEquals("requestForStreamUrl('{\"id\":\"13\"}')", portal.lastScript());

        // The portal answers that request with a second navigation. Its JSON gives the new stream
        // under stream.redirect.url, plus the program id and title, and the callers check the
        // result.
        portal.go("booxtv://getResolvedStreamData").answer("getResolvedData()",
                "{\"stream\": {\"redirect\": {\"url\": \"https://stream.tv.example/live/13.m3u8\"}},"
                        + " \"program\": {\"id\": 13, \"title\": \"NPO 2 Nieuws\", \"vod\": {\"channelId\": \"13\"}}}");
        return player;
    }

    @Test
    public void choosingAChannelSwitchesTheStreamThroughThePortal() throws Exception {
        try (TestServer logos = new TestServer()) {
            Portal portal = Portal.open();
            PlayerActivity player = switchToChannel13(portal, logos).get();
            VideoView video = player.findViewById(R.id.video_view);
            assertEquals("https://stream.tv.example/live/13.m3u8", shadowOf(video).getVideoURIString());
            assertEquals("NPO 2 Nieuws", ((TextView) player.findViewById(R.id.program_title)).getText().toString());
            assertTrue(portal.lastScript(), portal.lastScript().startsWith("logChannelPlayback(13,\"start\","));
        }
    }

    @Test
    public void turningThePhoneKeepsTheChosenChannel() throws Exception {
        try (TestServer logos = new TestServer()) {
            Portal portal = Portal.open();
            ActivityController<PlayerActivity> player = switchToChannel13(portal, logos);
            // configurationChange applies the landscape qualifier to the activity. Channel 13 must
            // still be playing afterwards, rather than channel 12 from the launching Intent.
            RuntimeEnvironment.setQualifiers("+land");
            player.configurationChange();
            idle();
            VideoView video = player.get().findViewById(R.id.video_view);
            assertEquals("https://stream.tv.example/live/13.m3u8", shadowOf(video).getVideoURIString());
            assertEquals("NPO 2 Nieuws", ((TextView) player.get().findViewById(R.id.program_title)).getText().toString());
            assertTrue(portal.lastScript(), portal.lastScript().startsWith("logChannelPlayback(13,\"start\","));
        }
    }

    @Test
    public void theCastButtonHandsTheProgramToTheRemoteAndBackBringsThePlayer() {
        Portal portal = Portal.open();
        Intent playerIntent = playRecording(portal);
        // The portal's controller is paused before the player is built over it, and resumed only
        // when the portal should act again.
        portal.controller.pause();
        ActivityController<PlayerActivity> player = play(playerIntent);
        ((VideoView) player.get().findViewById(R.id.video_view)).seekTo(150000);

        // The cast click happens with the video at 150000 ms, so the remote Intent must carry the
        // program id and a playhead of 150.
        player.get().onCastClick(null);
        player.pause();
        idle();
        player.stop().destroy();
        // The portal is resumed and idled before its started Intent is read, and that Intent must
        // name RemoteControllerActivity.
        portal.controller.resume();
        idle();
        Intent remoteIntent = portal.started();
        assertEquals(RemoteControllerActivity.class.getName(), remoteIntent.getComponent().getClassName());
        assertEquals("rec-77", remoteIntent.getStringExtra("program_id"));
        assertEquals(150, remoteIntent.getIntExtra("playhead", 0));

        portal.controller.pause();
        ActivityController<RemoteControllerActivity> remote =
                Robolectric.buildActivity(RemoteControllerActivity.class, remoteIntent).setup();
        // Pressing back on the remote starts nothing by itself: portal.started() stays null until
        // the recording scripts are answered again, and then the portal starts PlayerActivity for
        // rec-77 once more.
        remote.get().onBackPressed();
        remote.pause().stop().destroy();
        portal.controller.resume();
        assertNull(portal.started());
        portal.answer("returnProgramDetails()", RECORDING).answer("updateStreamURL()", RECORDING_STREAM);
        Intent again = portal.started();
        assertEquals(PlayerActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("rec-77", again.getStringExtra("program_id"));
    }
}
