// Stand-in for the Google Cast MediaInfo (Google Play services can't run here).
package com.google.android.gms.cast;

/** What a receiver is told to play. */
public class MediaInfo {
    /**
     * Public fields here; the Cast SDK's MediaInfo exposes these through getters such as
     * getContentId instead.
     */
    public final String contentId;
    public final int streamType;
    public final String contentType;
    public final long duration;
    public final MediaMetadata metadata;

    private MediaInfo(Builder builder) {
        contentId = builder.contentId;
        streamType = builder.streamType;
        contentType = builder.contentType;
        duration = builder.duration;
        metadata = builder.metadata;
    }

    public static class Builder {
        private final String contentId;
        private int streamType;
        private String contentType;
        private long duration;
        private MediaMetadata metadata;

        public Builder(String contentId) {
            this.contentId = contentId;
        }

        public Builder setStreamType(int streamType) {
            this.streamType = streamType;
            return this;
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setStreamDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            this.metadata = metadata;
            return this;
        }

        public MediaInfo build() {
            return new MediaInfo(this);
        }
    }
}
