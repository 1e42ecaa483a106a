// Stand-in for the Google Cast framework's CastContext (Google Play services can't run here).
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * One per application: reads the manifest's OptionsProvider meta-data, asks it for the options
 * and keeps the session manager.
 */
public class CastContext {
    private static CastContext instance;
    private final Context context;
    private final CastOptions options;
    private final SessionManager sessionManager = new SessionManager();

    private CastContext(Context context) throws Exception {
        this.context = context;
        String provider = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME");
        options = ((OptionsProvider) Class.forName(provider).newInstance()).getCastOptions(context);
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            try {
                instance = new CastContext(app);
            } catch (Exception e) {
                throw new IllegalStateException("No usable cast OptionsProvider in the manifest", e);
            }
        }
        return instance;
    }

    public CastOptions getCastOptions() {
        return options;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
