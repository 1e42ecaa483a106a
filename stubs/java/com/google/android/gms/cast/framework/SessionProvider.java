// Stand-in for the Google Cast framework's SessionProvider (Google Play services can't run here).
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
