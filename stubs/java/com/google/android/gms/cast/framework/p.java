// Stand-in for the Google Cast framework's Session (Google Play services can't run here).
package com.google.android.gms.cast.framework;

/** A session with a receiver device. */
public class p {
    public final String id;

    public p(String id) {
        this.id = id;
    }
}
