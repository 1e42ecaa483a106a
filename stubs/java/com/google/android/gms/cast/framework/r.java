// Stand-in for the Google Cast framework's session manager listener (Google Play services can't run here).
package com.google.android.gms.cast.framework;

/** The session events, as StreamPlayerService implements them. */
public interface r<T extends p> {
    /** Starting. */
    void a(T session);

    /** Ended. */
    void a(T session, int error);

    /** Started. */
    void a(T session, String sessionId);

    /** Start failed. */
    void b(T session, int error);

    /** Resuming. */
    void b(T session, String sessionId);

    /** Resume failed. */
    void c(T session, int error);

    /** Suspended. */
    void d(T session, int reason);

    /** Resumed. */
    void a(T session, boolean wasSuspended);
}
