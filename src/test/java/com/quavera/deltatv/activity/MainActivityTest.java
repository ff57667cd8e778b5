/*
 * Tests how the main portal screen reacts to its web page: page progress, script alerts and
 * confirms, load errors and the back key, and how custom links such as booxtv, booxmote and
 * externallink become intents for the player, the remote control or the browser. Each link test
 * navigates the portal to a link, answers the script calls the activity makes back into the page
 * with the JSON fixtures below, then checks the extras of the started intent. Other tests send
 * playback-log broadcasts and check the script the activity then runs in the page. The remote-link
 * helpers come from RemoteControllerActivityTest.
 */
package com.quavera.deltatv.activity;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavera.deltatv.AppTestBase;
import com.quavera.deltatv.MainApplication;
import com.quavera.deltatv.Portal;
import com.quavera.deltatv.TestServer;
import com.quavera.deltatv.service.ChannelService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import booxmote.BooxmoteServer;
import nl.delta.android.tv.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    /**
     * Live program details; the vod channel id and the thumbnail feed the channel extras of the
     * remote.
     */
    static final String LIVE_DETAILS = "{\"id\": 12, \"title\": \"NPO 1 Journaal\", \"dateLabel\": \"Today\","
            + " \"time\": {\"start\": \"20:00\"}, \"thumbnailUrl\": \"https://img.tv.example/p/12.jpg\","
            + " \"vod\": {\"channelId\": \"12\"}}";
    /**
     * A stream answer carries its URL under redirect.url; DRM_STREAM adds a drm block whose token
     * and license URL become the drm extras.
     */
    static final String LIVE_STREAM = "{\"redirect\": {\"url\": \"https://stream.tv.example/live/12.m3u8\"}}";
    static final String DRM_STREAM = "{\"redirect\": {\"url\": \"https://stream.tv.example/drm/12.mpd\"},"
            + " \"drm\": {\"token\": \"tok-1\", \"laUrl\": \"https://drm.tv.example/license\"}}";
    /**
     * A recording whose playbackDuration string "120" becomes a playhead of 120 seconds and whose
     * duration of 3600 seconds shows as 1:00:00 on the remote.
     */
    static final String RECORDING = "{\"programUid\": \"rec-77\", \"title\": \"Rivers\", \"description\": \"About rivers\","
            + " \"thumbnailUrl\": \"https://img.tv.example/rec77.jpg\", \"duration\": 3600, \"playbackDuration\": \"120\","
            + " \"fastForward\": false, \"dateLabel\": \"Mon 14 Dec\", \"time\": {\"start\": \"21:30\"},"
            + " \"channel\": {\"id\": 12, \"thumbnailUrl\": \"https://img.tv.example/ch12.svg\"}}";
    static final String RECORDING_STREAM = "{\"redirect\": {\"url\": \"https://stream.tv.example/rec/77.m3u8\"}}";

    /**
     * Three channels: the first two have logo URLs on the given server, only the first has a
     * programme guide entry, and the third has no thumbnail at all.
     */
    static String channelList(TestServer logos) {
        return "{\"channelList\": {\"channels\": ["
                + "{\"id\": 12, \"title\": \"NPO 1\", \"thumbnailUrl\": \"" + logos.url("/logo/12.png") + "\","
                + " \"epg\": [{\"title\": \"Journaal\", \"duration\": 1800, \"startTime\": \"Tue, 15 Dec 2026 20:00:00 +0100\"}]},"
                + "{\"id\": 13, \"title\": \"NPO 2\", \"thumbnailUrl\": \"" + logos.url("/logo/13.png") + "\"},"
                + "{\"id\": 14, \"title\": \"No logo\"}]}}";
    }

    private static JsResult jsResult(final boolean[] confirmed) {
        // The result's listener copies getResult into the array, so the test can see whether a
        // dialog confirmed it.
        return new JsResult(result -> confirmed[0] = result.getResult());
    }

    @Test
    public void theProgressBarFollowsThePage() {
        Portal portal = Portal.open();
        ProgressBar bar = portal.activity.findViewById(R.id.progress_bar);
        // At 100 the bar hides; a lower value shows it again with that progress.
        portal.web.getWebChromeClient().onProgressChanged(portal.webView, 100);
        assertEquals(View.GONE, bar.getVisibility());
        portal.web.getWebChromeClient().onProgressChanged(portal.webView, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
    }

    @Test
    public void javascriptAlertsAndConfirmsBecomeDialogs() {
        Portal portal = Portal.open();
        boolean[] confirmed = {false};
        // A message of the form title, blank line, body is split at the blank line into dialog
        // title and message; an alert confirms its result right away.
        portal.web.getWebChromeClient().onJsAlert(portal.webView, "", "Storing\n\nYour recording is saved", jsResult(confirmed));
        ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Storing", alert.getTitle().toString());
        assertEquals("Your recording is saved", alert.getMessage().toString());
        assertTrue(confirmed[0]);

        JsResult cancelled = jsResult(confirmed);
        portal.web.getWebChromeClient().onJsConfirm(portal.webView, "", "Delete\n\nDelete this recording?", cancelled);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete this recording?", shadowOf(confirm).getMessage().toString());
        // The negative button must cancel the result instead of confirming it.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(shadowOf(cancelled).wasCancelled());

        confirmed[0] = false;
        // With no blank line the whole text is the message and the dialog gets a default title.
        portal.web.getWebChromeClient().onJsConfirm(portal.webView, "", "Delete this recording?", jsResult(confirmed));
        confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delta TV", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(confirmed[0]);
    }

    @Test
    public void aLoadErrorHidesThePageAndItsDialogClosesTheScreen() {
        Portal portal = Portal.open();
        // Code -2 is the platform's host lookup error; the page is hidden and an error dialog is
        // shown.
        portal.web.getWebViewClient().onReceivedError(portal.webView, -2, "net::ERR_NAME_NOT_RESOLVED", "https://tv.example/html5/");
        idle();
        assertEquals(View.GONE, portal.webView.getVisibility());
        // The error dialog lives in a fragment tagged "Error", and its positive button finishes
        // the activity.
        DialogFragment error = (DialogFragment) portal.activity.getFragmentManager().findFragmentByTag("Error");
        ((AlertDialog) error.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(portal.activity.isFinishing());
    }

    @Test
    public void backGoesBackInThePageElseOffersToExit() {
        Portal portal = Portal.open();
        portal.web.setCanGoBack(true);
        // While the web view can go back, the back key goes back in its history.
        portal.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, portal.web.getGoBackInvocations());

        portal.web.setCanGoBack(false);
        // Otherwise the activity asks the page through canGoBack(); the answer "true" means the
        // page handled back, so no dialog appears.
        portal.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        portal.answer("canGoBack()", "true");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        portal.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The answer "false" brings up the exit dialog; accepting it finishes the activity, and
        // goBack stays at its single earlier call.
        portal.answer("canGoBack()", "false");
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to exit Delta TV?", shadowOf(exit).getMessage().toString());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(portal.activity.isFinishing());
        assertEquals(1, portal.web.getGoBackInvocations());
    }

    @Test
    public void aLiveChannelPlaysAndTheChannelListIsLoadedOnce() throws Exception {
        // Serves the two channel logos and is closed by the try block at the end.
        try (TestServer logos = new TestServer()) {
            logos.serve("/logo/12.png", 200, TestServer.png(60, 30)).serve("/logo/13.png", 200, TestServer.png(60, 30));
            Portal portal = Portal.open();
            portal.go("booxtv://playLiveChannel")
                    .answer("returnLiveChannelDetails()", LIVE_DETAILS)
                    .answer("getChannelsList()", channelList(logos))
                    .answer("openPlayLiveChannelUrl()", LIVE_STREAM);
            // The player intent carries the stream URL, program title and channel id, and no DRM
            // token for a plain stream.
            Intent player = portal.started();
            assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
            assertEquals("https://stream.tv.example/live/12.m3u8", player.getStringExtra("video_url"));
            assertEquals("NPO 1 Journaal", player.getStringExtra("program_title"));
            assertEquals(12, player.getIntExtra("channel_id", -1));
            assertFalse(player.hasExtra("drm_token"));

            MainApplication app = (MainApplication) portal.activity.getApplication();
            List<ChannelService.Channel> channels = app.channelService.getChannels();
            // Of three listed channels the test expects two to be kept, in list order, with the
            // first channel's guide entry attached.
            assertEquals(2, channels.size());
            assertEquals("NPO 2", channels.get(1).title);
            assertEquals(1, channels.get(0).programGuide.size());
            // Logos load off the test thread, so this polls up to 100 times with 50 ms pauses,
            // about 5 seconds, until the second logo is there.
            for (int i = 0; i < 100 && app.imageProvider.getChannelLogo(13) == null; i++) {
                Thread.sleep(50);
            }
            assertNotNull(app.imageProvider.getChannelLogo(12));
            assertNotNull(app.imageProvider.getChannelLogo(13));

            // This play gives no channel list answer, so the list must not be requested again.
            portal.go("booxtv://playLiveChannel")
                    .answer("returnLiveChannelDetails()", LIVE_DETAILS)
                    .answer("openPlayLiveChannelUrl()", DRM_STREAM);
            player = portal.started();
            assertEquals("https://stream.tv.example/drm/12.mpd", player.getStringExtra("video_url"));
            // A DRM stream answer adds the token and license URL as extras.
            assertEquals("tok-1", player.getStringExtra("drm_token"));
            assertEquals("https://drm.tv.example/license", player.getStringExtra("drm_laurl"));
            // One fetch of the first logo across both plays shows the channel list and its logos
            // were loaded once.
            assertEquals(1, logos.hits("/logo/12.png"));
        }
    }

    @Test
    public void aRecordingPlaysFromItsPlayhead() {
        Portal portal = Portal.open();
        portal.go("booxtv://playRecording")
                .answer("returnProgramDetails()", RECORDING)
                .answer("updateStreamURL()", RECORDING_STREAM);
        Intent player = portal.started();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("https://stream.tv.example/rec/77.m3u8", player.getStringExtra("video_url"));
        assertEquals("rec-77", player.getStringExtra("program_id"));
        // The playhead is the recording's playbackDuration string read as seconds, and fast
        // forward is off as in the details.
        assertEquals(120, player.getIntExtra("program_playhead", 0));
        assertFalse(player.getBooleanExtra("fast_forward", true));
        assertEquals("Rivers", player.getStringExtra("program_title"));

        portal.go("booxtv://playRecording")
                .answer("returnProgramDetails()", RECORDING)
                .answer("updateStreamURL()", DRM_STREAM);
        // The DRM answer adds the token while program id and playhead stay the same.
        player = portal.started();
        assertEquals("rec-77", player.getStringExtra("program_id"));
        assertEquals(120, player.getIntExtra("program_playhead", 0));
        assertEquals("tok-1", player.getStringExtra("drm_token"));
    }

    @Test
    public void mediaLinksPlayAndExternalLinksOpenTheBrowser() {
        Portal portal = Portal.open();
        // A stream answer without a redirect URL starts nothing, but the program id and playhead
        // from the details are kept for the next media link.
        portal.go("booxtv://playRecording")
                .answer("returnProgramDetails()", "{\"programUid\": \"rec-78\", \"playbackDuration\": \"30\"}")
                .answer("updateStreamURL()", "{}");
        assertNull(portal.started());
        // A direct link to a media file then starts the player with that URL, the kept id rec-78
        // and playhead 30; the title is empty because the details had none.
        portal.go("https://cdn.tv.example/extra/clip.mp4");
        Intent player = portal.started();
        assertEquals("https://cdn.tv.example/extra/clip.mp4", player.getStringExtra("video_url"));
        assertEquals("rec-78", player.getStringExtra("program_id"));
        assertEquals(30, player.getIntExtra("program_playhead", 0));
        assertEquals("", player.getStringExtra("program_title"));

        // The url parameter is percent-decoded before it is opened in a view intent.
        portal.go("externallink://openUrl?url=https%3A%2F%2Fwww.example.com%2Fhelp%3Ftopic%3Dtv");
        Intent browser = portal.started();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.com/help?topic=tv", browser.getDataString());

        // A web link carrying target=browser also opens in the browser.
        portal.go("https://www.example.com/terms?target=browser");
        browser = portal.started();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith("https://www.example.com/terms"));
    }

    @Test
    public void booxmoteLinksOpenTheRemoteWithTheProgram() {
        Portal portal = Portal.open();
        Intent remote = RemoteControllerActivityTest.recordingOnTheRemote(portal, RECORDING);
        assertEquals(RemoteControllerActivity.class.getName(), remote.getComponent().getClassName());
        assertEquals("rec-77", remote.getStringExtra("program_id"));
        assertEquals("Rivers", remote.getStringExtra("title"));
        assertEquals(3600, remote.getIntExtra("duration", 0));
        assertEquals(120, remote.getIntExtra("playhead", 0));
        assertEquals(12, remote.getIntExtra("channel_id", 0));
        assertEquals("https://img.tv.example/ch12.svg", remote.getStringExtra("channel_thumbnail"));
        // The air date joins the date label and the start time with " : ".
        assertEquals("Mon 14 Dec : 21:30", remote.getStringExtra("program_air_date"));
        assertEquals("https://stream.tv.example/rec/77.m3u8", remote.getStringExtra("url"));
        assertFalse(remote.getBooleanExtra("fast_forward", true));
        assertFalse(remote.getBooleanExtra("is_drm", true));

        // showRemote reopens the remote for the same recording.
        portal.go("booxmote://showRemote");
        assertEquals("rec-77", portal.started().getStringExtra("program_id"));

        portal.go("booxmote://playRecording")
                .answer("updateStreamURL()", DRM_STREAM)
                .answer("returnProgramDetails()", RECORDING)
                .answer("returnPlayReadyStream()", "null");
        // With the PlayReady stream answered "null" no remote starts at this step; the MSSStream
        // step supplies the DRM data and starts it.
        assertNull(portal.started());
        portal.go("booxmote://MSSStream").answer("returnPlayReadyStreamData()", DRM_STREAM);
        remote = portal.started();
        assertEquals("rec-77", remote.getStringExtra("program_id"));
        assertTrue(remote.getBooleanExtra("is_drm", false));
        assertEquals("tok-1", remote.getStringExtra("drm_token"));
        assertEquals("https://drm.tv.example/license", remote.getStringExtra("drm_laurl"));
        // drm_data holds the DRM answer, which contains the token.
        assertTrue(remote.getStringExtra("drm_data").contains("tok-1"));
    }

    @Test
    public void booxmoteLinksOpenTheRemoteWithTheChannel() {
        Portal portal = Portal.open();
        Intent remote = RemoteControllerActivityTest.channelOnTheRemote(portal);
        assertEquals(RemoteControllerActivity.class.getName(), remote.getComponent().getClassName());
        assertEquals(12, remote.getIntExtra("vod_channel_id", -1));
        assertEquals("NPO 1 Journaal", remote.getStringExtra("title"));
        assertEquals("https://stream.tv.example/live/12.m3u8", remote.getStringExtra("url"));
        // The program thumbnail gets a query for width 256 and height 220 added.
        assertEquals("https://img.tv.example/p/12.jpg?w=256&h=220", remote.getStringExtra("channel_thumbnail"));
        assertNull(remote.getStringExtra("program_id"));
        // With a channel and no program id, showRemote starts nothing.
        portal.go("booxmote://showRemote");
        assertNull(portal.started());

        // Loading the live stream URL itself starts the player with the channel id.
        portal.go("https://stream.tv.example/live/12.m3u8");
        Intent player = portal.started();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(12, player.getIntExtra("channel_id", -1));

        portal.go("booxmote://openActiveBooxmoteSession");
        remote = portal.started();
        assertEquals(RemoteControllerActivity.class.getName(), remote.getComponent().getClassName());
        assertEquals(12, remote.getIntExtra("vod_channel_id", -1));
        // Reopening the active session sets force_send along with the channel, title and stream.
        assertTrue(remote.getBooleanExtra("force_send", false));
        assertEquals("NPO 1 Journaal", remote.getStringExtra("title"));
        assertEquals("https://stream.tv.example/live/12.m3u8", remote.getStringExtra("url"));
    }

    @Test
    public void theActiveSessionReopensOnTheChannelSentToTheTv() {
        Portal portal = Portal.open();
        RemoteControllerActivityTest.channelOnTheRemote(portal);

        // After the channel was sent, reopening the session must carry that same channel, stream
        // and title.
        portal.go("booxmote://openActiveBooxmoteSession");
        Intent remote = portal.started();
        assertEquals(12, remote.getIntExtra("vod_channel_id", -1));
        assertEquals("https://stream.tv.example/live/12.m3u8", remote.getStringExtra("url"));
        assertEquals("NPO 1 Journaal", remote.getStringExtra("title"));
    }

    @Test
    public void aRecordingOnTheTvKeepsItsSessionActive() throws Exception {
        // The TV server listens on a free port and holds a screen with id scr-1.
        BooxmoteServer tv = new BooxmoteServer(0, "scr-1:Living room:booxscreen").start();
        try {
            Portal portal = Portal.open();
            // restoreScreen connects the app to this screen before the recording is sent.
            RemoteControllerActivityTest.restoreScreen((MainApplication) portal.activity.getApplication(), tv, "booxscreen");
            Intent sent = RemoteControllerActivityTest.recordingOnTheRemote(portal, RECORDING);
            // The portal is paused before the remote is built, and resumed only after the remote
            // is destroyed.
            portal.controller.pause();
            ActivityController<RemoteControllerActivity> remote = Robolectric.buildActivity(RemoteControllerActivity.class, sent).setup();
            remote.get().onPlayClick(null);
            // Play sends the recording to the screen.
            await(() -> tv.screen("scr-1").playing);
            remote.pause().stop().destroy();
            portal.controller.resume();
            // Once the remote is gone and the portal resumes, the page is told the session is
            // still active.
            assertEquals("setBooxmoteIsActive();", portal.lastScript());

            // Cleared so the null check below proves that reopening sent no command to the screen.
            tv.screen("scr-1").lastCommand = null;
            portal.go("booxmote://openActiveBooxmoteSession");
            portal.controller.pause();
            RemoteControllerActivity again = Robolectric.buildActivity(RemoteControllerActivity.class, portal.started()).setup().get();
            idle();
            assertEquals("Rivers", ((TextView) again.findViewById(R.id.mote_program_name)).getText().toString());
            // The duration of 3600 seconds is shown as 1:00:00.
            assertEquals("1:00:00", ((TextView) again.findViewById(R.id.mote_program_duration)).getText().toString());
            assertNull(tv.screen("scr-1").lastCommand);
        } finally {
            tv.stop();
        }
    }

    @Test
    public void onlyTheLoggedProgramStartsWhereItsPlaybackWasLogged() {
        Portal portal = Portal.open();
        // Logs a stop at 600 seconds for rec-77 only.
        portal.activity.sendBroadcast(new Intent(MainActivity.INTENT_FILTER_LOG_PLAYBACK).putExtra("programUid", "rec-77")
                .putExtra("playHead", 600).putExtra("app", "BooxTV Html5/Player").putExtra("action", "stop"));
        idle();
        // Another recording: replace changes both its id and its quoted playhead to 240.
        String other = RECORDING.replace("rec-77", "rec-80").replace("\"120\"", "\"240\"");
        // It must open at its own 240 seconds, not at the 600 logged for rec-77.
        assertEquals(240, RemoteControllerActivityTest.recordingOnTheRemote(portal, other).getIntExtra("playhead", 0));
    }

    @Test
    public void noStreamForASecondChannelStartsNothing() {
        Portal portal = Portal.open();
        portal.go("booxtv://playLiveChannel")
                .answer("returnLiveChannelDetails()", LIVE_DETAILS)
                .answer("getChannelsList()", "{\"channelList\": {\"channels\": []}}")
                .answer("openPlayLiveChannelUrl()", LIVE_STREAM);
        // The first channel has a stream, so the player starts.
        assertNotNull(portal.started());
        portal.go("booxtv://playLiveChannel")
                .answer("returnLiveChannelDetails()", LIVE_DETAILS.replace("12", "13"))
                .answer("openPlayLiveChannelUrl()", "null");
        assertNull(portal.started());
    }

    @Test
    public void aRecordingWithoutPlaybackDurationPlaysFromTheStart() {
        Portal portal = Portal.open();
        portal.go("booxtv://playRecording")
                .answer("returnProgramDetails()", RECORDING.replace("\"playbackDuration\": \"120\",", ""))
                .answer("updateStreamURL()", RECORDING_STREAM);
        Intent player = portal.started();
        assertEquals("rec-77", player.getStringExtra("program_id"));
        assertEquals("Rivers", player.getStringExtra("program_title"));
        assertFalse(player.getBooleanExtra("fast_forward", true));
        // The default of -1 makes a missing extra fail; the expected playhead is 0.
        assertEquals(0, player.getIntExtra("program_playhead", -1));
    }

    @Test
    public void playbackBroadcastsAreLoggedToThePortal() {
        Portal portal = Portal.open();
        Intent recording = new Intent(MainActivity.INTENT_FILTER_LOG_PLAYBACK);
        recording.putExtra("programUid", "rec-77");
        recording.putExtra("playHead", 95);
        recording.putExtra("app", "BooxTV Html5/BooxMote");
        recording.putExtra("access", "stream");
        recording.putExtra("action", "stop");
        portal.activity.sendBroadcast(recording);
        String script = portal.lastScript();
        // The script passes playHead, programUid and action, then a query string with app, version
        // and platform; the slash in the app name is escaped inside the script string.
        assertTrue(script, script.startsWith("logRecordingPlayback(95,\"rec-77\",\"stop\",\"app=BooxTV Html5\\/BooxMote&ver=4.2.2&platform=android"));
        // The query ends with action, access and a playback_duration equal to the playHead of 95.
        assertTrue(script, script.endsWith("&action=stop&access=stream&playback_duration=95\")"));

        Intent channel = new Intent(MainActivity.INTENT_FILTER_LOG_PLAYBACK);
        channel.putExtra("channelId", 12);
        channel.putExtra("app", "BooxTV Html5/BooxMote");
        channel.putExtra("action", "start");
        portal.activity.sendBroadcast(channel);
        script = portal.lastScript();
        // A channel broadcast calls logChannelPlayback with the channel id and action instead.
        assertTrue(script, script.startsWith("logChannelPlayback(12,\"start\",\"app=BooxTV Html5\\/BooxMote&ver=4.2.2"));

        portal.web.setCanGoBack(true);
        // A broadcast whose action is back makes the web view go back once.
        portal.activity.sendBroadcast(new Intent(MainActivity.INTENT_FILTER_LOG_PLAYBACK).putExtra("action", "back"));
        idle();
        assertEquals(1, portal.web.getGoBackInvocations());
    }
}
