package com.evtazo.jewishmusicstream.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

/**
 * Receives notification-button clicks (e.g. the play/pause action) and
 * toggles playback. The toggle-play action is also referenced from
 * NotificationController, which builds the PendingIntent that fires this.
 */
class NotificationActionComponent extends BroadcastReceiver
        implements StreamPlayerService.ComponentLifecycle {
    private final StreamPlayerService service;

    public NotificationActionComponent(StreamPlayerService service) {
        this.service = service;
    }

    @Override
    public void refresh() {
        // No-op: receiver is registered in start() and doesn't depend on runtime state.
    }

    @Override
    public void loadPreferences(SharedPreferences preferences) {
        // No preferences used.
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Must match the action of the PendingIntent built in NotificationController.
        if (intent.getAction().equals("com.evtazo.jewishmusicstream.ACTION_TOGGLE_PLAY")) {
            // Collapses the notification shade along with other system dialogs before toggling.
            service.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            service.togglePlayback();
        }
    }

    @Override
    public void start() {
        IntentFilter intentFilter = new IntentFilter("com.evtazo.jewishmusicstream.ACTION_TOGGLE_PLAY");
        service.registerReceiver(this, intentFilter);
    }

    @Override
    public void stop() {
        // Throws IllegalArgumentException if start() was not called first.
        service.unregisterReceiver(this);
    }
}
