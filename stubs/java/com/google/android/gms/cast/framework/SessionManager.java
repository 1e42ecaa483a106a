// Stand-in for the Google Cast framework's SessionManager (Google Play services can't run here).
package com.google.android.gms.cast.framework;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the session listeners and the current session. begin, resume and endCurrentSession are
 * where a cast device starts, resumes and ends a session.
 */
public class SessionManager {
    private final List<SessionManagerListener<Session>> listeners = new ArrayList<>();
    private CastSession current;

    public void addSessionManagerListener(SessionManagerListener<Session> listener) {
        listeners.add(listener);
    }

    public void removeSessionManagerListener(SessionManagerListener<Session> listener) {
        listeners.remove(listener);
    }

    /** The current cast session, or null. */
    public CastSession getCurrentCastSession() {
        return current;
    }

    public void endCurrentSession(boolean stopCasting) {
        CastSession session = current;
        if (session == null) return;
        current = null;
        if (stopCasting) session.getRemoteMediaClient().stop();
        for (SessionManagerListener<Session> listener : new ArrayList<>(listeners)) listener.onSessionEnded(session, 0);
    }

    /** A device starts a new session. */
    public void begin(CastSession session) {
        current = session;
        for (SessionManagerListener<Session> listener : new ArrayList<>(listeners)) {
            listener.onSessionStarting(session);
            listener.onSessionStarted(session, session.id);
        }
    }

    /** A device resumes an earlier session. */
    public void resume(CastSession session) {
        current = session;
        for (SessionManagerListener<Session> listener : new ArrayList<>(listeners)) {
            listener.onSessionResuming(session, session.id);
            listener.onSessionResumed(session, true);
        }
    }
}
