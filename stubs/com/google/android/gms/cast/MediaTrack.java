// Stand-in for the Cast SDK's MediaTrack: an immutable track description built by MediaTrack.Builder; not the real library.
package com.google.android.gms.cast;

import org.json.JSONObject;

public class MediaTrack {
    private final long id;
    private final int type;
    private final int subtype;
    private final String name;
    private final String contentId;
    private final String language;
    private final JSONObject customData;

    private MediaTrack(Builder b) {
        id = b.id;
        type = b.type;
        subtype = b.subtype;
        name = b.name;
        contentId = b.contentId;
        language = b.language;
        customData = b.customData;
    }

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    /** -1 when no subtype was set. */
    public int getSubtype() {
        return subtype;
    }

    public String getName() {
        return name;
    }

    public String getContentId() {
        return contentId;
    }

    public String getLanguage() {
        return language;
    }

    public JSONObject getCustomData() {
        return customData;
    }

    public static class Builder {
        private final long id;
        private final int type;
        private int subtype = -1;
        private String name;
        private String contentId;
        private String language;
        private JSONObject customData;

        /**
         * Accepts any track type, unlike the Cast SDK builder, which throws
         * IllegalArgumentException for an invalid type.
         */
        public Builder(long trackId, int trackType) {
            this.id = trackId;
            this.type = trackType;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setSubtype(int subtype) {
            this.subtype = subtype;
            return this;
        }

        public Builder setContentId(String contentId) {
            this.contentId = contentId;
            return this;
        }

        public Builder setLanguage(String language) {
            this.language = language;
            return this;
        }

        public Builder setCustomData(JSONObject customData) {
            this.customData = customData;
            return this;
        }

        public MediaTrack build() {
            return new MediaTrack(this);
        }
    }
}
