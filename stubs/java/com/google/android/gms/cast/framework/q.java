// Stand-in for the Google Cast framework's session manager (Google Play services can't run here).
package com.google.android.gms.cast.framework;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the session listeners and the current session. begin, resume and a(boolean) are where a
 * cast device starts, resumes and ends a session.
 */
public class q {
    private final List<r<p>> listeners = new ArrayList<>();
    private e_2 current;

    /** Adds a session listener. */
    public void a(r<p> listener) {
        listeners.add(listener);
    }

    /** Removes a session listener. */
    public void b(r<p> listener) {
        listeners.remove(listener);
    }

    /** The current cast session, or null. */
    public e_2 a() {
        return current;
    }

    /** Ends the current session. */
    public void a(boolean stopCasting) {
        e_2 session = current;
        if (session == null) return;
        current = null;
        if (stopCasting) session.f().t();
        for (r<p> listener : new ArrayList<>(listeners)) listener.a(session, 0);
    }

    /** A device starts a new session. */
    public void begin(e_2 session) {
        current = session;
        for (r<p> listener : new ArrayList<>(listeners)) {
            listener.a(session);
            listener.a(session, session.id);
        }
    }

    /** A device resumes an earlier session. */
    public void resume(e_2 session) {
        current = session;
        for (r<p> listener : new ArrayList<>(listeners)) {
            listener.b(session, session.id);
            listener.a(session, true);
        }
    }
}
