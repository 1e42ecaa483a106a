package com.evtazo.jewishmusicstream.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;

import com.evtazo.jewishmusicstream.AnalyticsApplication;

/*
 * Stops playback when the headset is unplugged or audio becomes "noisy".
 * Registers a BroadcastReceiver filtering ACTION_HEADSET_PLUG and
 * ACTION_AUDIO_BECOMING_NOISY. A no-op while Cast is playing. Gated by the
 * "pref_stop_on_headset_eject" preference (default true).
 */
class HeadsetComponent extends BroadcastReceiver
        implements StreamPlayerService.ComponentLifecycle {
    private final StreamPlayerService service;
    private boolean stopOnEject;

    public HeadsetComponent(StreamPlayerService service) {
        this.service = service;
    }

    @Override
    public void refresh() {
        // No-op: receiver is registered in start() and doesn't depend on runtime state.
    }

    @Override
    public void loadPreferences(SharedPreferences preferences) {
        stopOnEject = preferences.getBoolean("pref_stop_on_headset_eject", true);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Neither event stops playback while the pref is off or Cast is playing.
        if (!stopOnEject || service.isCasting()) return;

        if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            AnalyticsApplication.trackEvent("StreamPlayerService", "Headset", "Becoming noisy");
            service.stop();
        }

        // State 0 means unplugged, and a missing extra defaults to 0. Plug-in events carry a
        // non-zero state and are ignored, as is the sticky state handed over on registering.
        if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG) && !isInitialStickyBroadcast() &&
                intent.getIntExtra("state", 0) == 0) {
            AnalyticsApplication.trackEvent("StreamPlayerService", "Headset", "Removed");
            service.stop();
        }
    }

    @Override
    public void start() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // stop() must only follow a start(): unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        service.registerReceiver(this, intentFilter);
    }

    @Override
    public void stop() {
        service.unregisterReceiver(this);
    }
}
