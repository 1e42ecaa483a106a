// Stand-in for the Google Cast framework's CastSession (Google Play services can't run here).
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

/** A cast session and its media client. */
public class e_2 extends p {
    private final RemoteMediaClient client = new RemoteMediaClient();

    public e_2(String id) {
        super(id);
    }

    /** The session's media client. */
    public RemoteMediaClient f() {
        return client;
    }
}
