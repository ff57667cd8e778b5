/*
 * Stand-in for Play services' Cast API (Play services are not served by the registries). The
 * receiver app is not rebuilt: launching, joining and stopping it, volume, mute and message
 * channels change the state that the CastDevice keeps. Results come through ResultCallback.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.UUID;

public final class Cast {
    /**
     * The status of a join whose session is not running on the device.
     */
    static final int APPLICATION_NOT_RUNNING = 2005;

    public static final Api<CastOptions> API = new Api<CastOptions>();

    public static final CastApi CastApi = new CastApi();

    public static class Listener {
        public void onApplicationStatusChanged() {
        }

        public void onVolumeChanged() {
        }

        public void onApplicationDisconnected(int statusCode) {
        }
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    public interface ApplicationConnectionResult extends com.google.android.gms.common.api.Result {
        ApplicationMetadata getApplicationMetadata();

        String getApplicationStatus();

        String getSessionId();

        boolean getWasLaunched();
    }

    public static final class CastOptions {
        final CastDevice device;

        private CastOptions(CastDevice device) {
            this.device = device;
        }

        /**
         * The listener is dropped here, so none of Listener's callbacks ever fire in this stub,
         * unlike Play services, where the Cast client calls them on application status, volume and
         * disconnect events.
         */
        public static Builder builder(CastDevice device, Listener listener) {
            return new Builder(device);
        }

        public static final class Builder {
            private final CastDevice device;

            private Builder(CastDevice device) {
                this.device = device;
            }

            public CastOptions build() {
                return new CastOptions(device);
            }
        }
    }

    public static class CastApi {
        /**
         * The device the client is connected to; a client that is not connected can't be used.
         */
        static CastDevice device(GoogleApiClient client) {
            if (client == null || !client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            return ((CastOptions) client.getApiOptions(API)).device;
        }

        public String getApplicationStatus(GoogleApiClient client) {
            // Gives the fixed text "Ready" whenever a session id is set, unlike Play services,
            // where this is the status text the receiver app reports.
            return device(client).sessionId != null ? "Ready" : null;
        }

        public double getVolume(GoogleApiClient client) {
            return device(client).volume;
        }

        public void setVolume(GoogleApiClient client, double volume) throws IOException {
            device(client).volume = volume;
        }

        public void setMute(GoogleApiClient client, boolean mute) throws IOException {
            device(client).muted = mute;
        }

        public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId,
                                                                            boolean relaunchIfRunning) {
            CastDevice device = device(client);
            boolean launch = relaunchIfRunning || device.sessionId == null || !applicationId.equals(device.applicationId);
            if (launch) {
                device.applicationId = applicationId;
                device.sessionId = UUID.randomUUID().toString();
                device.media = null;
                device.playerState = MediaStatus.PLAYER_STATE_IDLE;
            }
            return connection(Status.SUCCESS, device, launch);
        }

        public PendingResult<ApplicationConnectionResult> joinApplication(GoogleApiClient client, String applicationId,
                                                                          String sessionId) {
            CastDevice device = device(client);
            boolean running = device.sessionId != null && device.sessionId.equals(sessionId)
                    && applicationId.equals(device.applicationId);
            return connection(running ? Status.SUCCESS : new Status(APPLICATION_NOT_RUNNING), device, false);
        }

        public PendingResult<Status> stopApplication(GoogleApiClient client) {
            CastDevice device = device(client);
            device.applicationId = null;
            device.sessionId = null;
            device.media = null;
            device.playerState = MediaStatus.PLAYER_STATE_IDLE;
            return new PendingResult<Status>(Status.SUCCESS);
        }

        /**
         * The callback is not registered, so no message ever reaches it in this stub, unlike Play
         * services, which hands it the messages sent on the namespace.
         */
        public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace,
                                                MessageReceivedCallback callbacks) throws IOException {
            device(client);
        }

        public void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException {
            device(client);
        }

        private static PendingResult<ApplicationConnectionResult> connection(final Status status, CastDevice device,
                                                                             final boolean launched) {
            final String sessionId = device.sessionId;
            final ApplicationMetadata metadata = new ApplicationMetadata();
            return new PendingResult<ApplicationConnectionResult>(new ApplicationConnectionResult() {
                @Override
                public ApplicationMetadata getApplicationMetadata() {
                    return metadata;
                }

                @Override
                public String getApplicationStatus() {
                    return sessionId != null ? "Ready" : null;
                }

                @Override
                public String getSessionId() {
                    return sessionId;
                }

                @Override
                public boolean getWasLaunched() {
                    return launched;
                }

                @Override
                public Status getStatus() {
                    return status;
                }
            });
        }
    }
}
