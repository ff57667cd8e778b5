package com.quavera.deltatv.data;

/**
 * A VOD movie, stored in vod_movies.db under its service id.
 */
public class VodProgram {
    private final String serviceId;
    private String title;
    private String description;
    private int duration;
    private int defaultProductId;
    private int playhead;

    public VodProgram(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getDuration() {
        return duration;
    }

    public int getDefaultProductId() {
        return defaultProductId;
    }

    public int getPlayhead() {
        return playhead;
    }

    public void setPlayhead(int playhead) {
        this.playhead = playhead;
    }

    /**
     * The Program a renderer plays for this movie: uid, title, description, duration and
     * playhead, with url as the resolved url.
     */
    public Program getCompatibleProgram(String url) {
        Program program = new Program();
        program.setUid(serviceId);
        program.setTitle(title);
        program.setDescription(description);
        program.setDuration(duration);
        program.setPlayheadPosition(playhead);
        program.setResolvedUrl(url);
        return program;
    }
}
