// Stand-in for the Google Cast framework's CastSession (Google Play services can't run here).
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

/** A cast session and its media client. */
public class CastSession extends Session {
    private final RemoteMediaClient client = new RemoteMediaClient();

    public CastSession(String id) {
        super(id);
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return client;
    }
}
