/*
 * Integer event codes sent through the event bus and compared with Message.what in handlers, as
 * ChromeCastActivity.handleMessage does for CHROMECAST_STREAM_URL and CHROME_CAST_SESSION_STARTED.
 * A handler tells events apart only by number, so each value must stay distinct from the others.
 */
package com.quavera.deltatv;

public class Events {
    public static final int LOGIN_SUCCESS = 100;

    public static final int MOTE_REGISTER_SUCCESS = 137;
    public static final int MOTE_REGISTER_FAIL = 138;
    public static final int MOTE_COMMAND_FAIL = 139;

    public static final int MOTE_COMMAND_SUCCESS = 142;
    public static final int BOOXMOTE_SCREEN_LIST_UPDATED = 147;
    public static final int BOOXMOTE_PLAYBACK_STATE_CHANGED = 148;
    public static final int BOOXMOTE_SCREEN_NAME_CHANGED = 149;
    public static final int BOOXMOTE_SCREEN_CHANGED = 150;
    public static final int BOOXMOTE_PLAYHEAD_RECEIVED = 161;
    public static final int BOOXMOTE_RENDERER_UNLINKED = 193;

    public static final int CHANNEL_DETAILS_REQUEST = 200;
    public static final int CHANNEL_DETAILS_RESPONSE = 201;

    /**
     * ChromeCastActivity reacts to 501 by finishing and to 502 by making its renderer active.
     */
    public static final int CHROMECAST_STREAM_URL = 501;

    public static final int CHROME_CAST_SESSION_STARTED = 502;
    public static final int CHROME_CAST_DEVICE_SELECTED = 503;
    public static final int CHROME_CAST_DEVICE_DISCONNECTED = 504;

}
