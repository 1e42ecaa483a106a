/*
 * Shows a one-button dialog titled with the app's long name, with the installed version formatted
 * into the version string resource; OK dismisses it.
 */
package com.evtazo.jewishmusicstream.ui;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;

import com.android.cts.levtec.jewishmusicstrean.R;

/**
 * The app's name and version.
 */
public class AboutDialog extends AlertDialog {
    public AboutDialog(Activity activity) {
        super(activity);
        String version;
        try {
            // Looks up this app's own package with no flags and takes its version name.
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the message is still formatted, with an empty version.
            version = "";
        }
        setTitle(R.string.app_name_long);
        setMessage(activity.getString(R.string.version, version));
        setButton(BUTTON_POSITIVE, activity.getString(R.string.ok), (dialog, which) -> dismiss());
    }
}
