// Stand-in for the Google Cast MediaInfo (Google Play services can't run here).
package com.google.android.gms.cast;

/** What a receiver is told to play. */
public class MediaInfo {
    public final String contentId;
    public final int streamType;
    public final String contentType;
    public final long duration;
    public final l metadata;

    private MediaInfo(a_2 builder) {
        contentId = builder.contentId;
        streamType = builder.streamType;
        contentType = builder.contentType;
        duration = builder.duration;
        metadata = builder.metadata;
    }

    /** The builder. */
    public static class a_2 {
        private final String contentId;
        private int streamType;
        private String contentType;
        private long duration;
        private l metadata;

        public a_2(String contentId) {
            this.contentId = contentId;
        }

        /** The stream type. */
        public a_2 a(int streamType) {
            this.streamType = streamType;
            return this;
        }

        /** The content type. */
        public a_2 a(String contentType) {
            this.contentType = contentType;
            return this;
        }

        /** The duration. */
        public a_2 a(long duration) {
            this.duration = duration;
            return this;
        }

        /** The metadata. */
        public a_2 a(l metadata) {
            this.metadata = metadata;
            return this;
        }

        /** Builds it. */
        public MediaInfo a() {
            return new MediaInfo(this);
        }
    }
}
