/*
 * Hosts one WebView that runs the web TV front end and connects it to native playback and
 * remote-control screens. The page asks for native work by navigating to custom-scheme URLs, which
 * shouldOverrideUrlLoading catches and routes to handlers; each handler calls page functions
 * through evaluateJavascript and parses their JSON results in callbacks, often starting a second
 * call from inside the first. Parsed results go into shared fields (live-channel details,
 * recording details and the stream object of each), which later steps read, and most paths clear
 * the other kind first. From those fields the activity builds intents for PlayerActivity or
 * RemoteControllerActivity. On resume it may restart a pending playback and tell the page whether
 * a remote session is active, and a permission-guarded broadcast receiver passes back presses and
 * playback progress into the page.
 */
package com.quavera.deltatv.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.quavera.deltatv.ErrorDialog;
import com.quavera.deltatv.Events;
import com.quavera.deltatv.MainApplication;
import com.quavera.deltatv.Settings;
import com.quavera.deltatv.WebkitCookieManagerProxy;
import com.quavera.deltatv.data.Program;
import com.quavera.deltatv.data.VodChannel;
import com.quavera.deltatv.data.VodChannelStream;
import com.quavera.deltatv.data.VodItemModel;
import com.quavera.deltatv.image.ImageProvider;
import com.quavera.deltatv.service.ChannelService;
import com.quavera.deltatv.service.RenderingService;
import com.quavera.deltatv.util.Util;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nl.delta.android.tv.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Uses the superclass for message dispatch in handleMessage, for the eb field used to send the
 * player request, and for the paused flag read when a page load fails.
 */
public class MainActivity extends BooxActivity {
    // Constants
    private static final String LOG_TAG = MainActivity.class.getSimpleName();
    /**
     * Matched with equalsIgnoreCase against the whole URL, while the other schemes are matched
     * with contains, so any extra text after this URL stops it from matching.
     */
    private static final String URL_GET_RESOLVED_STREAM_DATA = "booxtv://getResolvedStreamData";

    /**
     * Action carried by both the back-press broadcast and the playback-progress broadcast; the
     * receiver registered in onCreate handles only this action.
     */
    public static final String INTENT_FILTER_LOG_PLAYBACK = "com.quavera.booxtvlib.service.WebViewBroadcast";
    /**
     * Passed to registerReceiver as the permission a sender must hold before its broadcast is
     * delivered here.
     */
    public static final String PERMISSION_LOG_PLAYBACK = "nl.delta.android.tv.permission.LOG_PLAYBACK";

    // Javascript methods
    private static final String JS_GET_CHANNELS_LIST = "getChannelsList()";
    /**
     * The %s receives the text of a JSON object, so channel 7 becomes
     * requestForStreamUrl('{"id":"7"}'), and the page gets that object as a single-quoted string.
     */
    private static final String JS_GET_CHANNEL_DETAILS = "requestForStreamUrl('%s')";
    private static final String JS_ON_RESUME = "onResume();";
    private static final String JS_OPEN_PLAY_LIVE_CHANNEL_URL = "openPlayLiveChannelUrl()";
    private static final String JS_RETURN_LIVE_CHANNEL_DETAILS = "returnLiveChannelDetails()";
    private static final String JS_RETURN_PROGRAM_DETAILS = "returnProgramDetails()";
    private static final String JS_UPDATE_STREAM_URL = "updateStreamURL()";
    private static final String JS_GET_RESOLVED_DATA = "getResolvedData()";
    private static final String JS_SET_BOOXMOTE_IS_ACTIVE = "setBooxmoteIsActive();";
    private static final String JS_CAN_GO_BACK = "canGoBack()";

    // Local fields
    private ProgressBar progressBar;
    /**
     * Created from the layout in onCreate; evaluateJavascript and the save and restore hooks check
     * it for null before using it.
     */
    private WebView webView;
    private Settings settings;
    /**
     * This field and the next two are shared services taken from the application object rather
     * than created here.
     */
    private ChannelService channelService;
    private ImageProvider imageProvider;
    private RenderingService renderingService;

    /**
     * Holds the last intent sent to PlayerActivity by startStreamActivity or
     * startLiveStreamActivity; each call replaces it.
     */
    private Intent streamIntent;
    /**
     * Filled by openBooxmoteFromProgramDetails and set back to null after the remote screen
     * starts; onResolvedMediaUrl uses it only while it is still non-null.
     */
    private Intent booxMoteIntent;

    /**
     * Details of the live channel the page last returned. Recording paths set it to null so later
     * steps can tell which kind of content is current.
     */
    private JSONObject playLiveChannelObject;
    /**
     * Stream result for live play, read for redirect.url and, when present, a drm object with
     * token and laUrl.
     */
    private JSONObject playLiveChannelReadyObject;
    /**
     * Program details of the current recording, read for programUid, title, description, duration,
     * playbackDuration, fastForward, thumbnailUrl and a nested channel object.
     */
    private JSONObject playRecordingObject;
    /**
     * Stream result for recording play, with the same redirect and optional drm shape as the live
     * stream object.
     */
    private JSONObject playRecordingReadyObject;
    /**
     * Program JSON last opened in the remote screen; openActiveBooxmoteSession reads its
     * programUid when it reopens the session.
     */
    private JSONObject booxmoteProgramObject;
    /**
     * The remote open paths set either this or booxmoteVodChannel and clear the other;
     * restoreBooxmoteState and openActiveBooxmoteSession use whichever is set.
     */
    private Program booxmoteProgram;
    private VodChannel booxmoteVodChannel;


    /**
     * Last playhead reported for a recording by the playback broadcast, together with the
     * programUid below. openBooxmoteFromProgramDetails uses it only when it is above zero and the
     * uid matches.
     */
    private int programPlayhead = 0;
    private String programPlayheadUid;
    /**
     * Set when returnPlayReadyStream() returns, true for recordings and false for live;
     * onUrlChromecastStreamData uses it to choose which stream field gets the next result. It
     * starts as false, so live is the default.
     */
    private boolean isRecordings = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the manifest to name MainApplication as the application class; the
        // four components are read from it once, here.
        MainApplication app = (MainApplication) getApplication();
        // Components.
        channelService = app.channelService;
        imageProvider = app.imageProvider;
        renderingService = app.renderingService;
        settings = app.settings;

        // Only apps signed as this one hold the permission, so no other app can send these.
        registerReceiver(broadcastReceiver, new IntentFilter(INTENT_FILTER_LOG_PLAYBACK), PERMISSION_LOG_PLAYBACK, null);

        // Must run before any findViewById below, or those lookups return null.
        setContentView(R.layout.activity_main);

        // Progressbar.
        progressBar = this.findViewById(R.id.progress_bar);

        // Stores the remote-control base URL from resources in Settings so other components can
        // read it there.
        settings.setBooxmoteBaseUrl(getString(R.string.booxmote_base_url));

        // CookieSyncManager is created before CookieManager is used. The WebView is set to accept
        // cookies, and WebkitCookieManagerProxy becomes the process-wide java.net CookieHandler
        // with an ACCEPT_ALL policy, so java.net HTTP connections in this process go through it.
        CookieSyncManager.createInstance(this.getBaseContext());
        CookieManager.getInstance().setAcceptCookie(true);
        java.net.CookieHandler.setDefault(new WebkitCookieManagerProxy(null, java.net.CookiePolicy.ACCEPT_ALL));

        // WebView.
        webView = findViewById(R.id.webview);

        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true); //enable javascript

        // A temporary WebView supplies the platform's default agent string, and the native-app and
        // app agent resources, device language and app version are appended. With language en the
        // result looks like "<default> <native> <agent>/en/<version>".
        String userAgent = new WebView(this).getSettings().getUserAgentString() + " " +
                getString(R.string.userAgentNativeApp) + " " +
                getString(R.string.userAgent) + "/" +
                Locale.getDefault().getLanguage() + "/4.2.2";

        Log.d(LOG_TAG, "user agent: " + userAgent);

        webSettings.setUserAgentString(userAgent);

        // Transparent so the activity's own background shows through until the page paints.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(false);
        webSettings.setSupportZoom(false);
        // Together with LOAD_NO_CACHE and the app cache being turned off below, this makes every
        // launch fetch the page fresh instead of from the cache.
        webView.clearCache(true);

        // Remote inspection of page contents is on only for builds whose manifest sets the
        // debuggable flag.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);


        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setAppCacheEnabled(false);
        // Gives the WebView input focus so key events reach the page.
        webView.requestFocus(View.FOCUS_DOWN);
        webView.setWebViewClient(webViewClient);

        // Stays visible until onWebViewProgressChanged reports 100.
        progressBar.setVisibility(View.VISIBLE);

        webView.setWebChromeClient(webChromeClient); //set the chrome client
        // Page scripts can reach WebAppInterface as window.Android; only its @JavascriptInterface
        // methods can be called from there.
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");

        // The start page loads only on a fresh launch or with an empty bundle; after a restore,
        // onRestoreInstanceState brings back the WebView's saved history instead.
        if (savedInstanceState == null || savedInstanceState.isEmpty()) {
            String html5 = "https://tv.example/html5/";
            Log.d(LOG_TAG, "Webview load: " + html5);
            webView.loadUrl(html5);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver in onCreate; without it the registration outlives the
        // destroyed activity.
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Saves the WebView's back and forward list into the bundle, which is why onCreate
            // skips the initial load when that bundle comes back.
            webView.saveState(outState);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (webView != null) {
            webView.restoreState(savedInstanceState);
        }
    }

    @Override
    public void onResume() {
        Log.d(LOG_TAG, "onResume()");
        webView.setVisibility(View.VISIBLE);
        // Flag set in Settings and used once: it is reset before acting so later resumes do not
        // start again. Live wins when both live objects are present; a recording whose stream has
        // drm takes the remote drm path, and any other recording opens the remote screen directly.
        if (settings.getShouldStartBooxmoteOnResume()) {
            settings.setShouldStartBooxmoteOnResume(false);
            if (this.playLiveChannelObject != null && this.playLiveChannelReadyObject != null) {
                onRemoteWidevinePlayLiveChannels();
            } else if (this.playRecordingObject != null && this.playRecordingReadyObject != null) {
                if (this.playRecordingReadyObject.has("drm")) {
                    onRemoteWidevinePlayRecordings();
                } else {
                    openBooxmoteFromProgramDetails();
                }
            }
        } else if (settings.getStoredBooleanPreference("SHOULD_START_PLAYER_ONRESUME", false)) {
            settings.storePreference("SHOULD_START_PLAYER_ONRESUME", false);
            if (this.playLiveChannelObject != null) {
                onUrlPlayLiveChannel();
            } else if (this.playRecordingObject != null) {
                onUrlBooxtvPlayRecording();
            }
        }
        // After any pending start, the page is told about the resume and then about whether a
        // remote session is still active.
        super.onResume();
        updateOrientation();
        evaluateJavascript(JS_ON_RESUME, null);
        restoreBooxmoteState();
    }

    @Override
    public void onPause() {
        // Hidden while paused; onResume makes it visible again.
        webView.setVisibility(View.GONE);
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Page history is used first. When there is none, the page itself decides through
            // canGoBack(), and true is returned in both cases, so the activity closes only from
            // the exit dialog.
            if (webViewCanGoBack()) {
                webViewGoBack();
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        jsCanGoBack();
                    }
                });
            }
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);

    }


    @Override
    public boolean handleMessage(Message msg) {
        Log.v(LOG_TAG, "Handle message: " + msg);
        switch (msg.what) {
            case Events.CHANNEL_DETAILS_REQUEST:
                // Expects msg.obj to be a boxed Long; the unboxing cast fails for any other type.
                long channelId = (long) msg.obj;
                Log.d(LOG_TAG, "CHANNEL_DETAILS_REQUEST: " + channelId);
                jsGetChannelDetails(channelId);
                return true;
            default:
                return super.handleMessage(msg);
        }
    }

    /**
     * Builds {"id":"<channelId>"} with the id as a string value and sends it to the page through
     * the request template.
     */
    private void jsGetChannelDetails(long channelId) {
        Map<String, String> map = new HashMap<>();
        map.put("id", String.valueOf(channelId));
        String format = String.format(JS_GET_CHANNEL_DETAILS, new JSONObject(map).toString());
        evaluateJavascript(format, null);
    }

    /**
     * The callback value is the JSON encoding of the page's result, so only a boolean true arrives
     * as the text true. False, null, undefined or a quoted string all show the exit dialog, where
     * yes finishes the activity and no only closes the dialog.
     */
    private void jsCanGoBack() {
        evaluateJavascript(JS_CAN_GO_BACK, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String canGoBack) {
                if (!canGoBack.equalsIgnoreCase("true")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setPositiveButton(android.R.string.yes,
                            (dialog, which) -> MainActivity.this.finish());
                    builder.setNegativeButton(android.R.string.no, null);
                    String app_name = getResources().getString(R.string.app_name);
                    builder.setMessage(getString(R.string.are_you_sure_you_want_to_exit_app, app_name));
                    builder.setTitle(app_name);
                    builder.show();
                }
            }
        });
    }

    /**
     * Hides the page and shows ErrorDialog under the "Error" tag through the framework fragment
     * manager.
     */
    private void onWebViewReceivedError(View webView, int errorCode) {
        webView.setVisibility(View.GONE);
        FragmentManager fm = this.getFragmentManager();
        ErrorDialog errorFragment = new ErrorDialog();
        errorFragment.show(fm, "Error");
    }

    /**
     * Packs recording playback extras (id, playhead in whatever unit the page reports, URL, title,
     * fast-forward permission) and starts PlayerActivity in a new task.
     */
    private void startStreamActivity(String videoUrl, String programId, int playhead,
                                     String programTitle, final boolean fastForward) {
        streamIntent = new Intent(this.getBaseContext(), PlayerActivity.class);
        streamIntent.putExtra("program_id", programId);
        streamIntent.putExtra("program_playhead", playhead);
        streamIntent.putExtra("video_url", videoUrl);
        streamIntent.putExtra("program_title", programTitle);
        streamIntent.putExtra("fast_forward", fastForward);
        streamIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(streamIntent, 42);
    }


    /**
     * Local live playback: gets the channel details, loads the channel list first if it is not
     * cached, then asks the page for the stream URL, and ends in onBooxtvPlayLiveChannel. The
     * recording object is cleared first so later steps treat this as live.
     */
    private void onUrlPlayLiveChannel() {
        Log.d(LOG_TAG, "onUrlPlayLiveChannel");
        playRecordingObject = null;
        evaluateJavascript(JS_RETURN_LIVE_CHANNEL_DETAILS, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String json) {
                try {
                    // The callback value is JSON text. If the page returned an object, nextValue
                    // yields a JSONObject that toString writes out again; if it returned a string
                    // holding object text, such as "{\"id\":3}", nextValue yields that inner text,
                    // which is then parsed. On failure the field keeps its previous value and the
                    // chain stops.
                    playLiveChannelObject = new JSONObject(new JSONTokener(json).nextValue().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

                // A null list means channels were never loaded in this process; once they are set,
                // later plays skip this round trip.
                if (channelService.getChannels() == null) {
                    evaluateJavascript(JS_GET_CHANNELS_LIST, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String channelInfoString) {
                            final List<ChannelService.Channel> channels =
                                    ChannelService.parseChannels(channelInfoString);
                            channelService.setChannels(channels);
                            // Logos are fetched on a separate thread so the network work stays off
                            // the UI thread; an IOException for one channel is logged and the loop
                            // goes on to the next.
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    for (ChannelService.Channel channel : channels) {
                                        try {
                                            imageProvider.getChannelLogo(channel.id, channel.thumbnailUrl);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                            thread.start();
                            // The stream request does not wait for the logo thread; the two run at
                            // the same time.
                            jsOpenPlayLiveChannelUrl();
                        }
                    });
                } else {
                    jsOpenPlayLiveChannelUrl();
                }
            }
        });
    }

    /**
     * One page call returns both parts, so both live fields are replaced together. A missing
     * stream, program or redirect.url throws JSONException, which is logged, and then no start
     * request is sent. The title falls back to "" and channel_id is left out when no channel can
     * be parsed.
     */
    private void onUrlGetResolvedStreamData() {
        evaluateJavascript(JS_GET_RESOLVED_DATA, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String json) {
                try {
                    JSONObject resolvedDataObject = new JSONObject(new JSONTokener(json).nextValue().toString());
                    JSONObject stream = resolvedDataObject.getJSONObject("stream");
                    JSONObject programObj = resolvedDataObject.getJSONObject("program");

                    playLiveChannelReadyObject = stream;
                    playLiveChannelObject = programObj;

                    Bundle bundle = new Bundle();

                    if (playLiveChannelReadyObject.has("drm")) {
                        JSONObject drmObj = playLiveChannelReadyObject.getJSONObject("drm");
                        String token = drmObj.getString("token");
                        String laUrl = drmObj.getString("laUrl");

                        bundle.putString("drm_token", token);
                        bundle.putString("drm_laurl", laUrl);
                    }

                    String videoUrl = playLiveChannelReadyObject.getJSONObject("redirect").getString("url");
                    String title = playLiveChannelObject.has("title") ? playLiveChannelObject.getString("title") : "";

                    bundle.putString("video_url", videoUrl);
                    bundle.putString("program_title", title);

                    // setVodChannelFromJson and getVodChannel are static, so the channel read back
                    // is whichever was parsed last, here from the program object; channel_id uses
                    // its service id rather than the JSON id.
                    VodItemModel.setVodChannelFromJson(playLiveChannelObject);

                    VodChannel vodChannel = VodItemModel.getVodChannel();
                    if (vodChannel != null) {
                        bundle.putInt("channel_id", vodChannel.getServiceId());
                    }

                    Message m = Message.obtain();
                    m.what = Events.CHANNEL_DETAILS_RESPONSE; // start player request
                    m.obj = bundle;
                    eb.dispatchEvent(m);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Stores the live stream object and plays it locally; on a parse error nothing is played and
     * the old stream object stays.
     */
    private void jsOpenPlayLiveChannelUrl() {
        evaluateJavascript(JS_OPEN_PLAY_LIVE_CHANNEL_URL, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String playerJsonString) {
                try {
                    playLiveChannelReadyObject = new JSONObject(new JSONTokener(playerJsonString).nextValue().toString());
                    onBooxtvPlayLiveChannel();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same page call as the local path, but it leads to the remote path. It keeps whatever live
     * details are already stored, because that path fetches them again.
     */
    private void onRemotePlayLiveChannel() {
        evaluateJavascript(JS_OPEN_PLAY_LIVE_CHANNEL_URL, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String playerJsonString) {
                try {
                    playLiveChannelReadyObject = new JSONObject(new JSONTokener(playerJsonString).nextValue().toString());
                    onRemoteWidevinePlayLiveChannels();
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "Failed to handle remote play live channel", e);
                }
            }
        });
    }

    /**
     * Gets live details, then the stream, and opens the remote screen for live content only when
     * the details object is set; a parse failure at either step ends the chain.
     */
    private void onRemoteNonDRMAndPlayReadyLiveChannel() {
        Log.d(LOG_TAG, "onRemoteNonDRMAndPlayReadyLiveChannel");
        playRecordingObject = null;
        evaluateJavascript(JS_RETURN_LIVE_CHANNEL_DETAILS, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String json) {
                try {
                    playLiveChannelObject = new JSONObject(new JSONTokener(json).nextValue().toString());
                    evaluateJavascript(JS_OPEN_PLAY_LIVE_CHANNEL_URL, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String playerJsonString) {
                            try {
                                playLiveChannelReadyObject = new JSONObject(new JSONTokener(playerJsonString).nextValue().toString());
                                if (playLiveChannelObject != null) {
                                    openBooxmoteFromProgramDetailsForLive();
                                }
                            } catch (JSONException e) {
                                Log.d(LOG_TAG, "JSON Exception:" + e.toString());
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Local recording playback: clears the live object, gets program details and then the stream,
     * and ends in onBooxtvPlayRecording. If the details fail to parse, the stream is never
     * requested.
     */
    private void onUrlBooxtvPlayRecording() {
        Log.d(LOG_TAG, "onUrlBooxtvPlayRecording");
        playLiveChannelObject = null;
        evaluateJavascript(JS_RETURN_PROGRAM_DETAILS, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String json) {
                try {
                    playRecordingObject = new JSONObject(new JSONTokener(json).nextValue().toString());
                    evaluateJavascript(JS_UPDATE_STREAM_URL, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String streamInfo) {
                            try {
                                playRecordingReadyObject = new JSONObject(new JSONTokener(streamInfo).nextValue().toString());
                                onBooxtvPlayRecording();
                            } catch (JSONException e) {
                                Log.d(LOG_TAG, "JSON Exception:" + e.toString());
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches only the stream and relies on program details stored by an earlier call. A drm
     * object in the stream sends it to the drm remote path; otherwise the details are fetched
     * again and the remote screen opens.
     */
    private void onRemotePlayRecording() {
        evaluateJavascript(JS_UPDATE_STREAM_URL, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String streamInfo) {
                try {
                    playRecordingReadyObject = new JSONObject(new JSONTokener(streamInfo).nextValue().toString());

                    if (playRecordingReadyObject.has("drm")) {
                        onRemoteWidevinePlayRecordings();
                    } else {
                        onRemoteNonDRMAndPlayReadyRecording();
                    }

                } catch (JSONException e) {
                    Log.d(LOG_TAG, "JSON Exception:" + e.toString());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The null checks guard the case where the page's result parses to no object; either missing
     * part stops the remote screen from opening.
     */
    private void onRemoteNonDRMAndPlayReadyRecording() {
        Log.d(LOG_TAG, "onRemoteNonDRMAndPlayReadyRecording");

        evaluateJavascript(JS_RETURN_PROGRAM_DETAILS, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String json) {
                try {
                    playRecordingObject = new JSONObject(new JSONTokener(json).nextValue().toString());
                    evaluateJavascript(JS_UPDATE_STREAM_URL, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String streamInfo) {
                            try {
                                playRecordingReadyObject = new JSONObject(new JSONTokener(streamInfo).nextValue().toString());
                                if (playRecordingObject != null && playRecordingReadyObject != null) {
                                    openBooxmoteFromProgramDetails();
                                }
                            } catch (JSONException e) {
                                Log.d(LOG_TAG, "JSON Exception:" + e.toString());
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Stores fresh live details and calls returnPlayReadyStream(), whose result is ignored. The
     * stream is read later, in onUrlChromecastStreamData, which uses the isRecordings flag set
     * here; the flag changes only when this call returns.
     */
    private void onRemoteWidevinePlayLiveChannels() {
        playRecordingObject = null;

        evaluateJavascript(JS_RETURN_LIVE_CHANNEL_DETAILS, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String json) {
                try {
                    playLiveChannelObject = new JSONObject(new JSONTokener(json).nextValue().toString());

                    evaluateJavascript("returnPlayReadyStream()", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            Log.d(LOG_TAG, "Invoked returnPlayReadyStream()");
                            isRecordings = false;
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Recording version of the drm remote path. It stores program details and sets isRecordings to
     * true, and it leaves the live object as it is.
     */
    private void onRemoteWidevinePlayRecordings() {
        Log.d(LOG_TAG, "onRemoteWidevinePlayRecordings");

        evaluateJavascript(JS_RETURN_PROGRAM_DETAILS, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String json) {
                try {
                    playRecordingObject = new JSONObject(new JSONTokener(json).nextValue().toString());

                    evaluateJavascript("returnPlayReadyStream()", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            Log.d(LOG_TAG, "Invoked returnPlayReadyStream()");
                            isRecordings = true;
                        }
                    });


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reads the stream the page has ready and stores it as recording or live according to
     * isRecordings. The remote screen opens only when the matching details object is also present.
     */
    private void onUrlChromecastStreamData() {
        Log.d(LOG_TAG, "onUrlChromecastStreamData");

        evaluateJavascript("returnPlayReadyStreamData()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String streamInfo) {
                Log.d(LOG_TAG, "returnPlayReadyStreamData() returned string:" + streamInfo);
                try {
                    if (isRecordings) {
                        playRecordingReadyObject = new JSONObject(new JSONTokener(streamInfo).nextValue().toString());
                        if (playRecordingObject != null && playRecordingReadyObject != null) {
                            openBooxmoteFromProgramDetails();
                        }
                    } else {
                        playLiveChannelReadyObject = new JSONObject(new JSONTokener(streamInfo).nextValue().toString());
                        if (playLiveChannelObject != null && playLiveChannelReadyObject != null) {
                            openBooxmoteFromProgramDetailsForLive();
                        }
                    }
                } catch (JSONException e) {
                    Log.d(LOG_TAG, "JSON Exception:" + e.toString());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Opens the remote screen for a recording. programUid, title, description, thumbnailUrl and
     * duration are required: if any is missing, the outer catch logs it and nothing starts. The
     * inner block fills optional values in order, so a failure partway keeps defaults for the rest
     * (for example a missing fastForward leaves fastForward true, channelId 0 and no is_drm
     * extra).
     */
    private void openBooxmoteFromProgramDetails() {
        // Without recording details there is no program to show.
        if (playRecordingObject == null) {
            return;
        }
        playLiveChannelObject = null;

        try {
            booxmoteProgramObject = playRecordingObject;
            int playbackDuration = 0;
            if (booxmoteProgramObject.has("playbackDuration")) {
                playbackDuration = booxmoteProgramObject.getInt("playbackDuration");
            }
            // A broadcast playhead wins over the stored one when it is positive and for the same
            // program: with playbackDuration 120, a broadcast of 300 for the same uid gives 300,
            // while 0 or another uid gives 120.
            playbackDuration = programPlayhead > 0 && booxmoteProgramObject.getString("programUid").equals(programPlayheadUid)
                    ? programPlayhead : playbackDuration;
            Log.d(LOG_TAG, "opening booxmote for:" + booxmoteProgramObject.getString("programUid"));
            booxMoteIntent = new Intent(getApplicationContext(), RemoteControllerActivity.class);
            booxMoteIntent.putExtra("program_id", booxmoteProgramObject.getString("programUid"));
            booxMoteIntent.putExtra("title", booxmoteProgramObject.getString("title"));
            booxMoteIntent.putExtra("description", booxmoteProgramObject.getString("description"));
            // A fixed size query is appended to the program thumbnail URL, as on the live path.
            booxMoteIntent.putExtra("thumbnail", booxmoteProgramObject.getString("thumbnailUrl") + "?w=256&h=220");
            booxMoteIntent.putExtra("duration", booxmoteProgramObject.getInt("duration"));
            booxMoteIntent.putExtra("playhead", playbackDuration);
            booxMoteIntent.putExtra("force_send", false);
            booxmoteProgram = new Program();
            booxmoteProgram.setUid(booxmoteProgramObject.getString("programUid"));
            booxmoteProgram.setTitle(booxmoteProgramObject.getString("title"));
            booxmoteProgram.setDuration(booxmoteProgramObject.getInt("duration"));
            // Only the program is kept as remote content, so restoreBooxmoteState and
            // openActiveBooxmoteSession take the program branch.
            booxmoteVodChannel = null;

            String videoUrl = "";
            int channelId = 0;
            boolean fastForward = true;
            String airDate = "";

            try {
                airDate = booxmoteProgramObject.getString("dateLabel");
                if (booxmoteProgramObject.has("time")) {
                    // The air date becomes "dateLabel : start" from time.start, or from
                    // startingTime, such as "Today : 20:30"; with neither, it is just the label.
                    airDate = airDate + " : " + booxmoteProgramObject.getJSONObject("time").getString("start");
                } else if (booxmoteProgramObject.has("startingTime")) {
                    airDate = airDate + " : " + booxmoteProgramObject.getString("startingTime");
                }

                videoUrl = playRecordingReadyObject.getJSONObject("redirect").getString("url");
                fastForward = booxmoteProgramObject.getBoolean("fastForward");
                String channelTmbUrl = booxmoteProgramObject.getJSONObject("channel").getString("thumbnailUrl");

                booxMoteIntent.putExtra("channel_thumbnail", channelTmbUrl);
                channelId = booxmoteProgramObject.getJSONObject("channel").getInt("id");

                // The whole drm object goes along as text as well as its token and laUrl, so the
                // remote screen can use either form.
                boolean is_DRM = playRecordingReadyObject.has("drm");
                if (is_DRM) {
                    String data = playRecordingReadyObject.getJSONObject("drm").toString();
                    String token = playRecordingReadyObject.getJSONObject("drm").getString("token");
                    String laUrl = playRecordingReadyObject.getJSONObject("drm").getString("laUrl");
                    booxMoteIntent.putExtra("drm_token", token);
                    booxMoteIntent.putExtra("drm_laurl", laUrl);
                    booxMoteIntent.putExtra("drm_data", data);
                }
                booxMoteIntent.putExtra("is_drm", is_DRM);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            booxMoteIntent.putExtra("program_air_date", airDate);
            booxMoteIntent.putExtra("fast_forward", fastForward);
            booxMoteIntent.putExtra("channel_id", channelId);
            booxMoteIntent.putExtra("resolved_url", videoUrl);
            booxMoteIntent.putExtra("url", videoUrl);

            // A new task is requested only when the rendering service has no active media.
            if (!renderingService.hasActiveMedia()) {
                booxMoteIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            startActivityForResult(booxMoteIntent, 42);
            // Cleared so a later media URL in onResolvedMediaUrl does not start the remote screen
            // a second time.
            booxMoteIntent = null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the remote screen for the current live channel. id stays -1 when the details lack it,
     * and both channel extras get that same id. Optional values are filled in order inside one
     * try, so a failure keeps "" for any not yet read.
     */
    private void openBooxmoteFromProgramDetailsForLive() {
        int id = -1;
        try {
            id = playLiveChannelObject.getInt("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(LOG_TAG, "Playing channel id:" + id);
        Intent intent = new Intent(this.getBaseContext(), RemoteControllerActivity.class);

        intent.putExtra("channel_id", id);
        intent.putExtra("vod_channel_id", id);

        String videoUrl = "";
        String title = "";
        String thumbnail = "";
        String airDate = "";

        try {
            airDate = playLiveChannelObject.getString("dateLabel");
            if (playLiveChannelObject.has("time")) {
                airDate = airDate + " : " + playLiveChannelObject.getJSONObject("time").getString("start");
            } else if (playLiveChannelObject.has("startingTime")) {
                airDate = airDate + " : " + playLiveChannelObject.getString("startingTime");
            }

            videoUrl = playLiveChannelReadyObject.getJSONObject("redirect").getString("url");
            // The resolved stream URL is stored in the details object under the key channel_id;
            // openActiveBooxmoteSession later reads it back from there as the stream URL.
            playLiveChannelObject.put("channel_id", videoUrl);
            title = playLiveChannelObject.getString("title");
            thumbnail = playLiveChannelObject.getString("thumbnailUrl") + "?w=256&h=220";
            // With a separate channel thumbnail, the sized program image is sent as thumbnail and
            // the channel one as channel_thumbnail; without it, the sized program image is used as
            // the channel thumbnail.
            if (playLiveChannelObject.has("chthumbnailUrl")) {
                intent.putExtra("thumbnail", thumbnail);
                intent.putExtra("channel_thumbnail", playLiveChannelObject.getString("chthumbnailUrl"));
            } else {
                intent.putExtra("channel_thumbnail", thumbnail);
            }

            boolean is_DRM = playLiveChannelReadyObject.has("drm");
            if (is_DRM) {
                String data = playLiveChannelReadyObject.getJSONObject("drm").toString();
                String token = playLiveChannelReadyObject.getJSONObject("drm").getString("token");
                String laUrl = playLiveChannelReadyObject.getJSONObject("drm").getString("laUrl");
                intent.putExtra("drm_token", token);
                intent.putExtra("drm_laurl", laUrl);
                intent.putExtra("drm_data", data);
            }
            intent.putExtra("is_drm", is_DRM);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        intent.putExtra("force_send", false);
        intent.putExtra("program_air_date", airDate);
        intent.putExtra("url", videoUrl);
        intent.putExtra("title", title);

        // Keeps the channel as the active remote content for restoreBooxmoteState, with an empty
        // stream list, and clears the program so only this one is current.
        booxmoteVodChannel = new VodChannel();
        booxmoteVodChannel.setId(id);
        booxmoteVodChannel.setTitle(title);
        booxmoteVodChannel.setThumbnailUrl(thumbnail);
        booxmoteProgram = null;

        ArrayList<VodChannelStream> streams = new ArrayList<>();
        booxmoteVodChannel.setStreams(streams);

        startActivity(intent);
    }

    /**
     * Restores the renderer first, because the checks below read its state. For a recording, the
     * service's own program replaces the local one so its playhead is current. Program is checked
     * before channel, and the page is told the session is active only while something is playing
     * or paused on an active renderer.
     */
    private void restoreBooxmoteState() {
        renderingService.restoreActiveRenderer();
        // The remote plays a recording with its own copy, which follows the TV's playhead.
        if (booxmoteProgram != null && renderingService.getCurrentProgramType() == RenderingService.CurrentBooxmoteProgramType.RECORDING) {
            booxmoteProgram = renderingService.getActiveProgram();
        }
        if (booxmoteProgram != null && (renderingService.isPlaying() || renderingService.isPaused())
                && renderingService.getActiveRenderer() != null) {
            Log.d(LOG_TAG, "active booxmote program");
            renderingService.setActiveProgram(booxmoteProgram);
            evaluateJavascript(JS_SET_BOOXMOTE_IS_ACTIVE, null);
        } else if (booxmoteVodChannel != null && (renderingService.isPlaying() || renderingService.isPaused())
                && renderingService.getActiveRenderer() != null) {
            Log.d(LOG_TAG, "active booxmote channel");
            renderingService.setActiveVodChannel(booxmoteVodChannel);
            evaluateJavascript(JS_SET_BOOXMOTE_IS_ACTIVE, null);
        } else {
            Log.d(LOG_TAG, "no active booxmote program");
            evaluateJavascript("setBooxmoteIsNotActive();", null);
        }
    }

    /**
     * Tablets get landscape and phones portrait; this runs on every resume.
     */
    private void updateOrientation() {
        int requestedOrientation = Util.isTablet(this) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        setRequestedOrientation(requestedOrientation);
    }

    /**
     * Both live parts must be present; the recording object is cleared so later steps treat the
     * content as live.
     */
    private void onBooxtvPlayLiveChannel() {
        if (playLiveChannelObject != null && playLiveChannelReadyObject != null) {
            playRecordingObject = null;
            playDrmStream(playLiveChannelReadyObject, playLiveChannelObject, MediaType.LiveStream);
        }
    }

    /**
     * Starts local recording playback. Title, programUid and fastForward are read in that order
     * after playbackDuration, so a failure keeps defaults for the fields not yet read.
     * playbackDuration goes through getString and parseInt, so a number 120 or the text "120" both
     * give 120. A missing redirect.url ends in the outer catch with nothing started.
     */
    private void onBooxtvPlayRecording() {
        try {
            if (playRecordingObject != null && playRecordingReadyObject != null) {
                playLiveChannelObject = null;
                int playbackDuration = 0;
                String title = "";
                String programUid = "";
                boolean fastForward = true;
                try {
                    playbackDuration = playRecordingObject.has("playbackDuration") ? Integer.parseInt(playRecordingObject.getString("playbackDuration")) : 0;
                    title = playRecordingObject.getString("title");
                    programUid = playRecordingObject.getString("programUid");
                    fastForward = playRecordingObject.getBoolean("fastForward");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.d(LOG_TAG, "Playing programUid:" + programUid);
                Log.d(LOG_TAG, "Playing program playHead:" + playbackDuration);
                Log.d(LOG_TAG, "Playing program title:" + title);

                String videoUrl = playRecordingReadyObject.getJSONObject("redirect").getString("url");

                boolean is_DRM = playRecordingReadyObject.has("drm");
                playLiveChannelObject = null;
                // A drm stream goes to PlayerActivity with its license values; a plain stream goes
                // through startStreamActivity.
                if (is_DRM) {
                    playDrmStream(playRecordingReadyObject, playRecordingObject, MediaType.Recording);
                } else {
                    startStreamActivity(videoUrl, programUid, playbackDuration, title, fastForward);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one player intent for either kind of content and adds drm token and laUrl when the
     * stream has them. Live adds the channel service id parsed by VodItemModel; recording adds
     * program id, playhead and fast-forward. A missing required key throws before startActivity,
     * so nothing starts.
     */
    private void playDrmStream(JSONObject stream, JSONObject contentData, MediaType type) {
        try {
            String videoUrl = stream.getJSONObject("redirect").getString("url");
            String title = contentData.getString("title");

            Intent intent = new Intent(this, PlayerActivity.class);
            intent.putExtra("video_url", videoUrl);
            intent.putExtra("program_title", title);

            if (stream.has("drm")) {
                String token = stream.getJSONObject("drm").getString("token");
                String laUrl = stream.getJSONObject("drm").getString("laUrl");
                intent.putExtra("drm_token", token);
                intent.putExtra("drm_laurl", laUrl);
            }

            switch (type) {
                case LiveStream:
                    VodItemModel.setVodChannelFromJson(contentData);
                    VodChannel vodChannel = VodItemModel.getVodChannel();
                    if (vodChannel != null) {
                        intent.putExtra("channel_id", vodChannel.getServiceId());
                    }
                    break;
                case Recording:
                    String programUid = contentData.getString("programUid");
                    int playhead = contentData.has("playbackDuration") ? Integer.parseInt(contentData.getString("playbackDuration")) : 0;
                    intent.putExtra("fast_forward", contentData.getBoolean("fastForward"));
                    intent.putExtra("program_id", programUid);
                    intent.putExtra("program_playhead", playhead);
                    break;
                default:
                    break;
            }
            startActivity(intent);

        } catch (JSONException e) {
            Log.e(LOG_TAG, "Failed to play drm stream", e);
        }
    }

    /**
     * Live counterpart of startStreamActivity; it sends the numeric channel id instead of program
     * fields.
     */
    private void startLiveStreamActivity(String videoUrl, int channelId, String programTitle) {
        streamIntent = new Intent(this.getBaseContext(), PlayerActivity.class);
        streamIntent.putExtra("channel_id", channelId);
        streamIntent.putExtra("video_url", videoUrl);
        streamIntent.putExtra("program_title", programTitle);
        streamIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(streamIntent, 42);
    }

    /**
     * Every page call goes through here and is logged with its result. The WebView runs the
     * callback on the UI thread, so the chained callbacks and field updates all happen there. With
     * no WebView the script is dropped and the callback never fires, which stops any chain waiting
     * on it.
     */
    private void evaluateJavascript(final String script, final ValueCallback<String> resultCallback) {
        Log.d(LOG_TAG, "JS: " + script);
        if (webView != null) {
            webView.evaluateJavascript(script, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    Log.d(LOG_TAG, "JS: " + script + " VALUE: " + value);
                    if (resultCallback != null) {
                        resultCallback.onReceiveValue(value);
                    }
                }

            });
        }
    }


    private boolean webViewCanGoBack() {
        return this.webView.canGoBack();
    }

    private void webViewGoBack() {
        this.webView.goBack();
    }

    /***
     * Should Override URL Loading
     **/
    private boolean shouldOverrideUrlLoading(String url) {
        Log.d(LOG_TAG, "url:" + url);
        if (url.contains("unsafe:")) {
            url = url.replace("unsafe:", "");
        }
        if (url.contains("booxmote://openActiveBooxmoteSession")) {
            openActiveBooxmoteSession(url);
            return true;
        } else if (url.contains("booxmote://playLiveChannel")) {
            onRemotePlayLiveChannel();
            return true;
        } else if (url.contains("booxmote://playRecording")) {
            onRemotePlayRecording();
            return true;
        } else if (url.contains("booxmote://MSSStream")) {
            onUrlChromecastStreamData();
            return true;
        } else if (url.contains("booxmote://")) {
            openBooxmoteFromProgramDetails();
            return true;
        } else if (url.contains("booxtv://playLiveChannel")) {
            onUrlPlayLiveChannel();
            return true;
        } else if (url.contains("booxtv://playRecording")) {
            onUrlBooxtvPlayRecording();
            return true;
        } else if (url.contains("booxtv://didLogin")) {
            Log.d(LOG_TAG, "did login:" + url);
            return true;
        } else if (url.contains("booxtv://didLogout")) {
            Log.d(LOG_TAG, "did logout:" + url);
            return true;
        } else if (url.contains("target=browser") || url.contains("externallink://openUrl")) {
            onExternalLink(url);
            return true;
        } else if (url.equalsIgnoreCase(URL_GET_RESOLVED_STREAM_DATA)) {
            onUrlGetResolvedStreamData();
            return true;
        } else if (url.contains(".mp4") || url.contains(".m3u") || url.contains(".m3u8")) {
            onResolvedMediaUrl(url);
            return true;
        }
        return false;
    }

    /***
     * Bind events
     **/
    // Standard web client.
    private final WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            // Loading stops on every error, but the error dialog is shown only while the activity
            // is not paused.
            view.stopLoading();
            if (!paused) {
                onWebViewReceivedError(view, errorCode);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.e(LOG_TAG, error.toString());
            // Logs the error and then uses the default WebViewClient handling, which cancels the
            // load.
            super.onReceivedSslError(view, handler, error);
        }


        @Override
        @SuppressLint("NewApi")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return MainActivity.this.shouldOverrideUrlLoading(url);
        }
    };

    /**
     * Plays a media URL the page navigated to. Recording details win over live details, and a
     * pending remote intent is used only when neither is set. Each recording field is read only if
     * present, keeping its default otherwise; the live branch stores the URL under channel_id, as
     * the live remote path does.
     */
    private void onResolvedMediaUrl(String url) {
        if (this.playRecordingObject != null) {
            playLiveChannelObject = null;
            String programUid = "";
            String title = "";
            int playHead = 0;
            boolean fastForward = true;
            try {
                if (playRecordingObject.has("programUid")) {
                    programUid = this.playRecordingObject.getString("programUid");
                }
                if (playRecordingObject.has("title")) {
                    title = this.playRecordingObject.getString("title");
                }
                if (playRecordingObject.has("fastForward")) {
                    fastForward = this.playRecordingObject.getBoolean("fastForward");
                }
                if (playRecordingObject.has("playbackDuration")) {
                    playHead = Integer.parseInt(this.playRecordingObject.getString("playbackDuration"));
                }
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Failed to resolve media url for recording", e);
            }

            Log.d(LOG_TAG, "Playing programUid:" + programUid);
            Log.d(LOG_TAG, "Playing program playHead:" + playHead);
            Log.d(LOG_TAG, "Playing program title:" + title);

            startStreamActivity(url, programUid, playHead, title, fastForward);
        } else if (playLiveChannelObject != null) {
            playRecordingObject = null;
            int id = -1;
            try {
                id = playLiveChannelObject.getInt("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.d(LOG_TAG, "Playing channel id:" + id);
            String title = "";
            try {
                playLiveChannelObject.put("channel_id", url);
                title = playLiveChannelObject.getString("title");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Failed to resolve media url for live channel", e);
            }
            startLiveStreamActivity(url, id, title);
        } else if (booxMoteIntent != null) {
            Log.d(LOG_TAG, "playing booxmote video uri:" + url);
            // The resolved URL is put on the program and on the intent, and the program is made
            // active before the remote screen starts.
            booxmoteProgram.setResolvedUrl(url);
            booxMoteIntent.putExtra("resolved_url", url);
            booxMoteIntent.putExtra("url", url);
            booxMoteIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            renderingService.setActiveProgram(booxmoteProgram);
            startActivityForResult(booxMoteIntent, 42);
            booxMoteIntent = null;
        }
    }

    private void onExternalLink(String url) {
        url = url.replace("target=browser", "");
        url = url.replace("externallink://openUrl?url=", "");
        url = URLDecoder.decode(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Reopens the remote screen for the stored session. A program takes priority and gets the
     * navigated URL as its stream URL; a live channel also needs live details, from which the
     * stored stream URL and title are read and sent with force_send true.
     */
    private void openActiveBooxmoteSession(String resolved_url) {
        Log.d(LOG_TAG, "openActiveBooxmoteSession");
        if (booxmoteProgram != null) {
            Intent intent = new Intent(this.getBaseContext(), RemoteControllerActivity.class);
            renderingService.setActiveProgram(booxmoteProgram);
            booxmoteVodChannel = null;
            try {
                intent.putExtra("program_id", booxmoteProgramObject.getString("programUid"));
                intent.putExtra("resolved_url", resolved_url);
                intent.putExtra("url", resolved_url);
                startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (booxmoteVodChannel != null) {
            renderingService.setActiveVodChannel(booxmoteVodChannel);
            booxmoteProgram = null;
            if (playLiveChannelObject != null) {
                int id = -1;
                try {
                    id = playLiveChannelObject.getInt("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.d(LOG_TAG, "Playing channel id:" + id);

                Intent intent = new Intent(this.getBaseContext(), RemoteControllerActivity.class);

                intent.putExtra("channel_id", id);
                intent.putExtra("vod_channel_id", id);

                String streamUrl = "";
                String title = "";
                try {
                    // channel_id holds the stream URL stored when the live remote screen first
                    // opened; if it was never stored, get throws and the URL stays "".
                    streamUrl = (String) playLiveChannelObject.get("channel_id");
                    title = (String) playLiveChannelObject.get("title");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                intent.putExtra("force_send", true);
                intent.putExtra("url", streamUrl);
                intent.putExtra("title", title);
                // The channel is rebuilt with id and title only; the thumbnail set on the first
                // open is not carried over.
                booxmoteVodChannel = new VodChannel();
                booxmoteVodChannel.setId(id);
                booxmoteVodChannel.setTitle(title);
                ArrayList<VodChannelStream> streams = new ArrayList<>();
                booxmoteVodChannel.setStreams(streams);

                startActivity(intent);
            }
        }
    }


    // Standard web chrome client.
    private final WebChromeClient webChromeClient = new WebChromeClient() {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            onWebViewProgressChanged(newProgress);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return MainActivity.this.onJsAlert(url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return MainActivity.this.onJsConfirm(url, message, result);
        }

        // Suppress console log messages.
        @Override
        public boolean onConsoleMessage(ConsoleMessage cmsg) {
            return true;
        }
    };

    private void onWebViewProgressChanged(int progress) {
        // The bar is shown again when a new load starts below 100 and is hidden at exactly 100.
        if (progress < 100 && progressBar.getVisibility() == View.GONE) {
            progressBar.setVisibility(View.VISIBLE);
        }
        progressBar.setProgress(progress);
        if (progress == 100) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void confirmJavascriptResult(JsResult result) {
        result.confirm();
    }

    private void cancelJavascriptResult(JsResult result) {
        result.cancel();
    }

    /**
     * Text split on a blank line becomes title and body: "Title\n\nBody" shows title Title and
     * body Body, and any later parts are dropped. The result is confirmed right away, so the
     * page's alert() returns without waiting for OK, and returning true keeps the WebView from
     * showing its own dialog.
     */
    private boolean onJsAlert(String url, final String message, JsResult result) {
        String[] parts = message.split("\n\n");
        if (parts.length > 1) {
            new AlertDialog.Builder(this)
                    .setTitle(parts[0])
                    .setMessage(parts[1])
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        } else {
            new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }
        confirmJavascriptResult(result);
        return true;
    }

    /**
     * The title falls back to the app name, and the text is split on a blank line as for alerts.
     * Only the OK and Cancel buttons complete the result, and they decide what confirm() returns
     * in the page.
     */
    private boolean onJsConfirm(String url, final String message, JsResult result) {
        String title = getString(R.string.app_name);
        String text = message;

        String[] parts = message.split("\n\n");
        if (parts.length > 1) {
            title = parts[0];
            text = parts[1];
        }

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> MainActivity.this.confirmJavascriptResult(result))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> MainActivity.this.cancelJavascriptResult(result))
                .create()
                .show();
        return true;
    }

    /**
     * Chooses which extras playDrmStream adds: a channel id for live, or program id, playhead and
     * fast-forward for recordings.
     */
    private enum MediaType {LiveStream, Recording}

    /***
     * Broadcast Receiver
     **/
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("action");
            Log.d(LOG_TAG, "Received broadcast, action:" + action);

            if (action.equals("back")) {
                if (webViewCanGoBack()) {
                    webViewGoBack();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            jsCanGoBack();
                        }
                    });
                }
                return;
            }

            final String programUid = intent.getStringExtra("programUid");
            String app = intent.getStringExtra("app");
            final int channelId = intent.getIntExtra("channelId", -1);
            String access = intent.getStringExtra("access");
            final int playHead = intent.getIntExtra("playHead", 0);
            String type = null;

            if (programUid != null) {

                // Builds a query-style report such as
                // "app=<app>&ver=<version>&platform=android&os_ver=14&action=play&access=<access>&playback_duration=300";
                // missing extras appear as the text null.
                type = "app=" + app + "&ver=4.2.2"
                        + "&platform=android" + "&os_ver="
                        + Build.VERSION.RELEASE + "&action=" + action
                        + "&access=" + access + "&playback_duration=" + playHead;

                Log.d(LOG_TAG, "broadcast playback at position:" + playHead + " for programUid:" + programUid + ", action: " + action);
                final String finalType = type;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Arguments are passed as quoted JS string literals.
                        String JS_LOG_PLAYBACK = "logRecordingPlayback(%s,%s,%s,%s)";
                        // The playhead is written as a plain number and the three strings as
                        // quoted literals, giving for example
                        // logRecordingPlayback(300,"abc","play","app=...").
                        String format = String.format(JS_LOG_PLAYBACK, playHead, JSONObject.quote(programUid),
                                JSONObject.quote(action), JSONObject.quote(finalType));
                        evaluateJavascript(format, null);
                    }
                });

                // Remembered so opening the remote screen for the same program resumes at this
                // position.
                programPlayhead = playHead;
                programPlayheadUid = programUid;
            } else if (channelId != -1) {

                // The channel report has no access or playback duration, and its playhead is used
                // only in the log line.
                type = "app=" + app + "&ver=4.2.2"
                        + "&platform=android" + "&os_ver="
                        + Build.VERSION.RELEASE + "&action=" + action;

                Log.d(LOG_TAG, "broadcast playback at position:" + playHead + " for channelId:" + channelId + ", action: " + action);
                final String finalType = type;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Arguments are passed as quoted JS string literals.
                        String JS_LOG_PLAYBACK = "logChannelPlayback(%s,%s,%s)";
                        String format = String.format(JS_LOG_PLAYBACK, channelId, JSONObject.quote(action),
                                JSONObject.quote(finalType));
                        evaluateJavascript(format, null);
                    }
                });
            }
        }
    };


    public class WebAppInterface {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public String returnVersion() {
            // Returns the same version text used in the user agent and the playback reports.
            return "4.2.2";
        }
    }

}
