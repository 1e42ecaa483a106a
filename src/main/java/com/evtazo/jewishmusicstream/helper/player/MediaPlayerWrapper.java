package com.evtazo.jewishmusicstream.helper.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;

import com.evtazo.jewishmusicstream.helper.DefaultStreamPlayer;
import com.evtazo.jewishmusicstream.helper.ServiceUtils;
import com.evtazo.jewishmusicstream.helper.StreamPlayer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Fallback player on the platform MediaPlayer. It holds a Wi-Fi lock while the stream is prepared
 * or playing.
 */
public class MediaPlayerWrapper implements DefaultStreamPlayer.StateListener {
    private final WifiLocker wifiLocker;
    private final MediaPlayer mediaPlayer;
    private final Handler handler;
    private final StreamPlayer.PlaybackListener listener;

    public MediaPlayerWrapper(final String url, final StreamPlayer.PlaybackListener listener, final Context context, final String userAgent, WifiLocker wifiLocker) {
        this.wifiLocker = wifiLocker;
        this.listener = listener;
        this.handler = new Handler(context.getMainLooper());
        this.mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Playback begins as soon as preparation finishes, so no separate start call is
                // needed.
                mediaPlayer.start();

                listener.onStarted();
            }

        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                listener.onError();
                // Returning false makes MediaPlayer also fire its completion callback after the
                // error.
                return false;
            }

        });
        this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // If setDataSource fails here, the failure is swallowed, and the prepare call later fails
        // with IllegalStateException, which is reported to the listener.
        ServiceUtils.runQuietly(new ServiceUtils.ThrowingRunnable() {
            @Override
            public void run() throws IOException {
                Map<String, String> headers = new HashMap<>();
                headers.put("User-Agent", userAgent);
                mediaPlayer.setDataSource(context, Uri.parse(url), headers);
            }

        });
        mediaPlayer.setWakeMode(context.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
    }

    @Override
    public void onReleased() {
        mediaPlayer.release();
    }

    @Override
    public void onPlayingChanged(boolean playing) {
        if (playing) {
            try {
                mediaPlayer.prepareAsync(); // Prepares in background.
                wifiLocker.acquire();
            } catch (final IllegalStateException e) {
                // The retry is posted to the main thread and runs only once; if it fails too, the
                // listener is told of the error.
                handler.post(new Runnable() {

                    // Retry once on the main thread.
                    @Override
                    public void run() {
                        try {
                            mediaPlayer.prepareAsync(); // Prepares in background.
                            wifiLocker.acquire();
                        } catch (IllegalStateException e) {
                            // The player is still not in a preparable state.
                            listener.onError();
                        }
                    }
                });
            }

        } else {
            // stop moves the player to the Stopped state, from which prepareAsync is allowed again
            // on the next play.
            mediaPlayer.stop();
            wifiLocker.release();
        }
    }

}
