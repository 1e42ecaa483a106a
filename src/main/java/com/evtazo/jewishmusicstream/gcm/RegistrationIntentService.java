/*
 * Subscribes the device to the fixed Firebase Messaging topics in TOPICS each time the service
 * handles an intent. It also subscribes to the "testing" topic when a debugger is attached.
 */
package com.evtazo.jewishmusicstream.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Debug;

import com.google.firebase.messaging.FirebaseMessaging;

public class RegistrationIntentService extends IntentService {

    private static final String[] TOPICS = {"global", "android"};

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        FirebaseMessaging pubSub = FirebaseMessaging.getInstance();
        for (String topic : TOPICS) {
            pubSub.subscribeToTopic(topic);
        }

        if (Debug.isDebuggerConnected()) {
            pubSub.subscribeToTopic("testing");
        }
    }
}
