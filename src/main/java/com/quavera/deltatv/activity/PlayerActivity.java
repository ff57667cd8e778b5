/*
 * Plays one stream at a time in a VideoView and acts as the MediaController's player, so seeks
 * from the controller go through this class's seekTo. startPlayback and stopPlayback bracket each
 * stream with a start and a stop broadcast. The playing flag lets only the first stop after a
 * start be sent. A chosen channel goes out as a CHANNEL_DETAILS_REQUEST event, and the answer
 * comes back through handleMessage, which stops the old stream before starting the new one.
 */
package com.quavera.deltatv.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.quavera.deltatv.Events;
import com.quavera.deltatv.MainApplication;
import com.quavera.deltatv.adapter.ChannelSelectorAdapter;

import nl.delta.android.tv.R;

/**
 * Plays a stream on the phone: video_url from program_playhead seconds, titled program_title. A
 * live channel (channel_id) gets the channel selector and switches channel through the portal; a
 * recording without fast_forward can't be sought past the furthest point watched. Start and stop
 * are logged to the portal through MainActivity.
 */
public class PlayerActivity extends BooxActivity implements MediaController.MediaPlayerControl {

    /**
     * Sent as the app extra of every playback log.
     */
    private static final String APP = "BooxTV Html5/Player";

    protected VideoView videoView;
    private TextView title;
    private MediaController mediaController;

    private String programId;
    private int channelId;
    private boolean fastForward;
    /**
     * Furthest position reached, in milliseconds. startPlayback sets it and seekTo raises it.
     */
    private int maxWatchedPosition;
    /**
     * True between startPlayback and the next stopPlayback.
     */
    private boolean playing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        videoView = findViewById(R.id.video_view);
        title = findViewById(R.id.program_title);

        mediaController = new MediaController(this);
        mediaController.setMediaPlayer(this);
        mediaController.setAnchorView(videoView);
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                mediaController.show();
                // Returning false leaves the touch to the video view as well.
                return false;
            }
        });

        Intent intent = getIntent();
        programId = intent.getStringExtra("program_id");
        // -1 stands for no channel.
        channelId = intent.getIntExtra("channel_id", -1);
        // Seeking ahead is allowed unless the intent says false.
        fastForward = intent.getBooleanExtra("fast_forward", true);

        ListView channelSelector = findViewById(R.id.channel_selector);
        // Only a live channel, opened without a program id, gets the selector.
        if (programId == null && channelId != -1) {
            final ChannelSelectorAdapter adapter = new ChannelSelectorAdapter(this);
            channelSelector.setAdapter(adapter);
            channelSelector.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Message message = Message.obtain();
                    message.what = Events.CHANNEL_DETAILS_REQUEST;
                    // The chosen channel's id rides in obj, and the new stream comes back as
                    // CHANNEL_DETAILS_RESPONSE.
                    message.obj = adapter.getItem(position).id;
                    eb.dispatchEvent(message);
                }
            });
        } else {
            channelSelector.setVisibility(View.GONE);
        }

        // The playhead extra is in seconds and defaults to 0.
        startPlayback(intent.getStringExtra("video_url"), intent.getStringExtra("program_title"),
                intent.getIntExtra("program_playhead", 0));
    }

    /**
     * Stopped while the player closes, so the stop is logged before the screen below resumes.
     */
    @Override
    protected void onPause() {
        // Only when the screen is closing. A pause that keeps the player, such as going to the
        // background, logs nothing.
        if (isFinishing()) {
            stopPlayback();
        }
        super.onPause();
    }

    /**
     * The portal's answer to a channel chosen in the selector: the new channel's stream.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == Events.CHANNEL_DETAILS_RESPONSE) {
            Bundle stream = (Bundle) msg.obj;
            // Stopping first logs the stop under the old channel id.
            stopPlayback();
            // Keeps the current id when the answer carries none.
            channelId = stream.getInt("channel_id", channelId);
            // A new channel always starts from the beginning.
            startPlayback(stream.getString("video_url"), stream.getString("program_title"), 0);
            return true;
        }
        return super.handleMessage(msg);
    }

    /**
     * Hands the program over to the TV: MainActivity opens the remote control on resume, and back
     * from the remote brings the player again.
     */
    public void onCastClick(View view) {
        MainApplication app = (MainApplication) getApplication();
        // Set before finish, so both flags are in place when the screen below resumes.
        app.settings.setShouldStartBooxmoteOnResume(true);
        app.settings.setShouldStartPlayerOnback(true);
        finish();
    }

    private void startPlayback(String videoUrl, String programTitle, int playheadSeconds) {
        title.setText(programTitle);
        // Converts seconds to the milliseconds VideoView counts in: a playhead of 90 gives 90000.
        maxWatchedPosition = playheadSeconds * 1000;
        videoView.setVideoURI(Uri.parse(videoUrl));
        // The seek comes before start, so playback begins at the playhead.
        videoView.seekTo(playheadSeconds * 1000);
        videoView.start();
        // Set after the start, so that stopPlayback then has a stream to log.
        playing = true;
        logPlayback("start");
    }

    private void stopPlayback() {
        if (playing) {
            playing = false;
            // Logged before the video view lets the stream go, while the position the log reads is
            // still there.
            logPlayback("stop");
            videoView.stopPlayback();
        }
    }

    /**
     * The same broadcast RemoteControllerActivity sends, which MainActivity logs to the portal.
     */
    private void logPlayback(String action) {
        Intent in = new Intent(MainActivity.INTENT_FILTER_LOG_PLAYBACK);
        in.putExtra("app", APP);
        in.putExtra("action", action);
        if (programId != null) {
            // Converts milliseconds back to seconds, rounded down: 95400 gives 95.
            in.putExtra("playHead", videoView.getCurrentPosition() / 1000);
            in.putExtra("access", "stream");
            in.putExtra("programUid", programId);
        } else {
            // A channel is logged by its id only, without a playhead.
            in.putExtra("channelId", channelId);
        }
        sendBroadcast(in);
    }

    /**
     * Without fast forward, a seek past the furthest point watched is refused.
     */
    @Override
    public void seekTo(int position) {
        // Counts the current position as watched before judging the seek.
        maxWatchedPosition = Math.max(maxWatchedPosition, videoView.getCurrentPosition());
        // For example, with playback watched up to 120000 ms, a seek to 200000 is refused and a
        // seek to 60000 goes through.
        if (!fastForward && position > maxWatchedPosition) {
            showFastForwardDisableToast();
            return;
        }
        videoView.seekTo(position);
    }

    /**
     * The remaining player calls pass straight to the video view.
     */
    @Override
    public void start() {
        videoView.start();
    }

    @Override
    public void pause() {
        videoView.pause();
    }

    @Override
    public int getDuration() {
        return videoView.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return videoView.getCurrentPosition();
    }

    @Override
    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return videoView.getBufferPercentage();
    }

    @Override
    public boolean canPause() {
        return videoView.canPause();
    }

    @Override
    public boolean canSeekBackward() {
        return videoView.canSeekBackward();
    }

    @Override
    public boolean canSeekForward() {
        return videoView.canSeekForward();
    }

    @Override
    public int getAudioSessionId() {
        return videoView.getAudioSessionId();
    }
}
