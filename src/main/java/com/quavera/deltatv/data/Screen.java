/*
 * Describes a remote playback screen by its uuid, name, type and connection state. Identity rests
 * on the uuid alone, and a case-insensitive prefix of the type decides how seeking and volume
 * commands should be sent. The RenderingService comes either from injection or from the
 * constructor.
 */
package com.quavera.deltatv.data;

import com.quavera.deltatv.service.RenderingService;
import com.google.inject.Inject;

import java.io.Serializable;

public class Screen implements Serializable {

    public enum ScreenState {
        ONLINE, CONNECTING, OFFLINE
    }

    private static final long serialVersionUID = -2472318226726895064L;

    private String uuid;
    private String name = "";
    private String type = "";
    /**
     * A new screen counts as offline until its status is set.
     */
    private ScreenState status = ScreenState.OFFLINE;

    @Inject
    private RenderingService service;

    public Screen() {
        super();
    }

    public Screen(RenderingService service) {
        this.service = service;
    }

    @Override
    public int hashCode() {
        // Uses only the uuid, to match equals.
        return uuid.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Screen) {
            // Compares uuids, so screens with the same uuid are equal whatever their name, type
            // or status.
            return uuid.equals(((Screen) o).uuid);
        }
        // o is not a Screen here, so Object's identity check returns false.
        return super.equals(o);
    }

    public Screen(String uuid) {
        this();
        this.uuid = uuid;
    }

    /**
     * True only when the type starts with "wbox", ignoring case; for example, "WBox-2" gives true
     * and an empty type gives false.
     */
    public Boolean shouldSeekNotJump() {
        if (type != null && !type.equalsIgnoreCase("")) {
            if (this.type.toLowerCase().startsWith("wbox")) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for types starting with "wbox" or "booxscreen", ignoring case.
     */
    public Boolean shouldSendVolumeDelta() {
        if (type != null && !type.equalsIgnoreCase("")) {
            if (this.type.toLowerCase().startsWith("wbox")) {
                return true;
            }
            if (this.type.toLowerCase().startsWith("booxscreen")) {
                return true;
            }
        }
        return false;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ScreenState getStatus() {
        return status;
    }

    public void setStatus(ScreenState status) {
        this.status = status;
    }

    public Boolean isOnline() {
        return this.status == ScreenState.ONLINE;
    }

    /**
     * Maps true to ONLINE and false to OFFLINE, so this setter never produces CONNECTING. A null
     * argument throws when it is unboxed.
     */
    public void setIsOnline(Boolean b) {
        this.status = b ? ScreenState.ONLINE : ScreenState.OFFLINE;
    }


}
