/*
 * Tracks the playback targets found by uuid, the one chosen as active, and what this device is
 * currently playing, and persists that choice to Settings. A caller picks the media with
 * setActiveProgram or setActiveVodChannel, which also fix currentProgramType, and
 * setCompatibleProgram then derives the playable Program for a stream URL. saveCurrentProgram and
 * clearSavedProgram write or reset that choice under the active_booxmote preference keys. Playback
 * flag changes are announced on the shared event bus, and seek commands reach the active renderer
 * only when one is set.
 */
package com.quavera.deltatv.service;

import com.quavera.deltatv.Events;
import com.quavera.deltatv.Settings;
import com.quavera.deltatv.data.Program;
import com.quavera.deltatv.data.VodChannel;
import com.quavera.deltatv.data.VodProgram;
import com.quavera.deltatv.db.BooxDatabaseManager;
import com.quavera.deltatv.db.VODDataSource;
import com.quavera.deltatv.remote.BooxmoteRenderer;
import com.quavera.deltatv.remote.ChromeCastRenderer;
import com.quavera.deltatv.remote.Renderer;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@Singleton
public class RenderingService extends AbstractBaseService {
    /**
     * Each put and remove is synchronized, but getRenderers hands out this live map itself, so
     * code iterating it must hold the map's lock, as Collections.synchronizedMap requires.
     */
    private Map<String, Renderer> rendererSet = Collections.synchronizedMap(new HashMap<String, Renderer>());

    /**
     * These hide the inherited settings field and sit beside the inherited bdm; every settings
     * call in this class goes to this field, and both are injected.
     */
    @Inject private Settings settings;
    @Inject private BooxDatabaseManager dbm;

    private Renderer activeRenderer;

    /**
     * Preference keys; the active_booxmote ones hold the playback choice written by
     * saveCurrentProgram and reset by clearSavedProgram.
     */
    private final String MY_DEVICE_NAME_KEY = "my_device_name_key";

    private final String MY_UUID = "my_uuid";

    private final String ACTIVE_BOOXMOTE_RECORDING_ID = "active_booxmote_recording_id";

    private final String ACTIVE_BOOXMOTE_CHANNEL_ID = "active_booxmote_channel_id";

    private final String ACTIVE_BOOXMOTE_VOD_PROGRAM_ID = "active_booxmote_vod_program_id";

    private final String ACTIVE_BOOXMOTE_PROGRAM_TITLE = "active_booxmote_program_title";

    private final String ACTIVE_BOOXMOTE_PROGRAM_TYPE = "active_booxmote_program_type";

    private final String ACTIVE_BOOXMOTE_PLAYBACK_STATE = "active_booxmote_playback_state";

    private final String ACTIVE_BOOXMOTE_MEDIA_URL = "active_booxmote_media_url";

    /**
     * Represents the type of program currently playing on this device.
     */
    public enum CurrentBooxmoteProgramType {
        /**
         * Stored by ordinal in saveCurrentProgram, so reordering the constants changes what saved
         * values mean; UNKNOWN must stay first because clearSavedProgram writes 0.
         */
        UNKNOWN, RECORDING, VOD_PROGRAM, VOD_CHANNEL, LOCAL_RECORDING, CUSTOM_URL
    }

    private Program activeProgram = null;

    private VodProgram activeVodProgram = null;

    private VodChannel activeVodChannel = null;

    private String activeMediaUrl = "";

    private int volume = 80;

    private boolean isPlaying = false;

    private boolean isPaused = false;

    /**
     * Decides which of the three active fields saveCurrentProgram, setCompatibleProgram and the
     * checkIfActive methods read.
     */
    private CurrentBooxmoteProgramType currentProgramType = CurrentBooxmoteProgramType.UNKNOWN;

    /**
     * Cache for getDeviceName; null means the name hasn't been read from settings yet.
     */
    private String deviceName = null;

    public RenderingService() {
        super();
    }

    public CurrentBooxmoteProgramType getCurrentProgramType() {
        return this.currentProgramType;
    }

    public void setActiveRenderer(Renderer renderer) {
        activeRenderer = renderer;
    }

    public Renderer getActiveRenderer() {
        return activeRenderer;
    }

    public String getMyUuid() {
        return settings.getStoredStringPreference(MY_UUID, null);
    }

    public void storeMyUuid(String uuid) {
        settings.storePreference(MY_UUID, uuid);
    }


    /**
     * Reads the preference on every call, unlike getDeviceName, and falls back to the device model
     * when no name is stored.
     */
    public String getMyName() {
        return settings.getStoredStringPreference(MY_DEVICE_NAME_KEY, android.os.Build.MODEL);
    }

    public Map<String, Renderer> getRenderers() {
        return rendererSet;
    }

    /**
     * A renderer added under a uuid already present replaces the earlier one.
     */
    public void addRenderer(String uuid, Renderer renderer) {
        rendererSet.put(uuid, renderer);
    }

    /**
     * Reads once and caches; setDeviceName keeps cache and preference in step, but a preference
     * written elsewhere after the first read isn't seen here.
     */
    public String getDeviceName() {
        if (deviceName == null) {
            deviceName = settings.getStoredStringPreference(
                    MY_DEVICE_NAME_KEY,
                    android.os.Build.MODEL);
        }

        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        settings.storePreference(MY_DEVICE_NAME_KEY, this.deviceName);
    }

    public int getVolume() {
        return volume;
    }

    /**
     * How far the rewind and fast forward buttons of a seeking screen step, in seconds.
     */
    public static final long SEEK_STEP_SECONDS = 30;

    /**
     * Does nothing when no renderer is active; passes +30 to seek, while sendRewind passes -30.
     */
    public void sendFastForward() {
        if (activeRenderer != null) {
            activeRenderer.seek(SEEK_STEP_SECONDS);
        }
    }

    public void sendRewind() {
        if (activeRenderer != null) {
            activeRenderer.seek(-SEEK_STEP_SECONDS);
        }
    }

    public Program getActiveProgram() {
        return activeProgram;
    }

    public VodProgram getActiveVodProgram() {
        return activeVodProgram;
    }

    public VodChannel getActiveVodChannel() {
        return activeVodChannel;
    }


    public boolean isPlaying() {
        return isPlaying;
    }

    /**
     * Set the playing status for the active media.
     */
    public void setPlaying(boolean isPlaying) {
        this.isPlaying = isPlaying;
        // Dispatched on every call, even when the value is unchanged; setPaused does the same.
        eb.dispatchEvent(Events.BOOXMOTE_PLAYBACK_STATE_CHANGED);
    }

    public boolean isPaused() {
        return isPaused;
    }

    public void setPaused(boolean isPaused) {
        this.isPaused = isPaused;
        eb.dispatchEvent(Events.BOOXMOTE_PLAYBACK_STATE_CHANGED);
    }

    /**
     * Requires the active field matching currentProgramType to be non-null, for example a
     * RECORDING with a null activeProgram throws on getId.
     */
    public void saveCurrentProgram() {
        settings.storePreference(ACTIVE_BOOXMOTE_PROGRAM_TYPE, currentProgramType.ordinal());
        settings.storePreference(ACTIVE_BOOXMOTE_PLAYBACK_STATE, isPlaying);
        settings.storePreference(ACTIVE_BOOXMOTE_MEDIA_URL, activeMediaUrl);
        switch (currentProgramType) {
            case RECORDING:
                settings.storePreference(ACTIVE_BOOXMOTE_RECORDING_ID, activeProgram.getId());
                settings.storePreference(ACTIVE_BOOXMOTE_PROGRAM_TITLE, activeProgram.getTitle());
                break;
            case VOD_CHANNEL:
                settings.storePreference(ACTIVE_BOOXMOTE_CHANNEL_ID,
                        activeVodChannel.getServiceId());
                settings.storePreference(ACTIVE_BOOXMOTE_PROGRAM_TITLE, activeVodChannel.getTitle());
                break;
            case VOD_PROGRAM:
                settings.storePreference(ACTIVE_BOOXMOTE_VOD_PROGRAM_ID,
                        activeVodProgram.getServiceId());
                settings.storePreference(ACTIVE_BOOXMOTE_PROGRAM_TITLE, activeVodProgram.getTitle());
                break;
            default:
                // Types with no stored id (UNKNOWN, LOCAL_RECORDING, CUSTOM_URL) overwrite the
                // playback state just written with false, so they are saved as not playing.
                settings.storePreference(ACTIVE_BOOXMOTE_PLAYBACK_STATE, false);
                break;
        }
    }

    /**
     * Resets the type to 0, the ordinal of UNKNOWN, and uses -1 as the no-channel id; the stored
     * playback state and the in-memory fields are left as they are.
     */
    public void clearSavedProgram() {
        settings.storePreference(ACTIVE_BOOXMOTE_PROGRAM_TYPE, 0);
        settings.storePreference(ACTIVE_BOOXMOTE_RECORDING_ID, null);
        settings.storePreference(ACTIVE_BOOXMOTE_CHANNEL_ID, -1);
        settings.storePreference(ACTIVE_BOOXMOTE_VOD_PROGRAM_ID, null);
        settings.storePreference(ACTIVE_BOOXMOTE_PROGRAM_TITLE, null);
        settings.storePreference(ACTIVE_BOOXMOTE_MEDIA_URL, "");
    }

    /**
     * Returns true if there is an active media (recordings, VOD programs or VOD channels).
     */
    public boolean hasActiveMedia() {
        // Ignores currentProgramType: a field left from an earlier selection still counts, since
        // the setters never clear the other two.
        return (activeProgram != null) || (activeVodChannel != null) || (activeVodProgram != null);
    }

    /**
     * Restore the active renderer state to the previous setting
     */
    public void restoreActiveRenderer() {
        // A renderer already chosen in this session is kept; restoring only happens when none is
        // set.
        if (activeRenderer != null) {
            return;
        }

        String activeRendererName = settings.getStoredStringPreference(Settings.ACTIVE_RENDERER, null);
        if (activeRendererName != null) {
            // Names compare ignoring case; a null or unrecognised name leaves no active renderer.
            if (activeRendererName.equalsIgnoreCase("Booxmote")) {
                setActiveRenderer(new BooxmoteRenderer(this, eb, app, settings));
            } else if (activeRendererName.equalsIgnoreCase("Chromecast")) {
                ChromeCastRenderer ccr = new ChromeCastRenderer(this, eb, app, settings);
                setActiveRenderer(ccr);
                ccr.resumeSession();
            }
        }
    }

    public boolean checkIfActiveRecording(String programId) {
        if (currentProgramType != CurrentBooxmoteProgramType.RECORDING) {
            return false;
        }

        // Assumes activeProgram is non-null whenever the type is RECORDING; a null programId
        // simply gives false.
        if (activeProgram.getId().equalsIgnoreCase(programId)) {
            return true;
        }

        return false;
    }

    public boolean checkIfActiveVodProgram(String programId) {
        if (currentProgramType != CurrentBooxmoteProgramType.VOD_PROGRAM) {
            return false;
        }
        if (activeVodProgram == null) {
            return false;
        }
        // Compared ignoring case, so a null programId gives false.
        if (activeVodProgram.getServiceId().equalsIgnoreCase(programId)) {
            return true;
        }

        return false;
    }

    public boolean checkIfActiveVodChannel(int channelId) {
        if (currentProgramType != CurrentBooxmoteProgramType.VOD_CHANNEL) {
            return false;
        }
        if (activeVodChannel == null) {
            return false;
        }
        if (activeVodChannel.getServiceId() == channelId) {
            return true;
        }

        return false;
    }

    /**
     * Set the currently playing program and set currentProgramType as well.
     */
    public void setActiveProgram(Program activeProgramIn) {
        this.activeProgram = activeProgramIn;
        // Switching the type here is what makes saveCurrentProgram store this program's id and
        // title.
        currentProgramType = CurrentBooxmoteProgramType.RECORDING;
    }

    /**
     * Accepts a VOD channel and sets the currentProgramType as well.
     */
    public void setActiveVodChannel(VodChannel activeVodChannelIn) {
        // activeProgram keeps its previous value until setCompatibleProgram derives one from this
        // channel.
        this.activeVodChannel = activeVodChannelIn;
        currentProgramType = CurrentBooxmoteProgramType.VOD_CHANNEL;
    }

    public void setPlayhead(int playhead) {
        // Requires activeProgram to be set; for VOD media that is the Program from
        // setCompatibleProgram, while setVodProgramPlayhead is the path that also stores the
        // playhead through VODDataSource.
        this.getActiveProgram().setPlayheadPosition(playhead);
    }

    /**
     * This takes the currentProgram from activeVodProgram or activeVodChannel and
     * sets activeProgram to match the stream.
     */
    public void setCompatibleProgram(String serviceUrl) {
        // For RECORDING and the other types activeProgram is left unchanged; only the URL and
        // playing flag below are updated.
        switch (this.getCurrentProgramType()) {
            case VOD_CHANNEL:
                activeProgram = activeVodChannel.getCompatibleProgram(serviceUrl);
                break;
            case VOD_PROGRAM:
                activeProgram = activeVodProgram.getCompatibleProgram(serviceUrl);
                break;
            default:
                break;
        }
        // Set directly, without the playback event that setPlaying sends, so listeners aren't told
        // of this reset.
        isPlaying = false;
        // Remembered for saveCurrentProgram and for setVodProgramPlayhead, which derives the
        // program again from it.
        activeMediaUrl = serviceUrl;
    }

    public void setVodProgramPlayhead(int playhead) {
        // Requires activeVodProgram to be set; the playhead is saved through VODDataSource, then
        // activeProgram is derived again from the stored media URL so it follows the updated VOD
        // program.
        activeVodProgram.setPlayhead(playhead);
        VODDataSource.getInstance().updateProgram(activeVodProgram);
        activeProgram = activeVodProgram.getCompatibleProgram(activeMediaUrl);
    }

    public void removeRendererFromList(String renderer_uuid) {
        rendererSet.remove(renderer_uuid);
    }

    public String getActiveMediaUrl() {
        return activeMediaUrl;
    }
}
