/*
 * Holds one TV program's listing data, its recording and download URLs, its high and low quality
 * stream statuses, and its DRM fields. getRecordURL and getStatus choose between the high and low
 * variants from the static injected Settings, so that field must be injected before either is
 * called. getValues rebuilds a ContentValues row with database column names on each call. equals
 * and hashCode use the channel id and air date only, and compareTo orders newer air dates first.
 * Custom serialization stores drmData as its JSON text.
 */
package com.quavera.deltatv.data;

import android.content.ContentValues;

import com.quavera.deltatv.Settings;
import com.google.inject.Inject;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 *         This class models a TV Program.
 *
 */
public class Program implements Comparable<Program>, Serializable {

    private static final long serialVersionUID = -4115999244431670021L;

    /**
     * The high and low statuses are chosen by getStatus according to the quality setting, and each
     * is stored under its own column by makeValues.
     */
    private StreamStatus statusHigh;
    private StreamStatus statusLow;
    private String category;
    private boolean continuousRecord;
    private boolean autoDeleteRecord;
    private Date airDate;
    private int channelId;
    private String description;
    private String id;
    private String recordURLsmall;
    private String recordURLbig;
    private String downloadUrlHigh;
    private String downloadUrlLow;
    private int durationInSeconds;
    private int playheadPosition;
    private String thumbnailURL;
    private String title;
    private String uid;
    private String resolvedUrl;
    private String drmLaUrl;
    private String drmToken;
    private boolean storedLocally;
    // Neither class is Serializable: drmData is written as its JSON text by writeObject, and
    // contentValues is rebuilt by getValues.
    private transient JSONObject drmData;
    private boolean favorite;
    private transient ContentValues contentValues;
    /**
     * Only setFullDetailLoaded changes this flag, and it can only set it to true; the copy
     * constructor does not copy it, so a copy starts at false.
     */
    private boolean fullDetailLoaded = false;
    private boolean isDrm = false;
    private String error = null;

    /**
     * This field is static, so all programs share one Settings, and getRecordURL and getStatus
     * dereference it without a null check.
     */
    @Inject static private Settings settings;


    public Program() {
    }

    /**
     * Creates a copy of the specified program.
     *
     * @param p program to clone
     */
    public Program(Program p) {
        // References are copied as they are, so the copy shares its Date and its drmData
        // JSONObject with the source. contentValues is not copied either; getValues rebuilds it.
        airDate = p.getAirDate();
        category = p.getCategory();
        channelId = p.getChannelId();
        continuousRecord = p.isContinuousRecord();
        autoDeleteRecord = p.isAutoDeleteRecord();
        description = p.getDescription();
        durationInSeconds = p.getDuration();
        playheadPosition = p.getPlayheadPosition();
        error = p.getError();
        id = p.getId();
        recordURLbig = p.getRecordURLbig();
        recordURLsmall = p.getRecordURLsmall();
        downloadUrlHigh = p.getDownloadUrlHigh();
        downloadUrlLow = p.getDownloadUrlLow();
        resolvedUrl = p.getResolvedUrl();
        statusHigh = p.getStatusHigh();
        statusLow = p.getStatusLow();
        storedLocally = p.isStoredLocally();
        thumbnailURL = p.getThumbnailURL();
        title = p.getTitle();
        uid = p.getUid();
        favorite = p.isFavorite();
        isDrm = p.getIsDrm();
        drmLaUrl = p.getLaUrl();
        drmToken = p.getToken();
        drmData = p.getDrmData();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        // Titles are trimmed, and a null title becomes the placeholder text "No title".
        if (title != null) {
            this.title = title.trim();
        } else {
            this.title = "No title";
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        // A null description is stored as an empty string, so getDescription returns null only if
        // the setter was never called.
        if (description != null) {
            this.description = description.trim();
        } else {
            this.description = "";
        }
    }

    public Date getAirDate() {
        return airDate;
    }

    public void setAirDate(final Date airDate) {
        this.airDate = airDate;
    }

    public int getDuration() {
        return durationInSeconds;
    }

    public int getPlayheadPosition() {
        return playheadPosition;
    }

    public void setPlayheadPosition(int playheadPosition) {
        this.playheadPosition = playheadPosition;
    }

    public String getDurationFormatted() {
        // Gives hours and zero-padded minutes and drops the seconds. For example, 3725 seconds
        // gives 3725/3600 = 1 hour and (3725/60)%60 = 2 minutes, so the result is "1:02". Hours
        // are not wrapped at 24.
        return String.format("%d:%02d", durationInSeconds / 3600, (durationInSeconds / 60) % 60);
    }

    public void setDuration(int seconds) {
        durationInSeconds = seconds;
    }

    /**
     * Prefers the URL for the chosen quality, then falls back to the small URL and then the big
     * one. For example, with high quality on, a null big URL and a small URL of "s", the result is
     * "s". The result is null only when both URLs are null.
     */
    public String getRecordURL() {
        String recordURL;
        if (settings.isHighVideoQuality()) {
            recordURL = recordURLbig;
        } else {
            recordURL = recordURLsmall;
        }
        if (recordURL == null) {
            if (recordURLsmall != null) {
                recordURL = recordURLsmall;
            } else {
                if (recordURLbig != null) {
                    recordURL = recordURLbig;
                }
            }
        }
        return recordURL;
    }


    @Override

    public int compareTo(Program program) {
        // A null argument sorts before this program, and an argument with no air date compares as
        // equal.
        if (null == program) {
            return 1;
        }

        if (null == program.getAirDate()) {
            return 0;
        }
        // Sort in descending order, newest programs first:
        return program.getAirDate().compareTo(airDate);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Program) {
            Program p = (Program) obj;
            // Identity is the pair of channel id and air date, so two entries on the same channel
            // at the same time are equal even when their ids or titles differ.
            return (channelId == p.getChannelId() && airDate.equals(p.getAirDate()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal programs get equal hashes.
        return 31 * channelId + (airDate == null ? 0 : airDate.hashCode());
    }

    /**
     * defaultWriteObject writes every non-transient field, then the JSON text or null follows.
     * readObject must read them back in this same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(drmData == null ? null : drmData.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String drm = (String) in.readObject();
        try {
            // Malformed JSON is turned into an InvalidObjectException, so deserialization fails
            // instead of leaving drmData half set.
            drmData = drm == null ? null : new JSONObject(drm);
        } catch (JSONException e) {
            throw new InvalidObjectException(e.getMessage());
        }
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public String getRecordURLsmall() {
        return recordURLsmall;
    }

    public void setRecordURLsmall(String recordURLsmall) {
        this.recordURLsmall = recordURLsmall;
    }

    public String getRecordURLbig() {
        return recordURLbig;
    }

    public void setRecordURLbig(String recordURLbig) {
        this.recordURLbig = recordURLbig;
    }

    public String getThumbnailURL() {
        return thumbnailURL;
    }


    public void setThumbnailURL(String thumbnailURL) {
        this.thumbnailURL = thumbnailURL;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }


    @Override
    public String toString() {
        return "Prog[" + getId() + "_" + getTitle() + "]";
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
        // A non-null uid also replaces id, which is the value stored under the "_id" column. A
        // null uid leaves id unchanged.
        if (uid != null) {
            setId(uid);
        }
    }

    //doesnt set the id
    public void setOnlyUid(String uid) {
        this.uid = uid;
    }

    private String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    private boolean isContinuousRecord() {
        return continuousRecord;
    }

    public void setContinuousRecord(boolean continuousRecord) {
        this.continuousRecord = continuousRecord;
    }

    private boolean isAutoDeleteRecord() {
        return autoDeleteRecord;
    }

    public void setAutoDeleteRecord(boolean autoDeleteRecord) {
        this.autoDeleteRecord = autoDeleteRecord;
    }

    private StreamStatus getStatusHigh() {
        return statusHigh;
    }

    public void setStatusHigh(StreamStatus status) {
        this.statusHigh = status;
    }

    private StreamStatus getStatusLow() {
        return statusLow;
    }

    public void setStatusLow(StreamStatus status) {
        this.statusLow = status;
    }

    /**
     * Unlike getRecordURL, there is no fallback to the other quality: a missing status for the
     * chosen quality gives StreamStatus.NULL rather than null.
     */
    public StreamStatus getStatus() {
        StreamStatus statusToReturn = null;
        if (settings.isHighVideoQuality()) {
            statusToReturn = statusHigh;
        } else {
            statusToReturn = statusLow;
        }
        if (statusToReturn == null) {
            return StreamStatus.NULL;
        }
        return statusToReturn;
    }

    /**
     * Dates are stored as epoch milliseconds, and end_date is the air date plus the duration. For
     * example, an air date of 1,000,000 ms and a duration of 1800 s give 2,800,000 ms. The product
     * duration*1000 is computed as an int before it is added, so it stays exact only up to
     * 2,147,483 seconds.
     */
    private void makeValues() {
        contentValues = new ContentValues();
        contentValues.put("_id", getId());
        contentValues.put("uid", getUid());
        contentValues.put("channel_id", getChannelId());
        contentValues.put("title", getTitle());
        contentValues.put("description", getDescription());
        contentValues.put("duration", getDuration());
        if (getAirDate() != null) {
            contentValues.put("air_date", getAirDate().getTime());
        }
        if (getAirDate() != null) {
            contentValues.put("end_date", getAirDate().getTime() + getDuration() * 1000);
        }
        contentValues.put("category", getCategory());
        contentValues.put("thumb_url", getThumbnailURL());
        // The recording columns, including favorite and playhead_position, are only written when
        // there is at least one recording URL or status. A plain listing therefore carries none of
        // them.
        if (getRecordURLbig() != null || getRecordURLsmall() != null || getStatusLow() != null || getStatusHigh() != null) {

            contentValues.put("continous", isContinuousRecord() ? 1 : 0);
            contentValues.put("auto_delete", isAutoDeleteRecord() ? 1 : 0);
            contentValues.put("favorite", isFavorite() ? 1 : 0);
            contentValues.put("playhead_position", getPlayheadPosition());

            if (getRecordURLbig() != null) {
                contentValues.put("rec_high_url", getRecordURLbig());
            }
            if (getRecordURLsmall() != null) {
                contentValues.put("rec_low_url", getRecordURLsmall());
            }

            if (getStatusHigh() != null) {
                contentValues.put("rec_high_status", getStatusHigh().name());
            }
            if (getStatusLow() != null) {
                contentValues.put("rec_low_status", getStatusLow().name());
            }
        }
        // Download URLs are written whether or not the program has any recording data.
        if (getDownloadUrlHigh() != null) {
            contentValues.put("download_url_high", getDownloadUrlHigh());
        }
        if (getDownloadUrlLow() != null) {
            contentValues.put("download_url_low", getDownloadUrlLow());
        }
    }

    /**
     * A new ContentValues is built on every call, so it reflects the current fields. It is also
     * the only way the transient contentValues gets set after deserialization.
     */
    public ContentValues getValues() {
        makeValues();
        return contentValues;
    }

    public String getResolvedUrl() {
        return resolvedUrl;
    }

    public void setResolvedUrl(String url) {
        resolvedUrl = url;
    }

    public boolean isStoredLocally() {
        return storedLocally;
    }

    public void setStoredLocally(final boolean storedLocally) {
        this.storedLocally = storedLocally;
    }

    public String getDownloadUrlHigh() {
        return downloadUrlHigh;
    }

    public void setDownloadUrlHigh(final String downloadUrlHigh) {
        this.downloadUrlHigh = downloadUrlHigh;
    }

    public String getDownloadUrlLow() {
        return downloadUrlLow;
    }

    public void setDownloadUrlLow(final String downloadUrlLow) {
        this.downloadUrlLow = downloadUrlLow;
    }

    public void setFullDetailLoaded() {
        fullDetailLoaded = true;
    }

    public boolean isFullDetailLoaded() {
        return fullDetailLoaded;
    }

    public void setToken(String token) {
        this.drmToken = token;
    }

    public String getToken() {
        return this.drmToken;
    }

    public void setLaUrl(String laUrl) {
        this.drmLaUrl = laUrl;
    }

    public String getLaUrl() {
        return this.drmLaUrl;
    }

    public void setDrmData(JSONObject drmData) {
        this.drmData = drmData;
    }

    public JSONObject getDrmData() {
        return this.drmData;
    }

    public void setIsDrm(boolean isDrm) {
        this.isDrm = isDrm;
    }

    public boolean getIsDrm() {
        return isDrm;
    }

    @SuppressWarnings("unused")
    public enum StreamStatus {
        RECORDED,
        SCHEDULED,
        RECORDING,
        RECORDINGFAILED,
        REQUESTSENT,
        NULL,
    }

}
