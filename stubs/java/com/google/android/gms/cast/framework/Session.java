// Stand-in for the Google Cast framework's Session (Google Play services can't run here).
package com.google.android.gms.cast.framework;

/** A session with a receiver device. */
public class Session {
    public final String id;

    public Session(String id) {
        this.id = id;
    }
}
