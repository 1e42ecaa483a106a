package com.evtazo.jewishmusicstream.helper;

import android.content.Context;
import android.os.Build;

import com.evtazo.jewishmusicstream.helper.player.ExoStreamPlayer;
import com.evtazo.jewishmusicstream.helper.player.MediaPlayerWrapper;
import com.evtazo.jewishmusicstream.helper.player.WifiLocker;

/**
 * Picks a playback backend per device. Playing state set before play() is held until a backend
 * exists.
 */
public class DefaultStreamPlayer implements StreamPlayer {

    private final Context context;
    private final String userAgent;
    private final WifiLocker wifiLocker;
    private StateListener backend;
    private Boolean pendingPlaying;

    public DefaultStreamPlayer(Context context, String version, WifiLocker wifiLocker) {
        this.context = context;
        this.userAgent = "JewishMusic Stream Android App/" + version;
        this.wifiLocker = wifiLocker;
    }

    private boolean isAmazonDevice() {
        return Build.MANUFACTURER.equalsIgnoreCase("Amazon");
    }

    @Override
    public synchronized void release() {
        if (this.backend == null) {
            return;
        }

        // Errors thrown while releasing are swallowed, so the backend is always cleared.
        ServiceUtils.runQuietly(new ServiceUtils.ThrowingRunnable() {

            @Override
            public void run() {
                backend.onReleased();
            }
        });

        this.backend = null;
    }

    @Override
    public synchronized void play(String streamUrl, PlaybackListener listener) {
        // A second play() without release() releases the old backend first.
        release();
        // ExoPlayer is used from API 18 on, except on Amazon devices, which get MediaPlayer with
        // the Wi-Fi locker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && !isAmazonDevice()) {
           this.backend = new ExoStreamPlayer(streamUrl, listener, context, userAgent);
        }
        else {
           this.backend = new MediaPlayerWrapper(streamUrl, listener, context, userAgent, wifiLocker)  ;
        }

        // Only a pending start is replayed. A fresh backend starts stopped.
        if (pendingPlaying != null && Boolean.TRUE.equals(pendingPlaying)) {
            setPlaying(true);
        }

        this.pendingPlaying = null;
    }

    @Override
    public synchronized void setPlaying(boolean playing) {

        if (this.backend == null) {
            this.pendingPlaying = playing;
            return;
        }

        this.backend.onPlayingChanged(playing);
    }

    @Override
    public boolean isActive() {
        return this.backend != null;
    }

    public interface StateListener {

        void onReleased();

        void onPlayingChanged(boolean playing);
    }
}
