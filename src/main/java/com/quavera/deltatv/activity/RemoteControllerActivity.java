/*
 * Runs a remote-control screen that plays a recording, VOD program or VOD channel on an external
 * renderer, either a BooxmoteRenderer screen or a ChromeCastRenderer device, held by the
 * application's shared RenderingService. On creation it either reattaches to the session the
 * service already holds, or stops that session with a broadcast and builds a new active program
 * from the launch intent's extras, then hands the intent's URL to the renderer. Button handlers
 * send play, pause, stop, seek and volume commands through the renderer and keep the service's
 * playing and paused flags in step. handleMessage reacts to renderer events by refreshing labels
 * and sending start or stop broadcasts. When fast forward is not allowed, forward seeks are capped
 * at the furthest playhead position seen so far.
 */
package com.quavera.deltatv.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quavera.deltatv.Events;
import com.quavera.deltatv.MainApplication;
import com.quavera.deltatv.Settings;
import com.quavera.deltatv.data.Channel;
import com.quavera.deltatv.data.Program;
import com.quavera.deltatv.data.VodChannel;
import com.quavera.deltatv.data.VodChannelStream;
import com.quavera.deltatv.db.BooxDatabaseManager;
import com.quavera.deltatv.remote.BooxmoteRenderer;
import com.quavera.deltatv.remote.ChromeCastRenderer;
import com.quavera.deltatv.remote.Renderer;
import com.quavera.deltatv.service.RenderingService;
import com.quavera.deltatv.util.ImageService;
import com.quavera.deltatv.util.ImageServiceListener;
import com.quavera.deltatv.util.Util;
import com.bumptech.glide.Glide;
import com.caverock.androidsvg.SVG;
import com.google.android.gms.cast.CastDevice;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import nl.delta.android.tv.R;

import org.json.JSONObject;

import roboguice.util.Ln;

/**
 * Remote-control activity. Shared state lives in the service taken from the application, so this
 * activity can be closed and reopened onto the same session; the fields below only mirror which
 * item the screen is showing.
 */
@SuppressWarnings("WeakerAccess")
public class RemoteControllerActivity extends BooxActivity {

    /**
     * Application whose rendering service, database manager and settings are copied into the
     * fields below in onCreate.
     */
    MainApplication app;

    /**
     * Owned by the application rather than by this activity. It holds the active program, VOD
     * channel and renderer, and the playing and paused flags that every handler reads and updates.
     */
    protected RenderingService service;
    protected Settings settings;
    protected BooxDatabaseManager dbm;
    private TextView volumeButton;
    private ImageButton playButton;
    protected ViewFlipper leftSeekButtons;
    protected ViewFlipper rightSeekButtons;
    protected ImageView programIcon;
    protected ImageView channelIcon;
    private Button chromeCast;

    private TextView programTitle;
    protected TextView programDate;
    protected TextView programDuration;

    /**
     * Records whether the last start/stop broadcast sent was a stop. MOTE_COMMAND_SUCCESS uses it
     * so repeated STOP or PLAY successes broadcast only once per transition.
     */
    private boolean isStopped;


    /**
     * Extra keys read from the launch intent. Whether INTENT_URL is present decides whether
     * setNewActiveProgram builds a new program and whether onActivityResult loads media.
     */
    public static final String INTENT_CHANNEL_ID = "channel_id";
    public static final String INTENT_DESCRIPTION = "description";
    public static final String INTENT_DURATION = "duration";
    public static final String INTENT_FAST_FORWARD = "fast_forward";
    public static final String INTENT_FORCE_SEND = "force_send";
    public static final String INTENT_IS_DRM = "is_drm";
    public static final String INTENT_DRM_LAURL = "drm_laurl";
    public static final String INTENT_DRM_TOKEN = "drm_token";
    public static final String INTENT_DRM_DATA = "drm_data";
    public static final String INTENT_PROGRAM_ID = "program_id";
    public static final String INTENT_TITLE = "title";
    public static final String INTENT_THUMBNAIL = "thumbnail";
    public static final String INTENT_CHANNEL_THUMBNAIL = "channel_thumbnail";
    public static final String INTENT_URL = "url";
    public static final String INTENT_PROGRAM_AIR_DATE = "program_air_date";
    public static final String INTENT_VOD_CHANNEL_ID = "vod_channel_id";
    public static final String INTENT_VOD_PROGRAM_ID = "vod_program_id";
    public static final String INTENT_RESOLVED_URL = "resolved_url";
    public static final String INTENT_PLAYHEAD = "playhead";
    /**
     * Follows the renderer's mute state only as reported by MUTE, UNMUTE and VOLUME_UP success
     * messages, not by button presses.
     */
    private boolean isMute;
    /**
     * Which of programId, vodProgramId and vodChannelId is set selects the branch in
     * updateProgram, updateButtons and the broadcasts; programId is tested first. vodChannelId
     * uses -1 for none, and every check treats any value of 0 or below as unset.
     */
    protected String programId;
    protected String vodProgramId;
    protected int vodChannelId;
    /**
     * Read from the intent with a default of true. When false, forward seeks are capped at
     * maxWatchedPosition and the fast-forward button seeks by a fixed step instead.
     */
    protected boolean fastForward;
    /**
     * Furthest playhead position seen, in the same seconds as Program.getPlayheadPosition.
     * updateMaxWatchedPosition only ever raises it, and it stays 0 while fast forward is allowed.
     */
    protected int maxWatchedPosition = 0;
    /**
     * Renderer that commands go to. While it is null every control handler does nothing. A Cast
     * device selection replaces it with a new ChromeCastRenderer.
     */
    protected Renderer rend;
    /**
     * Preference keys for the running session. The type value is used as an ordinal into
     * CurrentBooxmoteProgramType, and 0 is treated as nothing stored.
     */
    private final String ACTIVE_BOOXMOTE_PROGRAM_TYPE = "active_booxmote_program_type";
    private final String ACTIVE_BOOXMOTE_CHANNEL_ID = "active_booxmote_channel_id";
    /**
     * Loaded from the stored type preference just before the running session is stopped or
     * restored. It stays UNKNOWN when the stored value is 0, and then no stop broadcast is sent.
     */
    private CurrentBooxmoteProgramType currentProgramType = CurrentBooxmoteProgramType.UNKNOWN;
    /**
     * Static, so these are shared by all instances and outlive the activity. Only
     * setNewActiveProgram writes them, and only when the intent carries a URL, so a reattached
     * screen shows the values from the last launch that set a program.
     */
    private static String chThumbnail;
    private static String programAirDate;
    private static String programThumbnail;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (MainApplication) getApplication();
        service = app.renderingService;
        dbm = app.databaseManager;
        settings = app.settings;

        this.programId = null;
        this.vodProgramId = null;
        this.vodChannelId = -1;

        // Views are looked up once here. The handlers below use them without null checks, except
        // the play and seek buttons in updateButtons.
        setContentView(R.layout.booxmote_main);
        playButton          = (ImageButton) this.findViewById(R.id.mote_button_play);
        leftSeekButtons     = (ViewFlipper) this.findViewById(R.id.booxmote_left_seek_buttons);
        rightSeekButtons    = (ViewFlipper) this.findViewById(R.id.booxmote_right_seek_buttons);
        channelIcon         = (ImageView) this.findViewById(R.id.mote_program_channel);
        programIcon         = (ImageView) this.findViewById(R.id.mote_program_image);
        chromeCast          = (Button) this.findViewById(R.id.chromecast_button);
        programTitle        = (TextView) this.findViewById(R.id.mote_program_name);
        programDate         = (TextView) this.findViewById(R.id.mote_program_date);
        programDuration     = (TextView) this.findViewById(R.id.mote_program_duration);
        volumeButton        = (TextView) this.findViewById(R.id.mote_volume_button);

        // isMute is false for a new instance, so the sound-on image shows until a MUTE success
        // message arrives.
        if(isMute)volumeButton.setBackgroundResource(R.drawable.mote_soundoff);
        else volumeButton.setBackgroundResource(R.drawable.mote_soundon);

        this.programId      = getIntent().getStringExtra(INTENT_PROGRAM_ID);
        this.vodProgramId   = getIntent().getStringExtra(INTENT_VOD_PROGRAM_ID);
        // The -1 default marks "no VOD channel"; all later tests use > 0.
        this.vodChannelId   = getIntent().getIntExtra(INTENT_VOD_CHANNEL_ID, -1);


        // When true, a new session is built from the intent even if the service already has an
        // active program.
        boolean forceSend = getIntent().getBooleanExtra(INTENT_FORCE_SEND, false);

        // After the service tries to restore its renderer, any renderer it has is adopted and its
        // session resumed. Without one, the saved program is cleared so that nothing stale is
        // reattached.
        service.restoreActiveRenderer();
        if (service.getActiveRenderer() != null) {


            rend = service.getActiveRenderer();
            rend.resumeSession();

        }
        else {
            service.clearSavedProgram();
        }

        if(service.getActiveProgram() != null && !forceSend) {

            // An intent without any id attaches to the session's active recording or VOD channel.
            if(this.programId == null && this.vodProgramId == null && this.vodChannelId <=0 ){

                if (service.getCurrentProgramType() == RenderingService.CurrentBooxmoteProgramType.RECORDING)
                    this.programId = service.getActiveProgram().getId();
                else
                    this.vodChannelId = service.getActiveVodChannel().getServiceId();
            }

            // Only the first id that is set is checked. If it does not match the running session,
            // the user is offered a choice. The dialog does not block, so updateProgram and
            // updateButtons below run first with the intent's ids, and the choice is applied later
            // in the dialog's listeners.
            if (programId != null && !service.checkIfActiveRecording(programId)) {
                showChangeProgramDialog();
            }
            else if (vodProgramId != null && !service.checkIfActiveVodProgram(vodProgramId)) {

                showChangeProgramDialog();
            }
            else if (vodChannelId > 0 && !service.checkIfActiveVodChannel(vodChannelId)) {

                showChangeProgramDialog();
            }

            updateProgram();
            updateButtons();
        } else {
            if(service.getActiveProgram() != null) {
                // The stop goes to the running session, as saved when it last played, paused or
                // stopped, not to what the new intent sends.
                final int programType = app.settings.getStoredIntPreference(ACTIVE_BOOXMOTE_PROGRAM_TYPE, 0);
                // The stored number indexes the enum's values. For example, 1 gives RECORDING and
                // 3 gives VOD_CHANNEL, while 0 leaves the type as UNKNOWN.
                if (programType != 0)
                    currentProgramType = CurrentBooxmoteProgramType.values()[programType];

                if (currentProgramType == CurrentBooxmoteProgramType.RECORDING) {
                    // The stop broadcast for a recording carries the active program's playhead and
                    // uid. The VOD channel variant below carries only a channel id.
                    Intent in = new Intent("com.quavera.booxtvlib.service.WebViewBroadcast");
                    in.putExtra("playHead", service.getActiveProgram().getPlayheadPosition());
                    in.putExtra("app", "BooxTV Html5/BooxMote");
                    in.putExtra("access", "stream");
                    in.putExtra("action", "stop");
                    in.putExtra("programUid", service.getActiveProgram().getUid());
                    sendBroadcast(in);
                }
                else if (currentProgramType == CurrentBooxmoteProgramType.VOD_CHANNEL){
                    Intent in = new Intent("com.quavera.booxtvlib.service.WebViewBroadcast");
                    in.putExtra("app", "BooxTV Html5/BooxMote");
                    in.putExtra("action", "stop");
                    // Uses the stored channel id, falling back to the intent's vodChannelId when
                    // none is stored.
                    in.putExtra("channelId", app.settings.getStoredIntPreference(ACTIVE_BOOXMOTE_CHANNEL_ID, vodChannelId));
                    sendBroadcast(in);

                }

                // Cleared before setNewActiveProgram so the service holds only the program built
                // from this intent.
                service.clearSavedProgram();
            }
            setNewActiveProgram();
            updateButtons();

            // Marked stopped so that the first PLAY success afterwards sends a start broadcast.
            isStopped = true;
        }

        updateScreen();
        fastForward = getIntent().getBooleanExtra(INTENT_FAST_FORWARD, true);
        // Position tracking starts at zero when fast forward is allowed or no program is active.
        // Otherwise it is seeded from the current playhead, which covers both a reattached session
        // and a newly built one.
        if(service.getActiveProgram() == null || fastForward) {
            maxWatchedPosition = 0;
        }
        else {
            updateMaxWatchedPosition();
        }
    }


    @Override
    public boolean handleMessage(Message msg) {
        switch(msg.what) {
            case Events.BOOXMOTE_SCREEN_NAME_CHANGED:
                updateScreen();
                updateButtons();
                break;
            case Events.BOOXMOTE_PLAYBACK_STATE_CHANGED:
            case Events.BOOXMOTE_SCREEN_CHANGED:
                updateButtons();
                break;
            case Events.BOOXMOTE_RENDERER_UNLINKED:
                // The renderer is dropped only when the unlinked screen's uuid matches the active
                // Booxmote screen, compared ignoring case. On a match the renderer and saved state
                // are cleared so the controls stop sending. The label is refreshed for any unlink
                // while a Booxmote renderer is active.
                String uuid = (String) msg.obj;
                if (service.getActiveRenderer() instanceof BooxmoteRenderer) {
                    BooxmoteRenderer booxmoteRenderer = (BooxmoteRenderer) service.getActiveRenderer();
                    if (booxmoteRenderer.getActiveScreen().getUuid().equalsIgnoreCase(uuid)) {
                        service.setActiveRenderer(null);
                        booxmoteRenderer.clearSavedRenderer();
                        service.clearSavedProgram();
                        rend = null;
                    }
                    updateScreen();
                }
                break;
            case Events.CHROME_CAST_DEVICE_SELECTED:{
                // Builds a new ChromeCastRenderer for the device in the route's extras and links
                // it. Media is not loaded here but when CHROME_CAST_SESSION_STARTED arrives.
                MediaRouter.RouteInfo info = (MediaRouter.RouteInfo) msg.obj;
                rend = new ChromeCastRenderer(service, eb, app, app.settings);
                ChromeCastRenderer ccr = (ChromeCastRenderer) rend;
                CastDevice device = CastDevice.getFromBundle(info.getExtras());
                ccr.setSelectedDevice(device);
                ccr.link();
            }
                break;
            case Events.CHROME_CAST_SESSION_STARTED:{
                // Loads the service's active media URL on the new Cast session. The title depends
                // on the program type: the channel name for a recording, the channel title for a
                // VOD channel, and empty for a VOD program.
                String url = null;
                String title = "";
                if (service.getActiveProgram() != null) {
                    url = service.getActiveMediaUrl();
                }
                if (url == null) {
                    return false;
                }

                // An exception from any lookup is printed, and the title keeps whatever value it
                // had.
                try {
                    switch (service.getCurrentProgramType()) {
                        case RECORDING: {
                            Channel channel = dbm.getChannel(service.getActiveProgram().getChannelId());
                            title = channel != null ? channel.getName() : "";
                            break;
                        }
                        case VOD_CHANNEL:
                            title = service.getActiveVodChannel().getTitle();
                            break;
                        case VOD_PROGRAM:
                            title = "";
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                rend.loadMedia(url, title, true);

            }
                break;
            case Events.CHROME_CAST_DEVICE_DISCONNECTED:
                // After a Cast disconnect, neither playing nor paused is set and rend is null, so
                // the controls are inert until a new renderer is chosen.
                service.setPlaying(false);
                service.setPaused(false);
                rend = null;
                updateButtons();
                updateScreen();
                break;
            case Events.MOTE_COMMAND_SUCCESS:
                String command = (String) msg.obj;
                // The first STOP success after playback broadcasts a stop for the recording, or
                // otherwise for the VOD channel, then clears the saved program. Later STOP
                // successes are ignored while isStopped stays true.
                if ( command.equals(BooxmoteRenderer.COMMANDS.STOP) && !isStopped) {
                    isStopped = true;

                    if(programId != null) {
                        Intent in = new Intent("com.quavera.booxtvlib.service.WebViewBroadcast");
                        in.putExtra("playHead", service.getActiveProgram().getPlayheadPosition());
                        in.putExtra("app", "BooxTV Html5/BooxMote");
                        in.putExtra("access", "stream");
                        in.putExtra("action", "stop");
                        in.putExtra("programUid", service.getActiveProgram().getUid());
                        sendBroadcast(in);
                    } else if (vodChannelId > 0) {
                        Intent in = new Intent("com.quavera.booxtvlib.service.WebViewBroadcast");
                        in.putExtra("app", "BooxTV Html5/BooxMote");
                        in.putExtra("action", "stop");
                        in.putExtra("channelId", service.getActiveVodChannel().getServiceId());
                        sendBroadcast(in);
                    }

                    service.clearSavedProgram();

                }
                else if (command.equals(BooxmoteRenderer.COMMANDS.PLAY) && isStopped) {
                    isStopped = false;
                    if (programId != null) {
                        Intent in = new Intent("com.quavera.booxtvlib.service.WebViewBroadcast");
                        in.putExtra("playHead", service.getActiveProgram().getPlayheadPosition());
                        in.putExtra("app", "BooxTV Html5/BooxMote");
                        in.putExtra("access", "stream");
                        in.putExtra("action", "start");
                        in.putExtra("programUid", service.getActiveProgram().getUid());
                        sendBroadcast(in);
                    } else if (vodChannelId > 0) {
                        Intent in = new Intent("com.quavera.booxtvlib.service.WebViewBroadcast");
                        in.putExtra("app", "BooxTV Html5/BooxMote");
                        in.putExtra("action", "start");
                        in.putExtra("channelId", service.getActiveVodChannel().getServiceId());
                        sendBroadcast(in);
                    }
                }
                else if(command.equals(BooxmoteRenderer.COMMANDS.MUTE)) {
                    isMute = true;
                    volumeButton.setBackgroundResource(R.drawable.mote_soundoff);

                }
                else if(command.equals(BooxmoteRenderer.COMMANDS.UNMUTE)) {
                    isMute = false;
                    volumeButton.setBackgroundResource(R.drawable.mote_soundon);

                }
                else if(command.equals(BooxmoteRenderer.COMMANDS.VOLUME_UP)) {
                    volumeButton.setBackgroundResource(R.drawable.mote_soundon);
                    isMute = false;

                }
                Ln.d("Command: %s", command);

                break;
        }

        return super.handleMessage(msg);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        updateScreen();
        updateButtons();

        if (resultCode == 8001|| resultCode == 8004)
        {

            rend = service.getActiveRenderer();


            Program program = service.getActiveProgram();

            // A program that has an id but no resolved URL is replaced by the database copy when
            // one exists. Either way it is set again as the active program.
            if (program != null && program.getId() != null && program.getResolvedUrl() == null)
            {
                Program p = dbm.getProgram(program.getId());
                if (p != null)
                    program = p;
                service.setActiveProgram(program);
            }

            // The URL comes from the intent that launched this activity, not from the result's
            // data.
            if (getIntent().getStringExtra(INTENT_URL) != null) {

                String title = "";
                String url =  getIntent().getStringExtra(INTENT_URL);
                try {
                    switch (service.getCurrentProgramType()) {
                        case RECORDING: {
                            Channel channel = dbm.getChannel(service.getActiveProgram().getChannelId());
                            title = channel != null ? channel.getName() : "";
                            break;
                        }
                        case VOD_CHANNEL:
                            title = service.getActiveVodChannel().getTitle();
                            break;
                        case VOD_PROGRAM:
                            title = "";
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                rend.loadMedia(url, title, false);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fills the title, date, duration and images from the service's active item. A recording or
     * VOD program with no active program in the service finishes the activity.
     */
    protected void updateProgram() {
        if (programId != null || vodProgramId != null){
            if (service.getActiveProgram() == null) {
                finish();
                return;
            }

            programTitle.setText(service.getActiveProgram().getTitle());
            programDate.setVisibility(View.VISIBLE);
            if (service.getActiveProgram().getAirDate() != null)
                programDate.setText(MainApplication.weekHourMinuteDate.format(service.getActiveProgram().getAirDate()));
            programDuration.setVisibility(View.VISIBLE);
            programDuration.setText(service.getActiveProgram().getDurationFormatted());

            // The channel icon shows the placeholder, and its tag records the wanted URL. The
            // callback applies an image only when the tag still matches that URL or is null, so a
            // slow load for an earlier URL cannot overwrite a newer one.
            Channel channel = dbm.getChannel(service.getActiveProgram().getChannelId());
            channelIcon.setImageResource(R.drawable.application);
            if (channel != null) {
                channelIcon.setTag(R.drawable.application, channel.getIconURL());
                is.assignImageLazy(new ImageServiceListener() {
                    @Override
                    public void imageLoadStarted(final ImageService service, final String imageLocation, final int defaultResId) {
                    }

                    @Override
                    public void imageReady(final ImageService service, final String imageLocation, final Drawable image, final int defaultResId) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String currentlyAssigned = (String) channelIcon.getTag(defaultResId);
                                if (currentlyAssigned == null || currentlyAssigned.equalsIgnoreCase(imageLocation)) {
                                    channelIcon.setImageDrawable(image);
                                }
                            }
                        });
                    }
                }, channel.getIconURL(), R.drawable.application, 1);
            }
            String oldThumbnail = (String) programIcon.getTag(R.drawable.application);
            // When the tag already holds this thumbnail URL, the method returns here, which also
            // skips the updateStreamInfo call below.
            if (oldThumbnail != null && oldThumbnail.equals(service.getActiveProgram().getThumbnailURL())) { return; }
            programIcon.setVisibility(View.VISIBLE);
            Glide.with(this)
                    .load(service.getActiveProgram().getThumbnailURL())
                    .into(programIcon);

        }
        else if(vodChannelId > 0) {
            // updateActiveChannel registers a placeholder channel built from the intent and
            // returns false, so execution continues with that channel.
            if (service.getActiveVodChannel() == null && updateActiveChannel()) {
                return;
            }

            programTitle.setText(service.getActiveVodChannel().getTitle());
            programDate.setVisibility(View.INVISIBLE);
            programDuration.setVisibility(View.INVISIBLE);
            // The duration is read from the active program even in the VOD channel branch.
            programDuration.setText(service.getActiveProgram().getDurationFormatted());
            channelIcon.setImageResource(R.drawable.application);

            if (service.getActiveVodChannel() != null)
            {
                String channelImageUrl = service.getActiveVodChannel().getThumbnailUrl();
                channelIcon.setTag(R.drawable.application, channelImageUrl);
                is.assignImageLazy(new ImageServiceListener() {
                    @Override
                    public void imageLoadStarted(final ImageService service, final String imageLocation, final int defaultResId)  {}

                    @Override
                    public void imageReady(final ImageService service, final String imageLocation, final Drawable image, final int defaultResId) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String currentlyAssigned = (String) channelIcon.getTag(defaultResId);
                                if (currentlyAssigned == null || currentlyAssigned.equalsIgnoreCase(imageLocation))
                                    channelIcon.setImageDrawable(image);
                            }
                        });
                    }
                }, channelImageUrl, R.drawable.application, 1);
            }

            // Hidden here, then shown again below with the static programThumbnail once stream
            // info is available.
            programIcon.setVisibility(View.GONE);
        }

        // Second pass. It overwrites the duration, date and channel icon with the values captured
        // from the launch intent.
        if (programId != null || vodProgramId != null) {
            if (service.getActiveProgram() == null) {
                finish();
                return;
            }
            updateStreamInfo();
        }
        else if (vodChannelId > 0) {
            if (service.getActiveVodChannel() == null) {
                return;
            }
            updateStreamInfo();

            programIcon.setVisibility(View.VISIBLE);
            programIcon.setImageResource(R.drawable.application);
            Glide.with(this)
                    .load(programThumbnail)
                    .into(programIcon);
        }

    }

    /**
     * Sets the duration as parseTime of the program's seconds, replacing the formatted duration
     * set earlier. The date comes from the static air-date string, and the channel icon is reset
     * to the placeholder. With no channel thumbnail the method stops and the placeholder remains.
     */
    protected void updateStreamInfo(){
        programDuration.setText(parseTime(service.getActiveProgram().getDuration()));

        programDate.setVisibility(View.VISIBLE);
        programDate.setText(programAirDate);
        channelIcon.setVisibility(View.VISIBLE);
        channelIcon.setImageResource(R.drawable.application);


        String thumbnail = chThumbnail;
        if (thumbnail == null) {
            return;
        }

        // SVG images are rendered locally, everything else goes through the image service
        if(thumbnail.contains(".svg")){
            // The match is on ".svg" anywhere in the string, including a query part.
            new HttpImageRequestTask().execute(chThumbnail);
        }
        else{

            is.assignImageLazy(new ImageServiceListener() {
                @Override
                public void imageLoadStarted(final ImageService service, final String imageLocation, final int defaultResId)  {}

                @Override
                public void imageReady(final ImageService service, final String imageLocation, final Drawable image, final int defaultResId) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null image leaves the placeholder. Unlike the listeners in
                            // updateProgram, the tag is written only after a successful load.
                            if(image != null){
                                channelIcon.setImageDrawable(image);
                                channelIcon.setTag(defaultResId, imageLocation);
                            }
                        }
                    });
                }
            }, chThumbnail, R.drawable.application, 1);

        }

    }

    /**
     * Builds the service's active item from the launch intent and, if a renderer is active, loads
     * the intent's URL on it. Nothing happens without INTENT_URL.
     */
    protected void setNewActiveProgram() {

        if (getIntent().getStringExtra(INTENT_URL) != null) {

            // The channel thumbnail and air date are captured for recordings and VOD channels, and
            // the program thumbnail only for VOD channels. They go into the static fields that
            // updateStreamInfo and updateProgram read.
            if(programId != null|| vodChannelId > 0){
                chThumbnail = getIntent().getStringExtra(INTENT_CHANNEL_THUMBNAIL);
                programAirDate = getIntent().getStringExtra(INTENT_PROGRAM_AIR_DATE);
            }
            if(vodChannelId > 0){
                programThumbnail = getIntent().getStringExtra(INTENT_THUMBNAIL);
            }
        }


        if (getIntent().getStringExtra(INTENT_URL) != null) {

            String url = getIntent().getStringExtra(INTENT_URL);


            // getExtras() is non-null here because INTENT_URL was found. A missing is_drm extra
            // reads as false.
            boolean isDRM = getIntent().getExtras().getBoolean(INTENT_IS_DRM);

            if (programId != null){
                // Missing integer extras default to 0, so a launch without a duration gives a
                // 0-second program.
                Program program = new Program();
                program.setUid(getIntent().getStringExtra(INTENT_PROGRAM_ID));
                program.setTitle(getIntent().getStringExtra(INTENT_TITLE));
                program.setDescription(getIntent().getStringExtra(INTENT_DESCRIPTION));
                program.setChannelId(getIntent().getIntExtra(INTENT_CHANNEL_ID, 0));
                program.setDuration(getIntent().getIntExtra(INTENT_DURATION, 0));
                program.setThumbnailURL(getIntent().getStringExtra(INTENT_THUMBNAIL));
                program.setResolvedUrl(getIntent().getStringExtra(INTENT_RESOLVED_URL));
                program.setPlayheadPosition(getIntent().getIntExtra(INTENT_PLAYHEAD, 0));
                program.setRecordURLbig("https://tv.provider.example/html5/");
                program.setRecordURLsmall("https://tv.provider.example/html5/");

                if (isDRM) {
                    program.setIsDrm(true);
                    program.setToken(getIntent().getStringExtra(INTENT_DRM_TOKEN));
                    program.setLaUrl(getIntent().getStringExtra(INTENT_DRM_LAURL));
                    // A missing or malformed DRM data string is printed. The program then stays
                    // flagged as DRM but carries no DRM data.
                    try {
                        String drmData = getIntent().getStringExtra(INTENT_DRM_DATA);
                        program.setDrmData(new JSONObject(drmData));

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }

                service.setActiveProgram(program);
                // For recordings the compatible program is first set from the resolved URL. It is
                // set again from the intent URL for every type below.
                service.setCompatibleProgram(program.getResolvedUrl());
            }
            else if (vodChannelId > 0) {
                // The VOD channel is registered with an empty stream list. A launch that sets only
                // vodProgramId builds neither a program nor a channel.
                VodChannel channel = new VodChannel();
                channel.setId(vodChannelId);
                channel.setTitle(getIntent().getStringExtra(INTENT_TITLE));

                ArrayList<VodChannelStream> streams = new ArrayList<VodChannelStream>();

                if (isDRM) {
                    channel.setIsDrm(true);
                    channel.setToken(getIntent().getStringExtra(INTENT_DRM_TOKEN));
                    channel.setLaUrl(getIntent().getStringExtra(INTENT_DRM_LAURL));
                    try {
                        String drmData = getIntent().getStringExtra(INTENT_DRM_DATA);
                        channel.setDrmData(new JSONObject(drmData));

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                channel.setStreams(streams);
                service.setActiveVodChannel(channel);
            }

            service.setCompatibleProgram(url);
            updateProgram();
            updateButtons();


            // If the item the current type needs is missing, the method returns before loadMedia,
            // so no media is sent.
            if (service.getActiveRenderer() != null)
            {
                String title = "";
                try{
                    switch (service.getCurrentProgramType()) {
                        case RECORDING: {
                            if(service.getActiveProgram() == null) {
                                return;
                            }

                            Channel channel = dbm.getChannel(service.getActiveProgram().getChannelId());
                            title = channel != null ? channel.getName() : "";
                            break;
                        }
                        case VOD_CHANNEL:
                            if(service.getActiveVodChannel() == null) {
                                return;
                            }

                            title = service.getActiveVodChannel().getTitle();
                            break;
                        case VOD_PROGRAM:
                            if(service.getActiveVodProgram() == null) {
                                return;
                            }

                            title = "";
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // rend was set from the service's active renderer in onCreate before this method
                // runs.
                rend.loadMedia(url, title, false);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateOrientation();
    }

    protected void updateOrientation() {
        // Tablets are locked to landscape and other devices to portrait; this is reapplied on
        // every resume.
        int whichOrientation = Util.isTablet(this) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        setRequestedOrientation(whichOrientation);
    }

    /*
        Hook for subclasses; does nothing here.
     */
    protected void updateState() {
    }

    public void onChromecastClick(View view) {
        Intent i = new Intent(this, ChromeCastActivity.class);
        // Request code 7005. onActivityResult refreshes the screen for every result but acts
        // further only on result codes 8001 and 8004.
        startActivityForResult(i, 7005);
    }

    /**
     * Opens a dialog with a seek bar in whole seconds, from 0 to the program's duration. On OK it
     * seeks the renderer to the chosen absolute position.
     */
    public void onJumpToClick(View view) {
        View content = getLayoutInflater().inflate(R.layout.mote_scroll_to, null);
        final SeekBar seekBar = (SeekBar) content.findViewById(R.id.mote_seekBar);
        seekBar.setMax(service.getActiveProgram().getDuration());

        if (service.isPlaying() && rend != null) {
            // A fresh playhead is requested only while playing with a renderer; otherwise the last
            // stored position is used.
            rend.getPlayHead();
        }

        // Clamps the playhead into range before showing it. For example, a playhead of 4000 s with
        // a duration of 3600 s gives 4,000,000 > 3,600,000, so the progress is set to 3600. With a
        // zero duration the progress is not set and stays at 0.
        int pos = service.getActiveProgram().getPlayheadPosition() * 1000;
        int dur = service.getActiveProgram().getDuration() * 1000;
        if (pos < 0)
            pos = 0;
        else if (pos > dur)
            pos = dur;
        if (dur > 0) {
            seekBar.setProgress(pos / 1000);
        }

        final TextView currentPosition = (TextView) content.findViewById(R.id.mote_seek_current_position);
        currentPosition.setText(parseTime(service.getActiveProgram().getPlayheadPosition()));

        TextView fullLength = (TextView) content.findViewById(R.id.mote_seek_full_length);
        fullLength.setText(parseTime(service.getActiveProgram().getDuration()));

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int newSeek = seekBar.getProgress();
                currentPosition.setText(parseTime(newSeek));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        makeInputDialog(content, R.string.mote_dialog_title, R.string.mote_jump_to_text, android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Without fast forward, a target beyond the furthest watched position is ignored.
                // For example, with a maximum of 600, choosing 700 does nothing. Cancel has no
                // listener and only closes the dialog.
                long seek = seekBar.getProgress();
                if (rend != null) {
                    if (!fastForward) {
                        updateMaxWatchedPosition();
                        if (seek > maxWatchedPosition) {
                            return;
                        }
                    }
                    rend.seekTo(seek);
                }
            }
        }, android.R.string.cancel, null, false);
    }

    /**
     * Formats seconds as h:mm:ss when there is at least one hour, otherwise as mm:ss. For example,
     * 3725 gives hours 1, minutes 2, seconds 5, so "1:02:05", and 125 gives "02:05".
     */
    protected static String parseTime(int seconds) {
        int sec = (seconds % 60);
        int min = ((seconds / 60) % 60);
        int hours = seconds/3600;
        String time;
        if (hours > 0)
            time = String.format("%d:%02d:%02d", hours, min, sec);
        else
            time = String.format("%02d:%02d", min, sec);
        return time;
    }

    // When flagged, ask for the player to be started again on resume.
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The flag is one-shot: it is cleared here and converted into the stored on-resume
        // preference.
        if (settings.getShouldStartPlayerOnback()) {
            settings.setShouldStartPlayerOnback(false);
            settings.storePreference("SHOULD_START_PLAYER_ONRESUME", true);
        }
    }

    /**
     * Registers a placeholder VOD channel built from the intent's id and title, with no streams.
     * It returns false in every case.
     */
    protected boolean updateActiveChannel() {
        VodChannel channel = new VodChannel();
        channel.setId(vodChannelId);
        channel.setTitle(getIntent().getStringExtra(INTENT_TITLE));
        channel.setStreams(new ArrayList<VodChannelStream>());

        service.setActiveVodChannel(channel);

        return false;
    }

    /**
     * Pauses while the service reports playing, and plays otherwise. The flags are updated and the
     * program saved only when the renderer reports success, so a failed command leaves the state
     * as it was.
     */
    public void onPlayClick(View view) {
        if (service.isPlaying()) {
            if (rend != null) {
                // preset playhead position in service
                rend.getPlayHead();

                if (rend.pause()) {
                    service.setPlaying(false);
                    service.setPaused(true);
                    updateButtons();
                    service.saveCurrentProgram();
                }
            }
        } else {
            if (rend != null) {
                if (rend.play()) {
                    service.setPlaying(true);
                    service.setPaused(false);
                    updateButtons();
                    service.saveCurrentProgram();
                }
            }
        }
    }

    public void onStopClick(View view) {
        // Stopping clears the playing flag but leaves the paused flag as it was.
        if (rend != null) {
            // preset playhead position in service
            rend.getPlayHead();

            if (rend.stop()) {
                service.setPlaying(false);
                updateButtons();
                service.saveCurrentProgram();
            }
        }
    }

    /**
     * With fast forward allowed, the renderer seeks directly. Otherwise the jump goes through
     * seek(), which caps it and does nothing without a renderer.
     */
    public void onPlus15Click(View view) {
        if (rend != null && fastForward) {
            rend.seek(15L);
        } else {
            seek(15L);
        }
    }

    public void onPlus30Click(View view) {
        if (rend != null && fastForward) {
            rend.seek(30L);
        } else {
            seek(30L);
        }
    }


    public void onPlus120Click(View view) {
        if (rend != null && fastForward) {
            rend.seek(120L);
        } else {
            seek(120L);
        }
    }

    /**
     * Relative seek. Without fast forward, it refreshes the playhead and the maximum, then drops
     * any jump that would pass the maximum. For example, with a maximum of 600, a playhead of 590
     * and +15, 605 > 600, so nothing is sent.
     */
    public void seek(long seconds) {
        if (rend != null )
        {
            if (!fastForward) {
                // preset playhead position in service
                rend.getPlayHead();

                updateMaxWatchedPosition();
                if (service.getActiveProgram().getPlayheadPosition() +seconds > maxWatchedPosition) {
                    return;
                }
            }

            rend.seek(seconds);

        }
    }

    /**
     * Records the maximum before jumping back, so the position being left stays reachable by later
     * forward seeks.
     */
    public void onMinus15Click(View view) {
        if (rend != null) {
            updateMaxWatchedPosition();
            rend.seek(-15L);
        }
    }

    public void onMinus30Click(View view) {
        if (rend != null)
        {
            updateMaxWatchedPosition();
            rend.seek(-30L);
        }
    }


    public void onMinus120Click(View view) {
        if (rend != null) {
            updateMaxWatchedPosition();
            rend.seek(-120L);
        }
    }

    /**
     * Raises maxWatchedPosition to the current playhead if that is larger; it never lowers it. It
     * does nothing while fast forward is allowed.
     */
    public void updateMaxWatchedPosition() {
        if (fastForward) {
            return;
        }

        // preset playhead position in service
        if (rend !=null) {
            rend.getPlayHead();
        }
        if (maxWatchedPosition < service.getActiveProgram().getPlayheadPosition()){
            maxWatchedPosition = service.getActiveProgram().getPlayheadPosition();
        }
    }

    /**
     * Shows a dialog with positive and negative buttons. A text value of -1 means no message, and
     * a null view means no custom content.
     */
    @Override
    protected void makeInputDialog(View view, int title, int text, int okBtnLabel, DialogInterface.OnClickListener okBtnListener, int closeLabel, DialogInterface.OnClickListener closeListener, boolean forceKeyboard) {
        AlertDialog.Builder builder  = new AlertDialog.Builder(this);
        builder.setTitle(title);
        if (text != -1) {
            builder.setMessage(text);
        }

        if (view != null) {
            builder.setView(view);
        }

        builder.setPositiveButton(okBtnLabel, okBtnListener);
        builder.setNegativeButton(closeLabel, closeListener);
        AlertDialog dialog = builder.show();
        // Keeps the soft keyboard visible for dialogs that take typed input.
        if (forceKeyboard) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }


    /**
     * Asks whether to keep the running session or start the intent's item. It is shown only when
     * the intent's id differs from the active one.
     */
    private void showChangeProgramDialog(){
        makeInputDialog(null, R.string.mote_dialog_title, R.string.mote_change_program_text, R.string.mote_change_program_current, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                programId = null;
                vodChannelId = -1;
                vodProgramId = null;

                // Keeping the current session resets all three ids and then restores one from the
                // stored type, so the screen shows what is already playing. updateState then runs
                // as a subclass hook.
                final int programType = app.settings.getStoredIntPreference(ACTIVE_BOOXMOTE_PROGRAM_TYPE, 0);
                if (programType != 0)
                    currentProgramType = CurrentBooxmoteProgramType.values()[programType];

                if (currentProgramType == CurrentBooxmoteProgramType.RECORDING)
                    programId = service.getActiveProgram().getId();
                else if (currentProgramType == CurrentBooxmoteProgramType.VOD_PROGRAM)
                    vodProgramId = service.getActiveVodProgram().getServiceId();
                else if (currentProgramType == CurrentBooxmoteProgramType.VOD_CHANNEL) {
                    if (service.getActiveVodChannel() != null)
                        vodChannelId = service.getActiveVodChannel().getServiceId();
                }

                updateState();
            }
        }, R.string.mote_change_program_new, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                // Starting the new item broadcasts a stop for the running session. For a VOD
                // channel the id comes from the service's channel, falling back to the intent's
                // vodChannelId. The saved program is then cleared and the intent's item is built
                // and shown.
                final int programType = app.settings.getStoredIntPreference(ACTIVE_BOOXMOTE_PROGRAM_TYPE, 0);
                if (programType != 0)
                    currentProgramType = CurrentBooxmoteProgramType.values()[programType];

                if (currentProgramType == CurrentBooxmoteProgramType.RECORDING) {
                    Program currProgram = service.getActiveProgram();
                    Intent in = new Intent("com.quavera.booxtvlib.service.WebViewBroadcast");
                    in.putExtra("playHead", currProgram.getPlayheadPosition());
                    in.putExtra("app", "BooxTV Html5/BooxMote");
                    in.putExtra("access", "stream");
                    in.putExtra("action", "stop");
                    in.putExtra("programUid", currProgram.getUid());
                    sendBroadcast(in);
                } else if (currentProgramType == CurrentBooxmoteProgramType.VOD_CHANNEL) {
                    Intent in = new Intent("com.quavera.booxtvlib.service.WebViewBroadcast");
                    in.putExtra("app", "BooxTV Html5/BooxMote");
                    in.putExtra("action", "stop");
                    if (service.getActiveVodChannel() != null)
                        in.putExtra("channelId", service.getActiveVodChannel().getServiceId());
                    else
                        in.putExtra("channelId", vodChannelId);

                    sendBroadcast(in);
                }

                service.clearSavedProgram();
                setNewActiveProgram();
                updateProgram();
                // Marked stopped so the next PLAY success broadcasts a start for the new item.
                isStopped = true;
            }
        }, false);

    }

    /**
     * The play button shows pause while the service is playing. The seek and jump controls appear
     * only for recordings and VOD programs.
     */
    protected void updateButtons() {
        if (playButton != null) {
            if(service.isPlaying()) {
                playButton.setImageResource(R.drawable.mote_pause_selector);
            } else {
                playButton.setImageResource(R.drawable.mote_play_selector);
            }
        }

        if (leftSeekButtons != null && rightSeekButtons != null) {
            if (vodProgramId != null || programId != null) {
                leftSeekButtons.setVisibility(View.VISIBLE);
                rightSeekButtons.setVisibility(View.VISIBLE);
                findViewById(R.id.mote_jump_button).setVisibility(View.VISIBLE);

                if ((service.getActiveRenderer() != null) && (service.getActiveRenderer() instanceof BooxmoteRenderer)) {
                    // Each flipper shows child 1 when the active Booxmote screen asks for seeking
                    // instead of jumping, and child 0 in every other case, including Cast
                    // renderers.
                    if(((BooxmoteRenderer) service.getActiveRenderer()).getActiveScreen().shouldSeekNotJump()) {
                        leftSeekButtons.setDisplayedChild(1);
                        rightSeekButtons.setDisplayedChild(1);
                    } else {
                        leftSeekButtons.setDisplayedChild(0);
                        rightSeekButtons.setDisplayedChild(0);
                    }
                } else {
                    leftSeekButtons.setDisplayedChild(0);
                    rightSeekButtons.setDisplayedChild(0);
                }
            } else {
                leftSeekButtons.setVisibility(View.GONE);
                rightSeekButtons.setVisibility(View.GONE);
                findViewById(R.id.mote_jump_button).setVisibility(View.GONE);
            }
        }

        if ((service.getActiveRenderer() != null) && (service.getActiveRenderer() instanceof BooxmoteRenderer)) {
            // Screens that take volume deltas get an empty label on the volume button.
            if (((BooxmoteRenderer) service.getActiveRenderer()).getActiveScreen().shouldSendVolumeDelta()) {
                volumeButton.setText("");
            }
        }
    }

    /**
     * Labels the Cast button with the Cast device's friendly name when one is known, and with the
     * default string text otherwise.
     */
    private void updateScreen() {
        if ((service.getActiveRenderer() != null) && (service.getActiveRenderer() instanceof BooxmoteRenderer)) {
            BooxmoteRenderer renderer = (BooxmoteRenderer) service.getActiveRenderer();
            if (renderer.getActiveScreen() != null) {
                chromeCast.setText(R.string.chromecast_button);
            } else {
                chromeCast.setText(R.string.chromecast_button);
            }
        } else if((service.getActiveRenderer() != null) && (service.getActiveRenderer() instanceof ChromeCastRenderer)) {
            ChromeCastRenderer renderer = (ChromeCastRenderer) service.getActiveRenderer();
            // With no selected device, the label is left unchanged.
            if(renderer.getSelectedDevice() != null){
                if(renderer.getSelectedDevice().getFriendlyName() != null){
                    chromeCast.setText(renderer.getSelectedDevice().getFriendlyName());
                }else{
                    chromeCast.setText(R.string.chromecast_button);
                }
            }
        } else {
            chromeCast.setText(R.string.chromecast_button);
        }
    }

    public void onVolumeDownClick(View view) {
        if (rend != null) {
            rend.volumeDown();
        }
    }

    public void onSoundClick(View view) {
        if (rend != null) {
            // Requests the opposite of the known mute state. isMute itself changes only when the
            // matching success message arrives.
            rend.toggleMute(!isMute);
        }
    }



    public void onVolumeUpClick(View view) {
        if (rend != null) {
            rend.volumeUp();
        }
    }


    public void onRewind(View view) {
        // Records the maximum before rewinding so the position being left stays reachable.
        updateMaxWatchedPosition();
        service.sendRewind();
    }

    public void onFastForward(View view) {
        // Without fast forward, this becomes a capped relative seek by the service's step size.
        if (fastForward) {
            service.sendFastForward();
        } else {
            seek(RenderingService.SEEK_STEP_SECONDS);
        }
    }

    /**
     * Used only for the type read from the stored preference; the service's current type uses
     * RenderingService's own enum. Stored numbers index values(), so reordering these constants
     * changes what stored values mean.
     */
    public enum CurrentBooxmoteProgramType {
        UNKNOWN,
        RECORDING,
        VOD_PROGRAM,
        VOD_CHANNEL,
        LOCAL_RECORDING,
        CUSTOM_URL,
    }

    /**
     * Downloads an SVG channel logo off the UI thread, renders it to a bitmap and shows it in the
     * channel icon.
     */
    private class HttpImageRequestTask extends AsyncTask<String, Integer, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... urls) {
            HttpURLConnection urlCon = null;
            try {
                URL url = new URL(urls[0]);
                urlCon = (HttpURLConnection) url.openConnection();

                InputStream in = urlCon.getInputStream();

                // The SVG is parsed straight from the connection stream and drawn onto a bitmap of
                // its intrinsic size.
                SVG svg = SVG.getFromInputStream(in);
                Picture picture = svg.renderToPicture();

                PictureDrawable pictureDrawable = new PictureDrawable(picture);

                Bitmap bitmap = Bitmap.createBitmap(
                        pictureDrawable.getIntrinsicWidth(),
                        pictureDrawable.getIntrinsicHeight(),
                        Bitmap.Config.ARGB_8888
                );

                Canvas canvas = new Canvas(bitmap);
                canvas.drawPicture(pictureDrawable.getPicture());
                return bitmap;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closes the stream and frees the connection.
                if (urlCon != null)
                    urlCon.disconnect();
            }
            // Any failure while downloading or rendering is printed and yields null, which leaves
            // the placeholder in place.
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                channelIcon.setImageBitmap(result);
                channelIcon.setTag(R.drawable.application, chThumbnail);
            }
        }
    }
}
