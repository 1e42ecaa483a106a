/*
 * Builds and shows the persistent playback notification, or removes it, based on the service's
 * playbackState, the given title, the online state and the showAlways setting. loadPreferences()
 * must run before show() for showAlways to reflect the preferences. On API 26 and above the
 * notification goes straight to startForeground on the low-importance channel created in the
 * constructor. Below that, show() binds KillNotificationService and calls startForeground once the
 * binding connects, and the connection field keeps that binding so the next show() or stop() can
 * release it.
 */
package com.evtazo.jewishmusicstream.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.android.cts.levtec.jewishmusicstrean.R;
import com.evtazo.jewishmusicstream.MainActivity;
import com.evtazo.jewishmusicstream.helper.PlaybackState;

/**
 * Owns everything the persistent media-playback notification needs:
 * channel creation on API 26+, the show/hide decision driven by the
 * "pref_always_show_notification" pref or the widget-active state, and
 * building/cancelling the notification itself.
 */
class NotificationController implements StreamPlayerService.ComponentLifecycle {
    private final StreamPlayerService service;
    private boolean showAlways;
    /**
     * Non-null only after a pre-API 26 show() has bound KillNotificationService;
     * unbindConnection() sets it back to null.
     */
    private ServiceConnection connection;

    NotificationController(StreamPlayerService service) {
        this.service = service;
        createChannel();
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "JewishMusicStream",
                    service.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("All notifications");
            service.getSystemService(NotificationManager.class)
                    .createNotificationChannel(channel);
        }
    }

    private void unbindConnection() {
        if (connection != null) {
            try {
                service.unbindService(connection);
            } catch (Exception e) {
            } finally {
                connection = null;
            }
        }
        // Runs even when there is no binding, so on API 26 and above, where show() makes no
        // binding, this call is what removes the foreground notification.
        service.stopForeground(true);
    }

    @Override
    public void refresh() {
        // No runtime state to refresh.
    }

    @Override
    public void loadPreferences(SharedPreferences preferences) {
        showAlways = preferences.getBoolean("pref_always_show_notification", false);
        // Keeping widgets updated on API 26 and above also keeps the notification shown while
        // stopped; for example, pref_always_show_notification false with prefs_keep_widget_updated
        // true on API 28 gives showAlways true.
        showAlways = showAlways
                || (preferences.getBoolean("prefs_keep_widget_updated", false)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
    }

    void update(String title) {
        show(title, false);
    }

    /**
     * Rebuilds the notification from playbackState. When forceShow is true the
     * notification displays the given title and stays up even if the user has
     * disabled the persistent notification.
     */
    void show(String title, boolean forceShow) {
        // Nothing changes until both the playback state and a title are known.
        if (service.playbackState == null || title == null) return;

        // The notification is removed when the service is offline, or when it is stopped and not
        // set to stay; forceShow skips both checks.
        if (!forceShow && (!service.isOnline() || (service.playbackState == PlaybackState.Stopped && !showAlways))) {
            unbindConnection();
            return;
        }

        try {
            // Any earlier binding is released before a new one is made, and a failed unbind is
            // ignored.
            if (connection != null) service.unbindService(connection);
        } catch (Exception e) {}

        RemoteViews views = new RemoteViews(service.getPackageName(), R.layout.notification);
        views.setImageViewResource(R.id.notificationPlayButton, service.playbackState != PlaybackState.Stopped
                ? R.drawable.ic_pause_nc
                : R.drawable.ic_play_nc);

        views.setTextViewText(R.id.playingInfoField, title);

        final Intent nowPlayingIntent = new Intent(service.getApplicationContext(), MainActivity.class);
        nowPlayingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        nowPlayingIntent.setAction(Intent.ACTION_MAIN);
        nowPlayingIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Tapping the notification body opens MainActivity the way a launcher would.
        PendingIntent nowPlayingPendingIntent = PendingIntent.getActivity(service.getApplicationContext(), 0, nowPlayingIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final Notification.Builder nb = new Notification.Builder(service)
                .setSmallIcon(R.drawable.ic_notification)
                .setWhen(System.currentTimeMillis())
                .setContent(views)
                .setContentIntent(nowPlayingPendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nb.setChannelId("JewishMusicStream");
        }

        Intent actionIntent = new Intent("com.evtazo.jewishmusicstream.ACTION_TOGGLE_PLAY");
        // Broadcasts the same action that NotificationActionComponent's receiver filters, so the
        // button toggles playback through that receiver.
        PendingIntent actionPlayPending = PendingIntent.getBroadcast(service, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        views.setOnClickPendingIntent(R.id.notificationPlayButton, actionPlayPending);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // KillNotificationService.notificationId is used on both paths, so each rebuild replaces
            // the shown notification.
            service.startForeground(KillNotificationService.notificationId, nb.build());
            // API 26 and above never bind KillNotificationService, so connection is left unchanged
            // here.
            return;
        }
        try {
            connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder binder) {
                    ((KillNotificationService.ServiceBinder) binder).service.startService(new Intent(service, KillNotificationService.class));
                    // The foreground notification is posted only after the bind connects, which is
                    // why nb is final and captured by this callback.
                    service.startForeground(KillNotificationService.notificationId, nb.build());
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                }
            };

            // BIND_AUTO_CREATE creates KillNotificationService if it is not running, and
            // startForeground waits for onServiceConnected.
            service.bindService(new Intent(service, KillNotificationService.class), connection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
        }
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {
        // Releases any binding and removes the foreground notification.
        unbindConnection();
    }
}
