/*
 * Publishes the current track and playback state to the system media controls, using a
 * RemoteControlClient below API 21 and a MediaSession from API 21 on. It ends that session 15
 * seconds after playback is seen stopped. applyTrack() is the main entry point: it creates the
 * session through start() unless playback is stopped, sends metadata through updateMetadata(), and
 * then arms or cancels the auto-stop timer. start() builds a session only while playing and only
 * once, and stop() releases whichever session exists and cancels the timer.
 */
package com.evtazo.jewishmusicstream.services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.SystemClock;

import com.evtazo.jewishmusicstream.helper.PlaybackState;
import com.evtazo.jewishmusicstream.helper.Track;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/*
 * Manages media-session / remote-control integration (metadata for lock-screen
 * and Bluetooth) and the one-shot auto-stop timer.
 */
class SongSessionController implements StreamPlayerService.ComponentLifecycle {
    private final StreamPlayerService service;
    /**
     * Holds the pending auto-stop timer, or null when none is armed.
     */
    private Timer sleepTimer;
    /**
     * Only one of these two is used, chosen by API level, and each stays null until start() runs
     * while playback is Playing.
     */
    private RemoteControlClient remoteClient;
    private MediaSession mediaSession;

    private final AudioManager audioManager;

    SongSessionController(StreamPlayerService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    private void updateMetadata(Track track) {
        if (audioManager == null) return;


        // Metadata is sent only while Bluetooth A2DP audio is on; otherwise the call changes
        // nothing.
        if (audioManager.isBluetoothA2dpOn()) {

            if (track == null) return;


            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // The client exists only after start() has run while playing, so metadata sent
                // before that is dropped.
                if (remoteClient == null) return;

                remoteClient.editMetadata(true)
                        .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, track.title)
                        .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, track.artist)
                        .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, track.album)
                        .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, 32767)
                        .putLong(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, 1)
                        .apply();
                // Maps Playing to playing, Faulted to error, and every other state, null included,
                // to stopped.
                remoteClient.setPlaybackState(
                        service.playbackState == PlaybackState.Playing ? RemoteControlClient.PLAYSTATE_PLAYING :
                                service.playbackState == PlaybackState.Faulted ? RemoteControlClient.PLAYSTATE_ERROR :
                                        RemoteControlClient.PLAYSTATE_STOPPED);

            } else {
                if (mediaSession == null) return;

                // The display title joins artist and title; for example, artist A and title B give
                // "A - B".
                android.media.MediaMetadata metadata = new MediaMetadata.Builder()
                        .putString(android.media.MediaMetadata.METADATA_KEY_TITLE, track.title)
                        .putString(android.media.MediaMetadata.METADATA_KEY_ARTIST, track.artist)
                        .putString(android.media.MediaMetadata.METADATA_KEY_ALBUM, track.album)
                        .putLong(android.media.MediaMetadata.METADATA_KEY_DURATION, 32767)
                        .putLong(android.media.MediaMetadata.METADATA_KEY_TRACK_NUMBER, 1)
                        .putString(android.media.MediaMetadata.METADATA_KEY_DISPLAY_TITLE, String.format("%s - %s", track.artist, track.title))
                        .putString(android.media.MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, "JewishMusicStream")
                        .build();

                mediaSession.setMetadata(metadata);

                int state = service.playbackState == PlaybackState.Playing ? android.media.session.PlaybackState.STATE_PLAYING : service.playbackState == PlaybackState.Faulted ? android.media.session.PlaybackState.STATE_ERROR : android.media.session.PlaybackState.STATE_STOPPED;

                // Only ACTION_PLAY is advertised, and the position and update time both use
                // elapsedRealtime at speed 1.0.
                android.media.session.PlaybackState playbackState = new android.media.session.PlaybackState.Builder()
                        .setActions(android.media.session.PlaybackState.ACTION_PLAY)
                        .setState(state, SystemClock.elapsedRealtime(), 1.0f, SystemClock.elapsedRealtime())
                        .build();

                mediaSession.setPlaybackState(playbackState);
            }
        }
    }

    // Sleep Timer

    private void scheduleAutoStop() {
        cancelTimer();

        // Milliseconds; the task runs once, at the current time plus 15 seconds.
        int delay = 15000;

        sleepTimer = new Timer();
        sleepTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (service == null)
                    return;
                // The rest runs on the main thread, where the session is started and updated.
                service.handler.post(() -> {
                    // Cancelled first, which ends this timer's thread, so a later cancelTimer()
                    // finds no timer for a task that has already run.
                    cancelTimer();
                    // Checked again on the handler because playback may have resumed during the
                    // wait, so only a service that is still stopped ends the session.
                    if (service.playbackState == PlaybackState.Stopped)
                        stop();
                });
            }
        }, new Date(System.currentTimeMillis() + delay));
    }

    private void cancelTimer() {
        // Does nothing when no timer is armed, so callers can call it without checking first.
        if (sleepTimer == null) return;
        sleepTimer.cancel();
        sleepTimer.purge();
        // Set to null so the next scheduleAutoStop() creates a new Timer, because a cancelled
        // java.util.Timer cannot schedule again.
        sleepTimer = null;
    }


    // Wrapper methods for use in StreamPlayerService

    /** Called on track metadata updates: starts the session unless stopped, renders metadata, schedules auto-stop. */
    void applyTrack(Track track) {
        if (service == null) return;
        // start() builds a session only when playback is Playing, so other non-stopped states such
        // as Faulted create nothing here.
        if (service.playbackState != PlaybackState.Stopped) {
            start();
        }

        // Runs after start() so that a session created just now receives this track.
        updateMetadata(track);

        // Each track update while stopped restarts the 15-second wait from zero, because
        // scheduleAutoStop() cancels the previous timer.
        if (service.playbackState == PlaybackState.Stopped)
            scheduleAutoStop();
        else
            cancelTimer();
    }

    void refreshMetadata(Track track) {
        updateMetadata(track);
    }

    @Override
    public void refresh() {

    }

    @Override
    public void loadPreferences(SharedPreferences preferences) {

    }

    @Override
    public void start() {
        if (service == null)
            return;

        // Sessions are created only while Playing; calls in any other state change nothing.
        if (service.playbackState == PlaybackState.Playing) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // An existing client is kept, so repeated start() calls register only one client.
                if (remoteClient != null) return;
                if (audioManager == null) return;

                PendingIntent mediaButtonPendingIntent = PendingIntent.getBroadcast(service, 0, new Intent(Intent.ACTION_MEDIA_BUTTON), 0);

                remoteClient = new RemoteControlClient(mediaButtonPendingIntent);

                audioManager.registerRemoteControlClient(remoteClient);
            } else {
                if (mediaSession != null) return;
                mediaSession = new MediaSession(service, "StreamPlayerServiceMediaSession");
                // These flags request media-button and transport-control events, which are routed
                // to the callback below.
                mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
                // Each callback checks the state first, so play while playing or pause while
                // stopped does nothing; the callbacks run on service.handler.
                mediaSession.setCallback(new MediaSession.Callback() {
                    @Override
                    public void onPause() {
                        super.onPause();
                        if (service.playbackState != PlaybackState.Stopped)
                            service.stopPlayback(false);
                    }

                    @Override
                    public void onPlay() {
                        super.onPlay();
                        if (service.playbackState == PlaybackState.Stopped)
                            service.startPlayback();
                    }

                    @Override
                    public void onStop() {
                        super.onStop();
                        if (service.playbackState != PlaybackState.Stopped)
                            service.stop();
                    }
                }, service.handler);
                mediaSession.setActive(true);
            }
        }
    }

    @Override
    public void stop() {
        if (remoteClient != null && audioManager != null) {
            audioManager.unregisterRemoteControlClient(remoteClient);
        }
        // The version check keeps MediaSession calls off devices below API 21.
        if (mediaSession != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaSession.setActive(false);
            mediaSession.release();
        }
        // Both references are set to null so that a later start() builds a new session.
        remoteClient = null;
        mediaSession = null;

        // Any pending auto-stop is cancelled along with the session.
        cancelTimer();
    }
}
