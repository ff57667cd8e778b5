/*
 * Stand-in for Play services' MediaInfo (Play services are not served by the registries).
 */
package com.google.android.gms.cast;

import org.json.JSONObject;

public final class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;

    private final String contentId;
    private final MediaMetadata metadata;
    private final JSONObject customData;

    private MediaInfo(Builder builder) {
        contentId = builder.contentId;
        metadata = builder.metadata;
        customData = builder.customData;
    }

    public String getContentId() {
        return contentId;
    }

    public MediaMetadata getMetadata() {
        return metadata;
    }

    public JSONObject getCustomData() {
        return customData;
    }

    public static class Builder {
        private final String contentId;
        private MediaMetadata metadata;
        private JSONObject customData;

        public Builder(String contentId) {
            this.contentId = contentId;
        }

        /**
         * This and setStreamType ignore their argument in this stub, unlike Play services, where
         * the built MediaInfo keeps the content type and stream type.
         */
        public Builder setContentType(String contentType) {
            return this;
        }

        public Builder setStreamType(int streamType) {
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            this.metadata = metadata;
            return this;
        }

        public Builder setCustomData(JSONObject customData) {
            this.customData = customData;
            return this;
        }

        public MediaInfo build() {
            return new MediaInfo(this);
        }
    }
}
