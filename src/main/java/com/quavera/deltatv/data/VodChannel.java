/*
 * Holds a live channel's fields and turns them into a Program through getCompatibleProgram, so a
 * renderer gets the same shape as for other programs. Only the title, description, thumbnail and
 * DRM fields reach that Program; the service id and streams do not.
 */
package com.quavera.deltatv.data;

import org.json.JSONObject;

import java.util.List;

/**
 * A live channel played on a remote screen. setId and setServiceId set the one id that
 * getServiceId returns.
 */
public class VodChannel {
    private int serviceId;
    private String title;
    private String description;
    private String thumbnailUrl;
    private List<VodChannelStream> streams;
    /**
     * isDrm, token, laUrl and drmData are handed on to every Program as they stand.
     */
    private boolean isDrm;
    private String token;
    private String laUrl;
    private JSONObject drmData;

    public int getServiceId() {
        return serviceId;
    }

    public void setServiceId(int serviceId) {
        this.serviceId = serviceId;
    }

    /**
     * Whichever of setId and setServiceId runs last wins: setId(5) then setServiceId(7) leaves 7.
     */
    public void setId(int id) {
        this.serviceId = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setStreams(List<VodChannelStream> streams) {
        this.streams = streams;
    }

    public boolean getIsDrm() {
        return isDrm;
    }

    public void setIsDrm(boolean isDrm) {
        this.isDrm = isDrm;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setLaUrl(String laUrl) {
        this.laUrl = laUrl;
    }

    public JSONObject getDrmData() {
        return drmData;
    }

    public void setDrmData(JSONObject drmData) {
        this.drmData = drmData;
    }

    /**
     * The Program a renderer plays for this channel: its title, description, thumbnail and DRM
     * fields, with url as the resolved url.
     */
    public Program getCompatibleProgram(String url) {
        // Each call builds a new Program from the current fields.
        Program program = new Program();
        program.setTitle(title);
        program.setDescription(description);
        program.setThumbnailURL(thumbnailUrl);
        // The url comes from the caller; the channel keeps none.
        program.setResolvedUrl(url);
        program.setIsDrm(isDrm);
        program.setToken(token);
        program.setLaUrl(laUrl);
        program.setDrmData(drmData);
        return program;
    }
}
