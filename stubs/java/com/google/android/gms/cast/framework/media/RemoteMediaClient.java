// Stand-in for the Google Cast framework's RemoteMediaClient (Google Play services can't run here).
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;

/** Keeps what the receiver was told to load and whether it was stopped. */
public class RemoteMediaClient {
    public MediaInfo loaded;
    public boolean stopped;

    /** Loads media on the receiver. */
    public void load(MediaInfo media) {
        loaded = media;
        stopped = false;
    }

    /** Stops the receiver. */
    public void stop() {
        stopped = true;
    }

    /** Whether the receiver holds media. */
    public boolean hasMediaSession() {
        return loaded != null && !stopped;
    }
}
