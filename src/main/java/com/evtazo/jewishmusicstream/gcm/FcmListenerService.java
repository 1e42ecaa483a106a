/*
 * Turns each incoming Firebase data message into one system notification that opens MainActivity.
 * onMessageReceived reads the "title" and "message" data keys and hands them to showNotification.
 * That method fills a missing title from the app's long name, then packs both values into the
 * activity intent as extras, together with a "GCM" flag the activity can check.
 */
package com.evtazo.jewishmusicstream.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.android.cts.levtec.jewishmusicstrean.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.evtazo.jewishmusicstream.MainActivity;

import java.util.Map;

public class FcmListenerService extends FirebaseMessagingService {

    private void showNotification(String title, String message) {

        // A null or empty title falls back to the string resource. A missing message is passed
        // through as null, which leaves the body text empty.
        if (title == null || title.isEmpty()) {
            title = getString(R.string.app_name_long);
        }

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("GCM", true);
        intent.putExtra("message", message);
        intent.putExtra("title", title);
        // If MainActivity is already in the task, the activities above it are cleared.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and notification id 0 are fixed, so each new push replaces the one before
        // it, and its extras replace those of the pending intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0, builder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // A key absent from the data map yields null, which showNotification handles.
        Map<String, String> data = message.getData();

        String title = data.get("title");
        String body = data.get("message");

        showNotification(title, body);
    }
}
