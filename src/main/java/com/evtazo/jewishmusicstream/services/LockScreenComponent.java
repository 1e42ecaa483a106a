/*
 * Pauses playback when the phone leaves the idle call state and can resume it when the call ends,
 * through a PhoneStateListener registered with the TelephonyManager. start() and stop() set the
 * listening flag and change the registration, and refresh() registers again only while listening
 * is set. Call-state callbacks use the inCall tri-state to remember whether playback was running
 * when the call began. The restart preference then decides whether that playback resumes.
 */
package com.evtazo.jewishmusicstream.services;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.evtazo.jewishmusicstream.AnalyticsApplication;
import com.evtazo.jewishmusicstream.helper.PlaybackState;

/**
 * Pauses playback during phone calls and (optionally) restarts it once the
 * call ends. Self-registers a PhoneStateListener with the TelephonyManager
 * from start()/stop(). Reads the "pref_restart_after_call" preference.
 */
class LockScreenComponent extends PhoneStateListener
        implements StreamPlayerService.ComponentLifecycle {
    private final StreamPlayerService service;
    private final TelephonyManager telephonyManager;
    /** Non-null while a call is in progress; value is true if we paused playback when the call began. */
    private Boolean inCall = null;
    private boolean restartAfterCall;
    /**
     * Set by start() and cleared by stop() even when the phone permission is missing, so a later
     * refresh() can register once the permission has been granted.
     */
    private boolean listening;

    LockScreenComponent(StreamPlayerService service) {
        this.service = service;
        this.telephonyManager = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private boolean hasPhonePermission() {
        return ContextCompat.checkSelfPermission(service, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void refresh() {
        if (!listening) return;

        start();
    }

    @Override
    public void loadPreferences(SharedPreferences preferences) {
        restartAfterCall = preferences.getBoolean("pref_restart_after_call", true);
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        // Ignored while Cast is playing.
        if (service.isCasting()) return;
        // Ringing and off-hook both go to the else branch, and only the first of them in a call
        // records state, so ringing followed by off-hook pauses only once.
        if (state == TelephonyManager.CALL_STATE_IDLE) {
            AnalyticsApplication.trackEvent("StreamPlayerService", "Phone", "Phone call ended");
            if (inCall != null) {
                if (inCall && restartAfterCall)
                    service.startPlayback();
                inCall = null;
            }
        } else {
            if (inCall == null) {
                AnalyticsApplication.trackEvent("StreamPlayerService", "Phone", "Phone call started");
                // Records whether anything was playing before pausing, so a call that began with
                // playback stopped does not start playback when it ends.
                inCall = service.playbackState != PlaybackState.Stopped;
                if (inCall)
                    service.stopPlayback(false);
            }
        }
    }

    @Override
    public void start() {
        listening = true;
        if (!hasPhonePermission()) return;

        telephonyManager.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public void stop() {
        listening = false;
        if (!hasPhonePermission()) return;

        telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
    }
}
