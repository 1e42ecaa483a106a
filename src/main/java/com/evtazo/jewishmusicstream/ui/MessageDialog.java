package com.evtazo.jewishmusicstream.ui;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.android.cts.levtec.jewishmusicstrean.R;

/**
 * A push message, as the notification carried it to the main screen.
 */
public class MessageDialog extends AlertDialog {
    public MessageDialog(Activity activity, String title, String message) {
        super(activity);
        setTitle(title);
        setMessage(message);
        setButton(BUTTON_POSITIVE, activity.getString(R.string.ok), (dialog, which) -> dismiss());
    }
}
