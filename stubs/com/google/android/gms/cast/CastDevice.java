/*
 * Stand-in for Play services' CastDevice (Play services are not served by the registries). A
 * Cast device is not rebuilt: this object plays the device and keeps its state (the running
 * receiver session, the loaded media, player state, position, volume and mute), which Cast.CastApi
 * and RemoteMediaPlayer change. It travels in a route's extras, as the real one does.
 */
package com.google.android.gms.cast;

import android.os.Bundle;
import android.os.SystemClock;

import java.io.Serializable;

public class CastDevice implements Serializable {
    private static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";

    private final String deviceId;
    private final String friendlyName;

    public transient volatile String applicationId;
    public transient volatile String sessionId;
    public transient volatile MediaInfo media;
    public transient volatile int playerState = MediaStatus.PLAYER_STATE_IDLE;
    transient long positionMs;
    transient long positionSetAt;
    public transient volatile double volume = 1.0;
    public transient volatile boolean muted;

    public CastDevice(String deviceId, String friendlyName) {
        this.deviceId = deviceId;
        this.friendlyName = friendlyName;
    }

    public static CastDevice getFromBundle(Bundle extras) {
        return extras == null ? null : (CastDevice) extras.getSerializable(EXTRA_CAST_DEVICE);
    }

    public void putInBundle(Bundle bundle) {
        bundle.putSerializable(EXTRA_CAST_DEVICE, this);
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    /**
     * Where the player is now: the position last set, plus the time played since.
     */
    public long currentPosition() {
        if (playerState == MediaStatus.PLAYER_STATE_PLAYING) {
            return positionMs + SystemClock.elapsedRealtime() - positionSetAt;
        }
        return positionMs;
    }

    void setPosition(long position) {
        positionMs = position;
        positionSetAt = SystemClock.elapsedRealtime();
    }

    @Override
    public String toString() {
        return "CastDevice[" + deviceId + ", " + friendlyName + "]";
    }
}
