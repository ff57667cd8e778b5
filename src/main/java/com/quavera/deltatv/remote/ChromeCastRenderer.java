/*
 * Drives playback on a Cast receiver for the rendering service. A device passed to
 * onDeviceSelected builds and connects a GoogleApiClient, whose onConnected callback either
 * launches the receiver app or rejoins a stored session. onApplicationConnected then registers the
 * custom and media message channels, makes this renderer active and stores the session id.
 * Playback, seek and volume commands go through the RemoteMediaPlayer and the Cast API only while
 * a client exists, and most report on the event bus. Stored session and route ids let
 * reconnectSessionIfPossible find the route again and poll for the connection, and teardown is the
 * shared exit that stops the app and clears the service's renderer.
 */
package com.quavera.deltatv.remote;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.media.MediaRouter;
import android.util.Log;

import com.quavera.deltatv.Events;
import com.quavera.deltatv.MainApplication;
import com.quavera.deltatv.Settings;
import com.quavera.deltatv.data.Program;
import com.quavera.deltatv.data.VodChannel;
import com.quavera.deltatv.exception.NoConnectionException;
import com.quavera.deltatv.exception.TransientNetworkDisconnectionException;
import com.quavera.deltatv.service.RenderingService;
import com.quavera.deltatv.util.EventBus;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.List;

/**
 * Also serves as the client's connection and failure listener: onDeviceSelected passes this same
 * instance to both when it builds the GoogleApiClient, so the callbacks below run on this object.
 */
public class ChromeCastRenderer implements Renderer,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Settings keys for the last receiver session; canConsiderSessionRecovery needs both present,
	 * and onDeviceSelected(null) erases them unless the connection was only suspended.
	 */
	private static final String PREFS_KEY_SESSION_ID = "session-id";
	private static final String PREFS_KEY_ROUTE_ID = "route-id";

	// Cast receiver application id
	private static final String RECEIVER_APP_ID = "YOUR_CAST_APP_ID";

	private String LOG_TAG = ChromeCastRenderer.class.getSimpleName();

	/**
	 * Source of the active program or VOD channel to load, and the target for active renderer,
	 * play/pause flags and playhead updates.
	 */
	private RenderingService service;
	private EventBus eb;
	private MainApplication app;
	private Settings settings;

	/**
	 * Passed into the CastOptions in onDeviceSelected; its callbacks only log, except for receiver
	 * app disconnection, which runs teardown.
	 */
	private Cast.Listener mCastClientListener;
	/**
	 * Set in onApplicationConnected and cleared by teardown; only while it is true does teardown
	 * stop the receiver app and remove both message channels.
	 */
	private boolean mApplicationStarted;

	/**
	 * Written by onDeviceSelected and setSelectedDevice; null means no device, and both teardown
	 * and onConnectionFailed reset it to null.
	 */
	private CastDevice mSelectedCastDevice;
	/**
	 * Built in onDeviceSelected for the selected device and set to null by teardown; most commands
	 * silently do nothing while it is null.
	 */
	private GoogleApiClient mApiClient;

	private MediaRouter mMediaRouter;
	/**
	 * Created by attachDataChannel each time an application connects; teardown unregisters its
	 * namespace and clears it.
	 */
	private CastChannel mCastChannel;
	/**
	 * Built in the constructor, but detachMediaChannel sets it to null, after which
	 * attachMediaChannel builds a fresh one with the same listeners.
	 */
	private RemoteMediaPlayer mRemoteMediaPlayer;

	/**
	 * Local copy of the receiver's player state as MediaStatus constants; updateStatus copies
	 * receiver reports into it and play() moves it from IDLE to BUFFERING itself.
	 */
	private int mPlaybackState;
	/**
	 * Set by onConnectionSuspended; the next onConnected clears it and returns early, and while it
	 * is set onDeviceSelected(null) keeps the stored session info.
	 */
	private boolean isConnectionSuspended;

	/**
	 * Kept only on this side in the range 0.0 to 1.0; volumeUp and volumeDown step from it, and
	 * receiver volume reports do not update it.
	 */
	private double currentVolume = 1.0; // default chromecast volume

	/**
	 * Decides whether onConnected joins a stored session or launches a new one, and how connection
	 * failures and dialog cancels are treated.
	 */
	private ReconnectionStatus mReconnectionStatus = ReconnectionStatus.INACTIVE;
	
    /**
     * Polling task started by reconnectSessionIfPossible; onApplicationConnected ends it through
     * cancelReconnectionTask once the session is joined.
     */
    private AsyncTask<Void, Integer, Integer> mReconnectionTask;

	/**
	 * STARTED when the stored route was not found, IN_PROGRESS while a stored session is being
	 * joined, FINALIZE once its route is selected again, INACTIVE otherwise.
	 */
	public enum ReconnectionStatus {
		STARTED, IN_PROGRESS, FINALIZE, INACTIVE
	};

	/**
	 * Nothing connects here; a client exists only after onDeviceSelected is called with a non-null
	 * device.
	 */
	public ChromeCastRenderer(RenderingService service, EventBus eb,
			MainApplication app, Settings settings) {
		this.service = service;
		this.eb = eb;
		this.app = app;
		this.settings = settings;

		// Starting at IDLE makes the first play() dispatch CHROME_CAST_SESSION_STARTED rather than
		// calling the player.
		mPlaybackState = MediaStatus.PLAYER_STATE_IDLE;

		// Taken from the application context; used to look up stored route ids and to fall back to
		// the default route after failures.
		mMediaRouter = MediaRouter.getInstance(app);

		// Initialize clients
		mCastClientListener = new Cast.Listener() {

			@Override
			public void onApplicationStatusChanged() {
				// The status query runs inside a callback, so an IllegalStateException from the
				// client is caught and logged instead of escaping.
				try {
					if (mApiClient != null) {
						Log.d(LOG_TAG, "onApplicationStatusChanged: "
								+ Cast.CastApi.getApplicationStatus(mApiClient));
					}
				} catch (IllegalStateException e) {
					Log.e(LOG_TAG, "Problem occurred with media during loading",
							e);
				}
			}

			@Override
			public void onVolumeChanged() {
				try {
					if (mApiClient != null) {
						Log.d(LOG_TAG, "onVolumeChanged: "
								+ Cast.CastApi.getVolume(mApiClient));
					}
				} catch (IllegalStateException e) {
					Log.e(LOG_TAG, "Problem occurred with media during loading",
							e);
				}
			}

			@Override
			public void onApplicationDisconnected(int statusCode) {
				// A receiver-side app disconnect gets the full local cleanup, including the
				// disconnect event on the bus.
				teardown();
			}
		};

		// Created up front so loadMedia and the commands have a player; its namespace is only
		// registered with the client later in attachMediaChannel.
		mRemoteMediaPlayer = new RemoteMediaPlayer();

		// Every receiver status message funnels into updateStatus, which keeps mPlaybackState
		// current.
		mRemoteMediaPlayer
				.setOnStatusUpdatedListener(new RemoteMediaPlayer.OnStatusUpdatedListener() {
					@Override
					public void onStatusUpdated() {
						updateStatus();
					}
				});

		mRemoteMediaPlayer
				.setOnMetadataUpdatedListener(new RemoteMediaPlayer.OnMetadataUpdatedListener() {
					@Override
					public void onMetadataUpdated() {
					}
				});
	}

	/**
	 * Copies the receiver's player state into mPlaybackState and returns early while the player
	 * holds no media status yet. For example, a report of PAUSED while the local state is PLAYING
	 * sets it to PAUSED; a state outside the four cases below leaves it unchanged.
	 */
	private void updateStatus() {
		if (mRemoteMediaPlayer != null
				&& mRemoteMediaPlayer.getMediaStatus() == null)
			return;

		int status = mRemoteMediaPlayer.getMediaStatus().getPlayerState();
		Log.d(LOG_TAG, "onRemoteMediaPlayerStatusUpdated(), status: " + status);

		switch (status) {
		case MediaStatus.PLAYER_STATE_PLAYING:
			if (this.mPlaybackState != MediaStatus.PLAYER_STATE_PLAYING) {
				this.mPlaybackState = MediaStatus.PLAYER_STATE_PLAYING;
			}
			break;

		case MediaStatus.PLAYER_STATE_PAUSED:
			if (this.mPlaybackState != MediaStatus.PLAYER_STATE_PAUSED) {
				this.mPlaybackState = MediaStatus.PLAYER_STATE_PAUSED;
			}
			break;

		case MediaStatus.PLAYER_STATE_IDLE:
			this.mPlaybackState = MediaStatus.PLAYER_STATE_IDLE;
			break;

		case MediaStatus.PLAYER_STATE_BUFFERING:
			if (this.mPlaybackState != MediaStatus.PLAYER_STATE_BUFFERING) {
				this.mPlaybackState = MediaStatus.PLAYER_STATE_BUFFERING;
			}
			break;
		}
	}

	/**
	 * Connects to whatever device setSelectedDevice stored, without stopping any running app; with
	 * no device stored this takes the disconnect path of onDeviceSelected. Returns false in every
	 * case, since the outcome arrives later through the connection callbacks.
	 */
	@Override
	public boolean link() {
		onDeviceSelected(getSelectedDevice(), false);
		return false;
	}

	/**
	 * Builds a MediaInfo for the url from the active program or VOD channel and loads it on the
	 * receiver; it needs a client and at least one of the two sources.
	 */
	@Override
	public void loadMedia(final String url, String channelName, final boolean autoPlay) {
		MediaMetadata mediaMetadata = new MediaMetadata(
				MediaMetadata.MEDIA_TYPE_MOVIE);
		MediaInfo mediaInfo = null;

		if (mApiClient == null) {
			Log.w(LOG_TAG, "GoogleApiClient is not initialized");
			return;
		}

		if ((service.getActiveProgram() == null)
				&& (service.getActiveVodChannel() == null)) {
			Log.w(LOG_TAG, "No active program or channel found");
			return;
		}

		Program program = service.getActiveProgram();
		VodChannel channel = service.getActiveVodChannel();

		// A program with a uid wins over a VOD channel even when both are set; a program without a
		// uid falls through to the channel branch.
		if ((program != null) && (program.getUid() != null)) {
			// program is live or recorded
			mediaMetadata.putString(MediaMetadata.KEY_TITLE, program.getTitle());
			mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE,
					program.getDescription());
			// Both branches send the url as buffered mp4 with title and description as metadata;
			// DRM data, when flagged, travels as custom data for the receiver.
			MediaInfo.Builder builder = new MediaInfo.Builder(url)
					.setContentType("video/mp4")
					.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
					.setMetadata(mediaMetadata);
			if (program.getIsDrm()) {
				builder.setCustomData(program.getDrmData());
			}
			mediaInfo = builder.build();
		} else if (channel != null) {
			// program is vod
			mediaMetadata.putString(MediaMetadata.KEY_TITLE, channel.getTitle());
			mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE,
					channel.getDescription());
			MediaInfo.Builder builder = new MediaInfo.Builder(url)
					.setContentType("video/mp4")
					.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
					.setMetadata(mediaMetadata);
			if (channel.getIsDrm()) {
				builder.setCustomData(channel.getDrmData());
			}
			mediaInfo = builder.build();
		}

		try {
			// The playhead is kept in seconds and the player takes milliseconds, so 90 s becomes
			// 90000.
			// A VOD channel without a program starts from the beginning.
			long position = (program == null ? 0 : program.getPlayheadPosition())*1000;
			Log.d(LOG_TAG, "Loading remote media player: " + position);
			mRemoteMediaPlayer
					.load(mApiClient, mediaInfo, autoPlay, position)
					.setResultCallback(
							new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
								@Override
								public void onResult(
										RemoteMediaPlayer.MediaChannelResult result) {
									// Only a successful result makes this the active renderer;
									// with autoPlay false the service is marked paused rather than
									// playing. A failed result is not reported anywhere.
									if (result.getStatus().isSuccess()) {
										service.setActiveRenderer(ChromeCastRenderer.this);
										service.setPlaying(autoPlay);
										service.setPaused(!autoPlay);
										Log.d(LOG_TAG,
												"Media loaded successfully");
									}
								}
							});
		} catch (Exception e) {
			// Exceptions thrown while starting the load are logged and swallowed, so the caller
			// gets no sign of failure.
			Log.e(LOG_TAG, "Failed to load remote media", e);
		}
	}

	@Override
	public boolean play() {
		try {
			if (mRemoteMediaPlayer != null) {
				// From idle, nothing is loaded on the receiver, so the player is not called. The
				// state moves to BUFFERING and CHROME_CAST_SESSION_STARTED is dispatched, so a
				// second play() before the receiver reports a new state does not dispatch it again.
				// PLAYING and BUFFERING call nothing.
				switch (mPlaybackState) {
				case MediaStatus.PLAYER_STATE_IDLE:
					mPlaybackState = MediaStatus.PLAYER_STATE_BUFFERING;
					eb.dispatchEvent(Events.CHROME_CAST_SESSION_STARTED);
					break;
				case MediaStatus.PLAYER_STATE_PAUSED:
					Log.d(LOG_TAG, "Remote player play");
					mRemoteMediaPlayer.play(mApiClient);
					break;
				}
				
				// Every command is echoed on the event bus as MOTE_COMMAND_SUCCESS carrying the
				// command, even when the switch above did nothing.
				Message msg = Message.obtain();
				msg.what = Events.MOTE_COMMAND_SUCCESS;
				msg.obj = BooxmoteRenderer.COMMANDS.PLAY;
				eb.dispatchEvent(msg);
			}
		} catch (IllegalStateException e) {
			Log.e(LOG_TAG, "No media Session");
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public boolean pause() {
		try {
			if (mRemoteMediaPlayer != null && mApiClient != null) {
				Log.d(LOG_TAG, "Remote player pause");
				mRemoteMediaPlayer.pause(mApiClient);
				Message msg = Message.obtain();
				msg.what = Events.MOTE_COMMAND_SUCCESS;
				msg.obj = BooxmoteRenderer.COMMANDS.PAUSE;
				eb.dispatchEvent(msg);
			}
		} catch (IllegalStateException e) {
			Log.e(LOG_TAG, "No media Session");
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public boolean stop() {
		try {
			if (mRemoteMediaPlayer != null && mApiClient != null) {
				Log.d(LOG_TAG, "Remote media player stop");
				mRemoteMediaPlayer.stop(mApiClient);
				Message msg = Message.obtain();
				msg.what = Events.MOTE_COMMAND_SUCCESS;
				msg.obj = BooxmoteRenderer.COMMANDS.STOP;
				eb.dispatchEvent(msg);
			}
		} catch (IllegalStateException e) {
			Log.e(LOG_TAG, "Caught Illegal State onStop()", e);
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public boolean seek(long seconds) {
		try {
			if (mRemoteMediaPlayer != null && mApiClient != null) {
				long time = mRemoteMediaPlayer.getApproximateStreamPosition()
						+ (seconds * 1000);
				Log.d(LOG_TAG, "Seek to seconds(" + seconds + "): " + time);
				mRemoteMediaPlayer.seek(mApiClient, time);
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "Caught Illegal State seek()", e);
			return false;
		}
		return true;
	}

	@Override
	public boolean seekTo(long time) {
		try {
			if (mRemoteMediaPlayer != null && mApiClient != null) {
				Log.d(LOG_TAG, "Seek to position(" + time + ")");
				mRemoteMediaPlayer.seek(mApiClient, time * 1000);
			}
		} catch (IllegalStateException e) {
			Log.e(LOG_TAG, "Caught Illegal State seek()", e);
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public void getPlayHead() {
		if (mRemoteMediaPlayer != null) {
			try {
				switch (service.getCurrentProgramType()) {
				case RECORDING:
					if ((service.getActiveProgram() != null)
							&& (mRemoteMediaPlayer.getMediaInfo() != null)
							&& (mRemoteMediaPlayer.getMediaInfo().getMetadata() != null)
							&& mRemoteMediaPlayer
									.getMediaInfo()
									.getMetadata()
									.getString(
											MediaMetadata.KEY_TITLE)
									.equalsIgnoreCase(
											service.getActiveProgram()
													.getTitle())) {
						// The cast applies before the division, so 125400 ms becomes 125 seconds,
						// with the fraction dropped.
						int playHead = (int) mRemoteMediaPlayer
								.getApproximateStreamPosition() / 1000;
						service.setPlayhead(playHead);
					}
					break;
				case VOD_PROGRAM:
					if ((service.getActiveProgram() != null)
							&& (mRemoteMediaPlayer.getMediaInfo() != null)
							&& (mRemoteMediaPlayer.getMediaInfo().getMetadata() != null)
							&& mRemoteMediaPlayer
									.getMediaInfo()
									.getMetadata()
									.getString(
											MediaMetadata.KEY_TITLE)
									.equalsIgnoreCase(
											service.getActiveProgram()
													.getTitle())) {
						int playHead = (int) mRemoteMediaPlayer
								.getApproximateStreamPosition() / 1000;
						service.setVodProgramPlayhead(playHead);
					}
					break;
				default:
					break;
				}
			} catch (IllegalStateException e) {
				Log.e(LOG_TAG, "Failed to get playHead", e);
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "Failed to get playHead", e);
				e.printStackTrace();
			}
		}
	}

	@Override
	public void volumeUp() {
		if (mRemoteMediaPlayer != null && mApiClient != null) {
			try {
				toggleMute(false);
				// Already at the top, 1.0 is sent again so the receiver matches the local value.
				if (currentVolume >= 1.0) {
					Cast.CastApi.setVolume(mApiClient, 1.0);
					this.currentVolume = 1.0;
				} else {
					double volume = Math.min(1.0, currentVolume + MainApplication.VOLUME_INCREMENT);
					Cast.CastApi.setVolume(mApiClient, volume);
					this.currentVolume = volume;
				}
				Message msg = Message.obtain();
				msg.what = Events.MOTE_COMMAND_SUCCESS;
				msg.obj = BooxmoteRenderer.COMMANDS.VOLUME_UP;
				eb.dispatchEvent(msg);
			} catch (IllegalStateException e) {
				Log.e(LOG_TAG, "Failed to volume up", e);
				// Any failure to change the volume is reported as MOTE_COMMAND_FAIL.
				eb.dispatchEvent(Events.MOTE_COMMAND_FAIL);
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "Failed to volume up", e);
				eb.dispatchEvent(Events.MOTE_COMMAND_FAIL);
			} catch (IOException e) {
				Log.e(LOG_TAG, "Failed to volume up", e);
				eb.dispatchEvent(Events.MOTE_COMMAND_FAIL);
			}
		}
	}

	@Override
	public void volumeDown() {
		if (mRemoteMediaPlayer != null && mApiClient != null) {
			try {
				toggleMute(false);
				if (currentVolume <= 0.0) {
					Cast.CastApi.setVolume(mApiClient, 0.0);
					this.currentVolume = 0.0;
				} else {
					double volume = Math.max(0.0, currentVolume - MainApplication.VOLUME_INCREMENT);
					Cast.CastApi.setVolume(mApiClient, volume);
					this.currentVolume = volume;
				}
				Message msg = Message.obtain();
				msg.what = Events.MOTE_COMMAND_SUCCESS;
				msg.obj = BooxmoteRenderer.COMMANDS.VOLUME_DOWN;
				eb.dispatchEvent(msg);
			} catch (IllegalStateException e) {
				Log.e(LOG_TAG, "Failed to volume down", e);
				eb.dispatchEvent(Events.MOTE_COMMAND_FAIL);
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "Failed to volume down", e);
				eb.dispatchEvent(Events.MOTE_COMMAND_FAIL);
			} catch (IOException e) {
				Log.e(LOG_TAG, "Failed to volume down", e);
				eb.dispatchEvent(Events.MOTE_COMMAND_FAIL);
			}
		}
	}

	@Override
	public void toggleMute(boolean enable) {
		if (mRemoteMediaPlayer != null && mApiClient != null) {
			try {
				Log.d(LOG_TAG, "Remote media set mute");
				Cast.CastApi.setMute(mApiClient, enable);

				Message msg = Message.obtain();
				msg.what = Events.MOTE_COMMAND_SUCCESS;
				if (enable)
					msg.obj = BooxmoteRenderer.COMMANDS.MUTE;
				else
					msg.obj = BooxmoteRenderer.COMMANDS.UNMUTE;
				eb.dispatchEvent(msg);
			} catch (IllegalStateException e) {
				Log.e(LOG_TAG, "Illegal State in toggleMute()", e);
				eb.dispatchEvent(Events.MOTE_COMMAND_FAIL);
			} catch (IOException e) {
				Log.e(LOG_TAG, "Illegal State in toggleMute()", e);
				eb.dispatchEvent(Events.MOTE_COMMAND_FAIL);
			}
		}
	}

	@Override
	public boolean resume() {
		return false;
	}

	@Override
	public void resumeSession() {
		reconnectSessionIfPossible(app, false, 1);
	}

	@Override
	public void unlink() {
		teardown();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		mSelectedCastDevice = null;

		if (mMediaRouter != null) {
			mMediaRouter.selectRoute(mMediaRouter.getDefaultRoute());
		}
	}

	@Override
    public void onConnected(Bundle connectionHint) {
        Log.d(LOG_TAG, "onConnected() reached with prior suspension: " + isConnectionSuspended);

        if (isConnectionSuspended) {
            //we suspended the connection
            isConnectionSuspended = false;
            return;
        }
        if (!isConnected()) {
            // If the client is not connected during a reconnection, the attempt is abandoned: the
            // status becomes INACTIVE and nothing is joined or launched.
            if (mReconnectionStatus == ReconnectionStatus.IN_PROGRESS) {
                mReconnectionStatus = ReconnectionStatus.INACTIVE;
                return;
            }
            try {
                checkConnectivity();
            } catch (TransientNetworkDisconnectionException e) {
                e.printStackTrace();
            } catch (NoConnectionException e) {
                e.printStackTrace();
            }
        }

        if (mReconnectionStatus == ReconnectionStatus.IN_PROGRESS) {
            Log.d(LOG_TAG, "Attempting to join a previously interrupted session...");

            // The session id saved by an earlier onApplicationConnected is what lets
            // joinApplication rejoin the running receiver session.
            String sessionId = settings.getStoredStringPreference(PREFS_KEY_SESSION_ID,null);

            Log.d(LOG_TAG, "joinApplication() -> start");

            Cast.CastApi.joinApplication(mApiClient, RECEIVER_APP_ID,
                    sessionId).setResultCallback(
                        new ResultCallback<Cast.ApplicationConnectionResult>() {
                            @Override
                            public void onResult(Cast.ApplicationConnectionResult result) {
                                if (result.getStatus().isSuccess()) {
                                    Log.d(LOG_TAG, "joinApplication() -> success");
                                    onApplicationConnected(result.getApplicationMetadata(),
                                            result.getApplicationStatus(), result.getSessionId(),
                                            result.getWasLaunched());
                                } else {
                                    Log.d(LOG_TAG, "joinApplication() -> failure");
                                    onApplicationConnectionFailed(result.getStatus().getStatusCode());
                                }
                            }
                        });
        } else {
        	try {
            //launching Cast Receiver App
        	Cast.CastApi.launchApplication(mApiClient, RECEIVER_APP_ID, false).
            setResultCallback(
                new ResultCallback<Cast.ApplicationConnectionResult>() {
                    @Override
                    public void onResult(Cast.ApplicationConnectionResult result) {
                        if (result.getStatus().isSuccess()) {
                            Log.d(LOG_TAG, "launchApplication() -> success result");
                            onApplicationConnected(result.getApplicationMetadata(),
                                    result.getApplicationStatus(), result.getSessionId(),
                                    result.getWasLaunched());
                        } else {
                            Log.d(LOG_TAG, "launchApplication() -> failure result");
                            onApplicationConnectionFailed(result.getStatus().getStatusCode());
                        }
                    }
            });
        	} catch (Exception e) {
        		Log.e(LOG_TAG, "Failed to launch application", e);
        	}
        }
	}

	/**
	 * Registers a fresh CastChannel for its namespace on the current client; returns false when
	 * registration throws, which also keeps CHROMECAST_STREAM_URL from being dispatched.
	 */
	public boolean attachDataChannel() {
		// Start our channel.
		mCastChannel = new CastChannel();
		try {
			Cast.CastApi.setMessageReceivedCallbacks(
					mApiClient,
					mCastChannel.getNamespace(), mCastChannel);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception while creating channel", e);
			return false;
		}
		return true;
	}

	/**
	 * Rebuilds the player if detachMediaChannel cleared it, then registers it for its own
	 * namespace so receiver status messages reach updateStatus; returns false when registration
	 * throws.
	 */
	private boolean attachMediaChannel()
            throws TransientNetworkDisconnectionException, NoConnectionException {
        Log.d(LOG_TAG, "attachMedia()");

        checkConnectivity();

        if (mRemoteMediaPlayer == null) {
            mRemoteMediaPlayer = new RemoteMediaPlayer();

            mRemoteMediaPlayer.setOnStatusUpdatedListener(
                    new RemoteMediaPlayer.OnStatusUpdatedListener() {
                        @Override
                        public void onStatusUpdated() {
                            Log.d(LOG_TAG, "RemoteMediaPlayer::onStatusUpdated() is reached");
                            updateStatus();
                        }
                    });

            mRemoteMediaPlayer.setOnMetadataUpdatedListener(
                    new RemoteMediaPlayer.OnMetadataUpdatedListener() {
                        @Override
                        public void onMetadataUpdated() {
                        }
                    });
        }

        try {
            Log.d(LOG_TAG, "Registering MediaChannel namespace");
            Cast.CastApi.setMessageReceivedCallbacks(mApiClient,
                    mRemoteMediaPlayer.getNamespace(),
                    mRemoteMediaPlayer);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to set up media channel", e);
            return false;
        }
        return true;
    }

	@Override
	public void onConnectionSuspended(int i) {
		isConnectionSuspended = true;
	}

	/**
	 * Custom message channel with a fixed namespace; incoming messages are only logged.
	 */
	class CastChannel implements Cast.MessageReceivedCallback {

		/**
		 * @return custom namespace
		 */
		public String getNamespace() {
			return "urn:x-cast:com.example.custom";
		}

		/**
		 * Receive message from the receiver app
		 */
		@Override
		public void onMessageReceived(CastDevice castDevice, String namespace,
				String message) {
			Log.d(LOG_TAG, "onMessageReceived: " + message);
		}
	}

	/**
	 * Only stores the device; link() is what starts the connection.
	 */
	public void setSelectedDevice(CastDevice device) {
		mSelectedCastDevice = device;
	}

	public CastDevice getSelectedDevice() {
		return mSelectedCastDevice;
	}

	public boolean isConnected() {
		// True only when a client exists and reports itself connected.
		return (mApiClient != null) && (mApiClient.isConnected());
	}

	public void stopApplication()
            throws IllegalStateException, IOException,
            TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        Cast.CastApi.stopApplication(mApiClient).setResultCallback(
                new ResultCallback<Status>() {

                    @Override
                    public void onResult(Status result) {
                        if (result.isSuccess()) {
                            Log.d(LOG_TAG, "stopApplication successful");
                        } else {
                            Log.e(LOG_TAG, "stopApplication  failed");
                        }
                    }
                });
    }

	public void checkConnectivity()
            throws TransientNetworkDisconnectionException, NoConnectionException {
        isConnected();
    }

	/**
	 * Unregisters the media namespace, then sets the player to null even when removal failed;
	 * commands that check for null do nothing until attachMediaChannel builds a new one.
	 */
	private void detachMediaChannel() {
		Log.d(LOG_TAG, "trying to detach media channel");

		if (mRemoteMediaPlayer != null) {
			if (Cast.CastApi != null) {
				try {
					Cast.CastApi.removeMessageReceivedCallbacks(mApiClient,
							mRemoteMediaPlayer.getNamespace());
				} catch (IOException e) {
					Log.e(LOG_TAG, "Failed to detach media channel", e);
				} catch (IllegalStateException e) {
					Log.e(LOG_TAG, "Failed to detach media channel due to illegal state", e);
					e.printStackTrace();
				}
			}
			mRemoteMediaPlayer = null;
		}
	}

	/**
	 * The receiver app is stopped and both channels removed only when the app was started and the
	 * client is still connected; otherwise a connected client is disconnected and dropped. The
	 * device, active renderer and saved program are cleared and CHROME_CAST_DEVICE_DISCONNECTED is
	 * dispatched in every case.
	 */
	private void teardown() {
		if (mApiClient != null) {
			if (mApplicationStarted) {
				if (mApiClient.isConnected()) {
					try {
						Cast.CastApi.stopApplication(mApiClient)
								.setResultCallback(
										new ResultCallback<Status>() {
											@Override
											public void onResult(Status result) {
												if (!result.isSuccess()) {
													Log.d(LOG_TAG,
															"stopApplication -> onResult: stopping application failed");
												} else {
													Log.d(LOG_TAG,
															"stopApplication -> onResult Stopped application successfully");
												}
											}
										});
						// The custom channel is removed before the media channel; an IOException
						// here skips detachMediaChannel, leaving the player in place.
						if (mCastChannel != null) {
							Cast.CastApi.removeMessageReceivedCallbacks(
									mApiClient, mCastChannel.getNamespace());
							mCastChannel = null;
						}
						detachMediaChannel();
					} catch (IOException e) {
						Log.e(LOG_TAG, "Exception while removing channel", e);
					} catch (IllegalStateException e) {
						Log.e(LOG_TAG, "Problem occurred with media during loading", e);
						e.printStackTrace();
					}
					// Disconnects right after issuing the stop request; the stop result arrives
					// asynchronously and is only logged.
					mApiClient.disconnect();
				}
				mApplicationStarted = false;
			} else if (mApiClient.isConnected()) {
				mApiClient.disconnect();
			}
			// The client is always dropped, so a later device selection builds a new one.
			mApiClient = null;
		}
		mSelectedCastDevice = null;
		service.setActiveRenderer(null);
		service.clearSavedProgram();
		eb.dispatchEvent(Events.CHROME_CAST_DEVICE_DISCONNECTED);
	}

	


    /************************************************************************************************
      * CastDevice Reconnection 														    		  *
      ************************************************************************************************/

    /**
     * @return the mReconnectionStatus
     */
    public ReconnectionStatus getReconnectionStatus() {
        return mReconnectionStatus;
    }

    public final void setReconnectionStatus(ReconnectionStatus reconnectionStatus) {
        // Lets outside code set the state, for instance before starting a connection that
        // onConnected should treat as a rejoin.
        this.mReconnectionStatus = reconnectionStatus;
    }

    public final boolean canConsiderSessionRecovery() {
        // True only when both the session id and the route id are stored.
        String sessionId = settings.getStoredStringPreference(PREFS_KEY_SESSION_ID,null);
        String routeId = settings.getStoredStringPreference(PREFS_KEY_ROUTE_ID,null);
        if (sessionId != null && routeId != null) {
            Log.d(LOG_TAG, "Found session info in the preferences, so "
                    + "proceed with an attempt to reconnect if possible");
            return true;
        }
        return false;
    }

    private void reconnectSessionIfPossibleInternal(MediaRouter.RouteInfo routeInfo) {
        // Sets IN_PROGRESS before connecting so onConnected joins the stored session instead of
        // launching. The device comes from the route's extras; when none is there, the status
        // stays IN_PROGRESS and no client is built.
        if (isConnected()) {
            return;
        }
        String sessionId = settings.getStoredStringPreference(PREFS_KEY_SESSION_ID,null);
        String routeId = settings.getStoredStringPreference(PREFS_KEY_ROUTE_ID,null);

        Log.d(LOG_TAG, "reconnectSessionIfPossible() Retrieved from preferences: "
                + "sessionId=" + sessionId + ", routeId=" + routeId);
        if (sessionId == null || routeId == null) {
            return;
        }

        mReconnectionStatus = ReconnectionStatus.IN_PROGRESS;

        //initialized the selected device with the acquired session info
        CastDevice device = CastDevice.getFromBundle(routeInfo.getExtras());
        if (device != null) {
            Log.d(LOG_TAG, "trying to acquire Cast Client for " + device);
            onDeviceSelected(device, false);
        }

    }

    /**
     * Cancels the ongoing reconnection attempt, if there is one.
     */
    public void cancelReconnectionTask() {
        // cancel(true) also interrupts the task's sleep; a task that is finished or already
        // cancelled is left alone.
        Log.d(LOG_TAG, "cancelling reconnection task");
        if (mReconnectionTask != null && !mReconnectionTask.isCancelled()) {
            mReconnectionTask.cancel(true);
        }
    }

    /**
     * @param reconnectionTimeoutInSeconds - will cancel the discovery after the specified interval
     */
    public void reconnectSessionIfPossible(final Context context, final boolean showDialog, final int reconnectionTimeoutInSeconds) {

        if (isConnected()) {
            //we have already a connection
            return;
        }
        String routeId = settings.getStoredStringPreference(PREFS_KEY_ROUTE_ID,null);
        boolean couldPotentiallyReconnect = canConsiderSessionRecovery();
        if (!couldPotentiallyReconnect) {
            return;
        }
        List<MediaRouter.RouteInfo> infos = mMediaRouter.getRoutes();
        MediaRouter.RouteInfo routeInfo = null;
        if (infos != null && !infos.isEmpty()) {
            for (MediaRouter.RouteInfo r : infos) {
                if (r.getId().equals(routeId)) {
                    routeInfo = r;
                    break;
                }
            }
        }
        if (routeInfo == null) {
            // The stored route is not among current routes: status becomes STARTED and
            // onDeviceSelected(null) clears stored ids, unless suspended, and tears down before
            // the disconnect event is dispatched.
            mReconnectionStatus = ReconnectionStatus.STARTED;
            onDeviceSelected(null, false);
            eb.dispatchEvent(Events.CHROME_CAST_DEVICE_DISCONNECTED);
            return;
        }

        reconnectSessionIfPossibleInternal(routeInfo);
        
        // Polls once per second for up to reconnectionTimeoutInSeconds passes. A connection is
        // checked only at the start of a pass, so a timeout of 3 checks at about 0, 1 and 2
        // seconds and gives up at about 3, unless onApplicationConnected cancelled it on joining the
        // session. Once cancelled, AsyncTask calls onCancelled instead of onPostExecute, so only a
        // run that reached the end handles FAILED.
        mReconnectionTask = new AsyncTask<Void, Integer, Integer> () {
                
                // Created only when showDialog is set, so every use checks for null first.
                private ProgressDialog dlg;
                // Result codes of doInBackground; onPostExecute acts on FAILED only.
                private final int SUCCESS = 1;
                private final int FAILED = 2;

                /*
                 * (non-Javadoc)
                 * @see android.os.AsyncTask#onCancelled()
                 */
                @Override
                protected void onCancelled() {
                    if (dlg != null) {
                        dlg.dismiss();
                    }
                    super.onCancelled();
                };

                /*
                 * (non-Javadoc)
                 * @see android.os.AsyncTask#onPreExecute()
                 */
                @Override
                protected void onPreExecute() {
                    if (!showDialog) {
                        return;
                    }
                    dlg = new ProgressDialog(context);
                    dlg.setMessage(context.getString(nl.delta.android.tv.R.string.session_reconnection_attempt));
                    dlg.setIndeterminate(true);
                    dlg.setCancelable(true);
                    // Back-press cancel and the Cancel button both end the attempt: an active
                    // status drops the device through onDeviceSelected(null), the status ends
                    // INACTIVE, and the task is cancelled.
                    dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            switch (mReconnectionStatus) {
                            case STARTED:
                            case IN_PROGRESS:
                            case FINALIZE:
                                mReconnectionStatus = ReconnectionStatus.INACTIVE;
                                onDeviceSelected(null, false);
                                break;
                            default:
                                break;
                            }
                            mReconnectionStatus = ReconnectionStatus.INACTIVE;
                            if (dlg != null) {
                                dlg.dismiss();
                            }
                            mReconnectionTask.cancel(true);
                        }
                    });
                    dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (mReconnectionStatus) {
                                    case STARTED:
                                    case IN_PROGRESS:
                                    case FINALIZE:
                                        mReconnectionStatus = ReconnectionStatus.INACTIVE;
                                        onDeviceSelected(null, false);
                                        break;
                                    default:
                                        break;
                                    }
                                    mReconnectionStatus = ReconnectionStatus.INACTIVE;
                                    if (dlg != null) {
                                        // cancel() fires the cancel listener above as well; by
                                        // then the status is INACTIVE, so that pass only dismisses
                                        // the dialog and cancels the task again.
                                        dlg.cancel();
                                    }
                                    mReconnectionTask.cancel(true);
                                }

                            });
                    dlg.show();
                }

                /*
                 * (non-Javadoc)
                 * @see android.os.AsyncTask#doInBackground(Params[])
                 */
                @Override
                protected Integer doInBackground(Void... params) {
                    for (int i = 0; i < reconnectionTimeoutInSeconds; i++) {

                        if (mReconnectionTask.isCancelled()) {
                            if (dlg != null) {
                                dlg.dismiss();
                            }
                            return SUCCESS;
                        }
                        try {
                            if (isConnected()) {
                                // cancel(true) interrupts the sleep below; the exception is
                                // swallowed and the next pass sees the cancellation and returns.
                                cancel(true);
                            }
                            Thread.sleep(1 * 1000);
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                    return FAILED;
                }

                /*
                 * (non-Javadoc)
                 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
                 */
                @Override
                protected void onPostExecute(Integer result) {
                    if (showDialog && dlg != null) {
                        dlg.dismiss();
                    }
                    // Timed out without a connection: the device is dropped, which clears stored
                    // session info and tears down the client.
                    if (result != null && result.intValue() == FAILED) {
                        mReconnectionStatus = ReconnectionStatus.INACTIVE;
                        onDeviceSelected(null, false);
                    }
                }
        };
        mReconnectionTask.execute();
    }

    /**
     * Handles a device selection.
     * 
     * @param device
     * @param stopAppWhenDeviceIsUnselected This flag controls whether the
     * receiver application should be stopped when no device is selected.
     */
    public void onDeviceSelected(CastDevice device, boolean stopAppWhenDeviceIsUnselected) {
        // With no device the connection is ended; with a device, a client is created or
        // reconnected and onConnected follows asynchronously.
        mSelectedCastDevice = device;
        if (mSelectedCastDevice == null) {
            // Disconnect and remove session info from preferences if not
            // temporarily suspended.
            if (!isConnectionSuspended) {
                settings.storePreference(PREFS_KEY_SESSION_ID,null);
                settings.storePreference(PREFS_KEY_ROUTE_ID,null);
                settings.storePreference(Settings.ACTIVE_RENDERER,null);
            }
            isConnectionSuspended = false;
            try {
                if (isConnected() && stopAppWhenDeviceIsUnselected) {
                    Log.d(LOG_TAG, "Calling stopApplication");
                    stopApplication();
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Failed to stop the application after disconecting route", e);
            }
            // Drops the client, clears the selected device, active renderer and saved program, and
            // dispatches CHROME_CAST_DEVICE_DISCONNECTED.
            teardown();
            if (mApiClient != null) {
                Log.d(LOG_TAG, "Trying to disconnect");
                mApiClient.disconnect();
                if (mMediaRouter != null) {
                    mMediaRouter.selectRoute(mMediaRouter.getDefaultRoute());
                }
                mApiClient = null;
            }
        } else {
            if (mApiClient == null) {
                Log.d(LOG_TAG, "acquiring a conenction to Google Play services for " + mSelectedCastDevice);
                // The client is tied to this device and listener, with this object as both
                // connection and failure callback; connect() returns at once.
                Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions.builder(mSelectedCastDevice, mCastClientListener);
                mApiClient = new GoogleApiClient.Builder(app).addApi(Cast.API, apiOptionsBuilder.build()).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
                mApiClient.connect();
            } else if (!mApiClient.isConnected()) {
                mApiClient.connect();
            }
        }

    }

    void onApplicationConnected(ApplicationMetadata appMetadata, String applicationStatus,
            String sessionId, boolean wasLaunched) {
        Log.d(LOG_TAG, "onApplicationConnected() reached with sessionId: "
                + sessionId + ", and mReconnectionStatus=" + mReconnectionStatus);
        // During reconnection the stored route is selected again so the media router reflects the
        // recovered device. FINALIZE records that the route was found, and the joined session ends
        // the reconnection task so that its timeout does not drop the session.
        if (mReconnectionStatus == ReconnectionStatus.IN_PROGRESS) {
            List<MediaRouter.RouteInfo> routes = mMediaRouter.getRoutes();
            if (routes != null) {
                String id = settings.getStoredStringPreference(PREFS_KEY_ROUTE_ID,null);

                for (MediaRouter.RouteInfo route : routes) {
                    if (id.equals(route.getId())) {
                        Log.d(LOG_TAG, "Found the correct route during reconnection attempt");
                        mReconnectionStatus = ReconnectionStatus.FINALIZE;
                        cancelReconnectionTask();
                        mMediaRouter.selectRoute(route);
                        break;
                    }
                }
            }
        }
        try {
            // CHROMECAST_STREAM_URL is dispatched only when both the custom channel and the media
            // channel were registered. The renderer is made active and the session id is stored
            // either way.
            if (attachDataChannel() && attachMediaChannel()) {
            	eb.dispatchEvent(Events.CHROMECAST_STREAM_URL);
            }

            service.setActiveRenderer(this);

            // Set on both launch and rejoin, so teardown will stop the receiver app in either
            // case.
            mApplicationStarted = true;

            // Only the session id is written here; recovery also needs a route id stored under
            // PREFS_KEY_ROUTE_ID.
            settings.storePreference(PREFS_KEY_SESSION_ID,sessionId);
            settings.storePreference(Settings.ACTIVE_RENDERER,"Chromecast");

            // The reply is not used here; the player's status listener is what brings the receiver
            // state into updateStatus.
            mRemoteMediaPlayer.requestStatus(mApiClient).setResultCallback(
                    new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                        @Override
                        public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                        }
                    });

        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to attach media/data channel due to network issues", e);
        }
    }

    /**
     * During a reconnection only errorCode 2005 drops the device at once; other codes return and
     * leave the polling task to time out. Outside reconnection, the device is dropped, the started
     * flag cleared and the default route selected.
     */
    public void onApplicationConnectionFailed(int errorCode) {
        Log.d(LOG_TAG, "onApplicationConnectionFailed() reached with errorCode: " + errorCode);
        if (mReconnectionStatus == ReconnectionStatus.IN_PROGRESS) {
            if (errorCode == 2005) {
                mReconnectionStatus = ReconnectionStatus.INACTIVE;
                onDeviceSelected(null, false);
            }
            return;
        }

        onDeviceSelected(null, false);
        mApplicationStarted = false;
        if (mMediaRouter != null) {
            mMediaRouter.selectRoute(mMediaRouter.getDefaultRoute());
        }
    }

}
