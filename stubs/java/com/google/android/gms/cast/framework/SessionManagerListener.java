// Stand-in for the Google Cast framework's SessionManagerListener (Google Play services can't run here).
package com.google.android.gms.cast.framework;

/** The session events, as StreamPlayerService implements them. */
public interface SessionManagerListener<T extends Session> {
    void onSessionStarting(T session);

    void onSessionEnded(T session, int error);

    void onSessionStarted(T session, String sessionId);

    void onSessionStartFailed(T session, int error);

    void onSessionResuming(T session, String sessionId);

    void onSessionResumeFailed(T session, int error);

    void onSessionSuspended(T session, int reason);

    void onSessionResumed(T session, boolean wasSuspended);
}
