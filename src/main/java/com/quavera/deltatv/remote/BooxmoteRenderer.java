/*
 * Drives a remote playback screen over HTTP: each transport action becomes a JSON POST to the
 * configured base URL's command endpoint, tagged with this device's id and the selected screen's
 * uuid. Outcomes are not returned to callers; they arrive later as event-bus messages (command
 * success or failure, playhead received, renderer unlinked). The selected screen is held in
 * rendererScreen and is rebuilt from three stored preferences by restoreActiveScreen, which then
 * checks the server's screen list to see whether it is still online. Commands need that screen to
 * be set first, because sendCommand refuses to send without it. POSTs share one lazily created
 * client, while each GET builds its own.
 */
package com.quavera.deltatv.remote;

import android.annotation.SuppressLint;
import android.os.Message;
import android.util.Log;

import com.quavera.deltatv.Events;
import com.quavera.deltatv.MainApplication;
import com.quavera.deltatv.Settings;
import com.quavera.deltatv.data.Program;
import com.quavera.deltatv.data.Screen;
import com.quavera.deltatv.exception.QvikException;
import com.quavera.deltatv.http.HttpJSONListener;
import com.quavera.deltatv.service.RenderingService;
import com.quavera.deltatv.util.EventBus;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.util.Ln;

public class BooxmoteRenderer implements Renderer {
	/**
	 * Command names sent as the "command" field of the JSON body posted by sendCommand.
	 */
	public static class COMMANDS	{
		public static String PLAY = "play";
		public static String PAUSE = "pause";
		public static String RESUME = "resume";
		public static String STOP = "stop";
		public static String SET_MEDIA = "setmedia";
		public static String SEEK_ABSOLUTE = "seekabsolute";
		public static String SEEK_RELATIVE = "seekrelative";
		public static String SET_MY_NAME = "nop";
		public static String SET_THUMBNAIL = "setthumbnail";
		public static String VOLUME = "volume";
		public static String VOLUME_DOWN = "volumedown";
		public static String VOLUME_UP = "volumeup";
		public static String TOGGLE_MUTE = "toggle-mute";
		public static String MUTE = "mute-on";
		public static String UNMUTE = "mute-off";

		public COMMANDS()	{
		}
	}

	public BooxmoteRenderer(RenderingService service, EventBus eb, MainApplication app, Settings settings) {
		this.service = service;
		this.eb = eb;
		this.app = app;
		this.settings = settings;
	}

	/**
	 * Preference keys for the selected screen; within this class they are only read by
	 * restoreActiveScreen and cleared by clearSavedRenderer.
	 */
	@SuppressWarnings("FieldCanBeLocal")
	private final String ACTIVE_SCREEN_NAME = "active_screen_name";
	@SuppressWarnings("FieldCanBeLocal")
	private final String ACTIVE_SCREEN_UUID = "active_screen_uuid";
	@SuppressWarnings("FieldCanBeLocal")
	private final String ACTIVE_SCREEN_TYPE = "active_screen_type";
	private static final String JSON_CONTENT_TYPE = "application/json";
	/**
	 * Created on first use by sendJson through openClient; closeClient drops it so the next POST
	 * creates a fresh one.
	 */
	private AsyncHttpClient client = null;
	private RenderingService service;
	private EventBus eb;
	/**
	 * The screen that commands target; null until restoreActiveScreen finds both a stored uuid and
	 * name.
	 */
	private Screen rendererScreen = null;
	private MainApplication app;
	private Settings settings;

	/**
	 * Always returns false without contacting the server.
	 */
	@Override
	public boolean link() {
		return false;
	}

	/**
	 * Each transport method refuses to send when the service has no active program, returning
	 * false with no event dispatched.
	 */
	@Override
	public boolean play() {
		if (service.getActiveProgram() == null) return false;

		return sendCommand(null, COMMANDS.PLAY);
	}

	@Override
	public boolean pause() {
		if (service.getActiveProgram() == null) return false;

		return sendCommand(null, COMMANDS.PAUSE);
	}

	@Override
	public boolean resume() {
		// Sends the play command, not the resume command listed in COMMANDS.
		if (service.getActiveProgram() == null) return false;

		return sendCommand(null, COMMANDS.PLAY);
	}

	@Override
	public boolean stop() {
		if (service.getActiveProgram() == null) return false;

		return sendCommand(null, COMMANDS.STOP);
	}
	
    @Override
	public void getPlayHead() {
        requestPlayhead();
	}

	@Override
	public void resumeSession() {
		restoreActiveScreen();
	}

	@Override
	public boolean seek(long amount) {
		// The offset is sent as a string under "amount", so 30 becomes "30".
		JSONObject data = new JSONObject();
		try {
			data.put("amount", ""+amount);
			return sendCommand(data, COMMANDS.SEEK_RELATIVE);
		} catch (JSONException e) {
			Ln.w("Could not perform seek", e);
		}
		// Reached only if building the JSON failed; a queued request returns sendCommand's result
		// instead.
		return false;
	}

	@Override
	public boolean seekTo(long amount) {
		JSONObject data = new JSONObject();
		try {
			data.put("position", ""+amount);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sendCommand(data, COMMANDS.SEEK_ABSOLUTE);
	}

	@Override
	public void toggleMute(boolean isMuted) {
		if (isMuted) {
			sendCommand(null, COMMANDS.MUTE);
		} else {
			sendCommand(null, COMMANDS.UNMUTE);
		}
	}

    /**
     * Returns false when no screen is selected or an id is missing; otherwise true once the
     * request is attempted, with the real outcome arriving later as MOTE_COMMAND_SUCCESS (obj =
     * command name) or MOTE_COMMAND_FAIL.
     */
    public boolean sendCommand(JSONObject json, final String command) {
        // This first check returns without dispatching any event, unlike the fuller check below.
        if (rendererScreen == null)
            return false;
		JSONObject data = (json != null) ? json : new JSONObject();

		try {
			if (rendererScreen == null || service.getMyUuid() == null || command == null) {
				Ln.w("No active screen");
				eb.dispatchEvent(Events.MOTE_COMMAND_FAIL);
				return false;
			} else {
				data.put("myid", service.getMyUuid());
			}
			// Callers' extra fields, such as "position" from seekTo, travel in the same object as
			// these routing fields.
			data.put("uuid", rendererScreen.getUuid());
			data.put("command", command);
			// sendJson overwrites this "myname" with the service's own name or "Android".
			data.put("myname", service.getDeviceName());

			Ln.v("Sending command [" +command+ "]: " + data);

			// A failed request or an error status reaches handleErrorResponse.
			sendJson(String.format("%s/command/", getBaseUrl()), data, new HttpJSONListener() {

            @Override
            public void handleErrorResponse(QvikException exception) {
                Ln.w(exception, "Command [" + command + "] failed");
                eb.dispatchEvent(Events.MOTE_COMMAND_FAIL);
            }

            @Override
            public void handleSuccessJsonResponse(JSONObject json) {
                Ln.d("handleSuccessJsonResponse(): JSON = %s", json);
                String status = null;
                try {
                    status = json.getString("status");
                    // Any status other than "fail", including a missing-but-present value such as
                    // "ok", counts as success; a missing "status" key throws and is reported as
                    // failure.
                    if (status.equals("fail")) {
                        Ln.d("Command [" + command + "] failed");
                        eb.dispatchEvent(Events.MOTE_COMMAND_FAIL);
                    } else {
                        Ln.d("Command [" + command + "] successfully executed");

						Message message = Message.obtain();
						message.what = Events.MOTE_COMMAND_SUCCESS;
						message.obj = command;

						eb.dispatchEvent(message);
                    }
                } catch (JSONException e) {
                    Ln.e(e, "Failed to parse command [" + command + "] response from JSON: " + json);
                    eb.dispatchEvent(Events.MOTE_COMMAND_FAIL);
                }
            }
        });
		} catch (JSONException e) {
			eb.dispatchEvent(Events.MOTE_COMMAND_FAIL);
			Ln.w(e);
		} catch (UnsupportedEncodingException e) {
			eb.dispatchEvent(Events.MOTE_COMMAND_FAIL);
			Ln.w(e);
		}
		
		return true;
	}

    /**
     * Adds identity fields to the body, then posts it; a 200 reply is parsed and passed to
     * handleSuccessJsonResponse, a non-200 reply or transport failure goes to handleErrorResponse.
     */
    private void sendJson(String url, JSONObject json, final HttpJSONListener listener) throws UnsupportedEncodingException {
		if (client == null)
			openClient();
		try {
			if (service.getMyName() != null)
				json.put("myname", service.getMyName());
			else
				json.put("myname", "Android");

			if (service.getMyUuid() != null)
				json.put("myid", service.getMyUuid());
		} catch (JSONException ignored) {
		}
		// The uuid header is sent only when the id is non-null and non-empty; otherwise no headers
		// are passed.
		Header [] headers = (service.getMyUuid() != null && !service.getMyUuid().isEmpty())
			? new Header[] { new BasicHeader("X-Boox-Uuid", service.getMyUuid()) }
			: null;

		client.post(app, url,
			headers,
			new StringEntity(json.toString(), "UTF-8"),
			JSON_CONTENT_TYPE,
			new TextHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					Log.e("Booxmote", throwable.getMessage());
					listener.handleErrorResponse(new QvikException.CommunicationException("Request failed", throwable));
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseString) {
					if (statusCode == 200) {
						try {
							JSONObject json = new JSONObject(responseString);
							listener.handleSuccessJsonResponse(json);
						} catch (JSONException e) {
							Log.w("Booxmote", "Couldn't parse "+responseString);
						}
					} else {
						Log.w("booxmote", "status: "+statusCode);
						listener.handleErrorResponse(new QvikException.ErrorStatusException("Request returned status code: " + statusCode, statusCode, headers, responseString));
					}
				}
			});
	}

	public void closeClient() {
		client = null;
	}

	public void openClient() {
		client = new AsyncHttpClient();
	}

	/**
	 * Builds the set-media payload from the program; without a resolved URL no command is sent at
	 * all.
	 */
	public void sendProgram(Program program, String channelName) {
		Ln.d("sendProgram(): program: %s", program);

		JSONObject data = new JSONObject();
		try {
			data.put("title", program.getTitle());
			data.put("information", program.getDescription());
			data.put("duration", program.getDurationFormatted());
			data.put("channel", channelName);
			data.put("start-position", program.getPlayheadPosition());
			// A program without a uid is sent as "invalid-uid" so the field is always present.
			if (program.getUid() != null)
				data.put("program-uid", program.getUid());
			else
				data.put("program-uid", "invalid-uid");

			// Air dates go through the shared mote date format; a missing date is sent as an empty
			// string.
			if (program.getAirDate() != null)
				data.put("date", MainApplication.moteDateFormat.format(program.getAirDate()));
			else
				data.put("date", "");

			if (program.getResolvedUrl() != null) {
				data.put("mediaurl", program.getResolvedUrl());
				sendCommand(data, BooxmoteRenderer.COMMANDS.SET_MEDIA);
			} else {
				HttpGet request = new HttpGet(program.getRecordURL());
				Ln.v("Load video token-url for: %s", program.getRecordURL());
			}
		} catch (JSONException e) {
			eb.dispatchEvent(Events.MOTE_COMMAND_FAIL);
			e.printStackTrace();
		}
	}

	/**
	 * The url and autoPlay arguments are not used; the service's active program is what gets sent.
	 */
	@Override
	public void loadMedia(String url, String channelName, boolean autoPlay) {
		sendProgram(service.getActiveProgram(), channelName);
	}

    @Override
    public void volumeUp() {
        sendCommand(null, COMMANDS.VOLUME_UP);
    }

    @Override
    public void volumeDown() {
        sendCommand(null, COMMANDS.VOLUME_DOWN);
    }

	/**
	 * Returns an empty string rather than null when no screen is selected.
	 */
	public String getScreenName() {
		if (rendererScreen != null)
			return rendererScreen.getName();

		return "";
	}

	/**
	 * With no selected screen the status reads as OFFLINE.
	 */
	public Screen.ScreenState getScreenStatus() {
		if (rendererScreen != null)
			return rendererScreen.getStatus();

		return Screen.ScreenState.OFFLINE;
	}

	public Screen getActiveScreen() {
		return rendererScreen;
	}

	/**
	 * Asks the server to remove the selected screen; only a reply whose "status" is exactly
	 * "success" removes it from the service's list and fires the list-updated event followed by
	 * BOOXMOTE_RENDERER_UNLINKED with the uuid.
	 */
	@Override
	public void unlink() {
		final String uuid = rendererScreen.getUuid();
		JSONObject data = new JSONObject();
		
		try {
			data.put("screen-uuid", uuid);
			data.put("command", "remove-screen");
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		
		try {
			sendJson(getBaseUrl()+"/screens/", data, 
					new HttpJSONListener() {
						@Override
						public void handleErrorResponse(QvikException exception) {
						}
						
						@Override
						public void handleSuccessJsonResponse(JSONObject json) {
							// Starting at "error" means an unparsable status is treated as not
							// successful.
							String status = "error";
							try {
								status = json.getString("status"); 
							} catch (JSONException e) {
								e.printStackTrace();
							}
							if (status.contentEquals("success")) {
								// and let's tell the service selected device has been unlinked
								service.removeRendererFromList(uuid);
								Message message = Message.obtain();
								message.what = Events.BOOXMOTE_RENDERER_UNLINKED;
								message.obj = uuid;
								
								eb.dispatchEvent(Events.BOOXMOTE_SCREEN_LIST_UPDATED);
								eb.dispatchEvent(message);
							}
						}
					});
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restores the selected renderer to the selected device list
	 */
	public void restoreActiveScreen() {
		Screen restoredScreen = new Screen();
		
		// Attempt to replace previously selected item in the screen list
		String active_screen_uuid = settings.getStoredStringPreference(ACTIVE_SCREEN_UUID, null);
		String active_screen_name = settings.getStoredStringPreference(ACTIVE_SCREEN_NAME, null);
		String active_screen_type = settings.getStoredStringPreference(ACTIVE_SCREEN_TYPE, null);
		// The type is optional here and may stay null, but both uuid and name must be stored for a
		// restore to happen.
		if (active_screen_uuid != null && active_screen_name != null) {
			restoredScreen.setName(active_screen_name);
			restoredScreen.setUuid(active_screen_uuid);
			restoredScreen.setType(active_screen_type);
			this.rendererScreen = restoredScreen;

			// Check with server if this is still available
			checkIfScreenIsOnline();
		}
	}

	/**
	 * Does nothing without this device's id, since the GET needs it for its header.
	 */
	private void checkIfScreenIsOnline() {
		if (service.getMyUuid() == null)
			return;
		
		HttpJSONListener listener = new HttpJSONListener() {
			@Override
			public void handleErrorResponse(QvikException exception) {
				exception.printStackTrace();
			}
			
			@Override
			public void handleSuccessJsonResponse(JSONObject json) {
				// for every screen inside the JSON object
				Iterator<String> keys = json.keys();
				
				while (keys.hasNext()) {
					try {
   						Screen screen = new Screen();
						
						String key = keys.next();
						final JSONObject val = json.getJSONObject(key);
	
						if (val != null) {
							screen.setUuid(key);
							screen.setName(val.getString("name"));
							screen.setStatus(val.getBoolean("online") ?
									Screen.ScreenState.ONLINE : Screen.ScreenState.OFFLINE);
							screen.setType(val.getString("screentype"));

							// Matches by name and type, case-insensitively, not by uuid; a stored
							// type of null never matches because equalsIgnoreCase(null) is false.
							// Example: a server entry named "living room", type "TV", online
							// matches a stored "Living Room"/"tv" and returns early.
							if (screen.getName().equalsIgnoreCase(rendererScreen.getName())
									&& screen.getType().equalsIgnoreCase(rendererScreen.getType())
									&& screen.isOnline()) {
								rendererScreen.setStatus(screen.getStatus());
								return;
							}
							
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} 
				}
				
				Message message;
				
				// Notify that the stored screen is no longer available
				message = Message.obtain();
				message.what = Events.BOOXMOTE_RENDERER_UNLINKED;
				message.obj = rendererScreen.getUuid();
				eb.dispatchEvent(message);
			}
		};

        getJSON(settings.getBooxmoteBaseUrl()+"/screens/", listener, service, app);
	}

	public void clearSavedRenderer() {
		settings.storePreference(ACTIVE_SCREEN_NAME, null);
		settings.storePreference(ACTIVE_SCREEN_UUID, null);
		settings.storePreference(ACTIVE_SCREEN_TYPE, null);
		// The active renderer is cleared too, beyond the three keys this class writes.
		settings.storePreference(Settings.ACTIVE_RENDERER, null);
	}

    /**
     * Requests the selected screen's playhead; like the other GETs, failures only print a stack
     * trace.
     */
    @SuppressLint("NewApi")
	public void requestPlayhead() {
		if (rendererScreen == null || service.getMyUuid() == null)
            return;

		HttpJSONListener listener = new HttpJSONListener() {
			@Override
			public void handleErrorResponse(QvikException exception) {
				exception.printStackTrace();
			}

			@Override
			public void handleSuccessJsonResponse(JSONObject json) {
				try {
					int newplayhead = json.getInt("playhead");
					String programuid = json.getString("program-uid");
					switch (service.getCurrentProgramType()) {
						// For recordings the playhead is applied only when the reported program
						// uid matches the active program.
						case RECORDING:
							if (service.getActiveProgram() != null)
								if (programuid.equalsIgnoreCase(service.getActiveProgram().getUid())) {
									service.setPlayhead(newplayhead);
								}
							break;
						case VOD_PROGRAM:
							// VOD playheads are applied without comparing program uids.
							if (service.getActiveProgram() != null)
								service.setVodProgramPlayhead(newplayhead);
							break;
						default:
							break;
					}
					// The event is dispatched whatever the program type, carrying the playhead in
					// arg1.
					Message message = Message.obtain();
					message.what = Events.BOOXMOTE_PLAYHEAD_RECEIVED;
					message.arg1 = newplayhead;
					eb.dispatchEvent(message);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};

        getJSON(getBaseUrl()+"/playhead/?screenuuid="+getActiveScreen().getUuid(), listener, service, app);
	}

	/**
	 * Builds a new client per call and always sends the uuid header; transport failures and
	 * non-200 statuses are only logged, so the listener's error handler is never called from here.
	 */
	private static void getJSON(String url, final HttpJSONListener listener, final RenderingService service, final MainApplication app) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(app,
                url,
                new Header[] { new BasicHeader("X-Boox-Uuid", service.getMyUuid()) },
                null,
                new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        Log.e("Booxmote", throwable.getMessage());
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        if (statusCode == 200) {
                            JSONObject json;
                            try {
                                json = new JSONObject(responseString);
                                listener.handleSuccessJsonResponse(json);
                            } catch (JSONException e) {
                                Log.w("Booxmote", "couldn't parse "+responseString);
                            }
                        }
                    }
                });
	}

	/**
	 * Read from settings on every call, so a changed base URL applies to the next request.
	 */
	public String getBaseUrl() {
		return settings.getBooxmoteBaseUrl();
	}
}
