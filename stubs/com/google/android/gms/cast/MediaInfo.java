// Stand-in for the Cast SDK's MediaInfo: an immutable media description built by MediaInfo.Builder; not the real library.
package com.google.android.gms.cast;

import org.json.JSONObject;

import java.util.List;

public class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;

    private final String contentId;
    private final String contentType;
    private final int streamType;
    private final MediaMetadata metadata;
    private final JSONObject customData;
    private final List<MediaTrack> mediaTracks;
    private final long streamDuration;

    private MediaInfo(Builder b) {
        contentId = b.contentId;
        contentType = b.contentType;
        streamType = b.streamType;
        metadata = b.metadata;
        customData = b.customData;
        mediaTracks = b.mediaTracks;
        streamDuration = b.streamDuration;
    }

    public String getContentId() {
        return contentId;
    }

    public String getContentType() {
        return contentType;
    }

    public int getStreamType() {
        return streamType;
    }

    public MediaMetadata getMetadata() {
        return metadata;
    }

    public JSONObject getCustomData() {
        return customData;
    }

    public List<MediaTrack> getMediaTracks() {
        return mediaTracks;
    }

    /** -1 when the duration is unknown. */
    public long getStreamDuration() {
        return streamDuration;
    }

    public static class Builder {
        private final String contentId;
        private String contentType;
        private int streamType = -1;
        private MediaMetadata metadata;
        private JSONObject customData;
        private List<MediaTrack> mediaTracks;
        private long streamDuration = -1;

        /** @throws IllegalArgumentException if contentId is null or empty */
        public Builder(String contentId) {
            if (contentId == null || contentId.isEmpty()) {
                throw new IllegalArgumentException("content ID cannot be null or empty");
            }
            this.contentId = contentId;
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setStreamType(int streamType) {
            this.streamType = streamType;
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

        public Builder setMediaTracks(List<MediaTrack> mediaTracks) {
            this.mediaTracks = mediaTracks;
            return this;
        }

        public Builder setStreamDuration(long streamDuration) {
            this.streamDuration = streamDuration;
            return this;
        }

        public MediaInfo build() {
            return new MediaInfo(this);
        }
    }
}
