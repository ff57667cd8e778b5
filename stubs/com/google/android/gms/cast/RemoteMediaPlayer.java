/*
 * Stand-in for Play services' RemoteMediaPlayer (Play services are not served by the registries):
 * the media channel to the receiver. Each command changes the player state that the CastDevice
 * keeps, then reports the new status to the listener on the main looper.
 */
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {
    /**
     * The status of a media command while no receiver session runs.
     */
    private static final int NO_SESSION = 2100;

    private CastDevice device;
    private MediaStatus mediaStatus;
    private OnStatusUpdatedListener statusListener;

    public interface OnStatusUpdatedListener {
        void onStatusUpdated();
    }

    public interface OnMetadataUpdatedListener {
        void onMetadataUpdated();
    }

    public interface MediaChannelResult extends com.google.android.gms.common.api.Result {
    }

    public String getNamespace() {
        return "urn:x-cast:com.google.cast.media";
    }

    /**
     * Does nothing here, unlike Play services, where incoming media-channel messages update the
     * media status and fire the listeners.
     */
    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
    }

    public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
        statusListener = listener;
    }

    /**
     * The listener is not kept, so it is never called in this stub, unlike Play services, which
     * calls it when the media metadata changes.
     */
    public void setOnMetadataUpdatedListener(OnMetadataUpdatedListener listener) {
    }

    public PendingResult<MediaChannelResult> load(GoogleApiClient client, MediaInfo mediaInfo, boolean autoplay,
                                                  long playPosition) {
        CastDevice target = Cast.CastApi.device(client);
        if (target.sessionId == null) {
            return result(new Status(NO_SESSION));
        }
        target.media = mediaInfo;
        target.setPosition(playPosition);
        target.playerState = autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED;
        return update(target);
    }

    public PendingResult<MediaChannelResult> play(GoogleApiClient client) {
        return changeState(client, MediaStatus.PLAYER_STATE_PLAYING);
    }

    public PendingResult<MediaChannelResult> pause(GoogleApiClient client) {
        return changeState(client, MediaStatus.PLAYER_STATE_PAUSED);
    }

    public PendingResult<MediaChannelResult> stop(GoogleApiClient client) {
        return changeState(client, MediaStatus.PLAYER_STATE_IDLE);
    }

    public PendingResult<MediaChannelResult> seek(GoogleApiClient client, long position) {
        CastDevice target = Cast.CastApi.device(client);
        if (target.media == null) {
            return result(new Status(NO_SESSION));
        }
        target.setPosition(Math.max(0, position));
        return update(target);
    }

    public PendingResult<MediaChannelResult> requestStatus(GoogleApiClient client) {
        return update(Cast.CastApi.device(client));
    }

    public long getApproximateStreamPosition() {
        return device != null && device.media != null ? device.currentPosition() : 0;
    }

    public MediaInfo getMediaInfo() {
        return device != null ? device.media : null;
    }

    public MediaStatus getMediaStatus() {
        return mediaStatus;
    }

    private PendingResult<MediaChannelResult> changeState(GoogleApiClient client, int playerState) {
        CastDevice target = Cast.CastApi.device(client);
        if (target.media == null) {
            return result(new Status(NO_SESSION));
        }
        target.setPosition(target.currentPosition());
        target.playerState = playerState;
        if (playerState == MediaStatus.PLAYER_STATE_IDLE) {
            target.media = null;
        }
        return update(target);
    }

    private PendingResult<MediaChannelResult> update(CastDevice target) {
        device = target;
        mediaStatus = new MediaStatus(target.playerState);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (statusListener != null) {
                    statusListener.onStatusUpdated();
                }
            }
        });
        return result(Status.SUCCESS);
    }

    private static PendingResult<MediaChannelResult> result(final Status status) {
        return new PendingResult<MediaChannelResult>(new MediaChannelResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        });
    }
}
