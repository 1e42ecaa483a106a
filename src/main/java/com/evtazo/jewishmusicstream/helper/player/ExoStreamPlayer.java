/*
 * Streams one URL through ExoPlayer with a single MediaCodec audio renderer and a custom buffering
 * policy, driven by the StateListener callbacks. The constructor prepares the source at once but
 * sets the renderer's volume to zero, so nothing is heard until the player listener sees
 * playWhenReady with READY or ENDED. At that point it raises the volume to one and tells the
 * PlaybackListener playback started. onPlayingChanged toggles playWhenReady and, on pause, mutes
 * before stopping. onReleased mutes and stops a still-playing player, releases it, detaches the
 * error listener and closes every HTTP source the inner factory created.
 */
package com.evtazo.jewishmusicstream.helper.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.PlayerMessage;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import com.evtazo.jewishmusicstream.helper.DefaultStreamPlayer;
import com.evtazo.jewishmusicstream.helper.ServiceUtils;
import com.evtazo.jewishmusicstream.helper.StreamPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Plays one stream through a single audio renderer and follows the StateListener callbacks: a
 * release tears everything down, and a playing change starts or stops audio output.
 */
public class ExoStreamPlayer implements DefaultStreamPlayer.StateListener {
    private final MediaSource mediaSource;
    private final ExoPlayer player;
    private final MediaCodecAudioRenderer audioRenderer;
    private final MediaSourceEventListener errorListener;
    /**
     * Bound to the main looper, so the media source delivers load-error callbacks on the main
     * thread.
     */
    private final Handler handler;
    /**
     * Kept as a field so onReleased can close every data source this factory handed out during the
     * stream.
     */
    private final CachingDataSourceFactory dataSourceFactory;

    public ExoStreamPlayer(String url, final StreamPlayer.PlaybackListener listener, Context context, String userAgent) {
        this.handler = new Handler(context.getMainLooper());
        this.audioRenderer = new MediaCodecAudioRenderer(context.getApplicationContext(), MediaCodecSelector.DEFAULT);
        Renderer[] renderers = new Renderer[] {audioRenderer};
        DefaultTrackSelector trackSelector = new DefaultTrackSelector();
        DefaultLoadControl.Builder loadControlBuilder = new DefaultLoadControl.Builder();
        // The allocator frees its memory on reset and hands out segments of the library's default
        // size.
        loadControlBuilder.setAllocator(new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE));
        // Only the minimum buffer is changed, to 15000 ms; the maximum and both start-playback
        // thresholds keep the library defaults.
        loadControlBuilder.setBufferDurationsMs(15000, DefaultLoadControl.DEFAULT_MAX_BUFFER_MS, DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS, DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS);
        loadControlBuilder.setTargetBufferBytes(DefaultLoadControl.DEFAULT_TARGET_BUFFER_BYTES);
        // With time prioritized, loading continues up to the 15 s minimum even after the target
        // byte count is reached.
        loadControlBuilder.setPrioritizeTimeOverSizeThresholds(true);
        // Passing only the audio renderer means any video or text tracks in the stream are never
        // rendered.
        player = new ExoPlayer.Builder(context, renderers).setTrackSelector(trackSelector).setLoadControl(loadControlBuilder.build()).build();
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int state) { // Mute while paused; unmute and report playback once ready or ended.
                if (!playWhenReady) {
                    // This mute is sent without waiting for delivery, unlike the blocking mutes in
                    // the constructor and onPlayingChanged.
                    PlayerMessage message = player.createMessage(audioRenderer);
                    message.setType(Renderer.MSG_SET_VOLUME);
                    message.setPayload(0f);
                    message.send();
                    return;
                }
                switch (state) {
                    // READY and ENDED are the only states that unmute and report a start; every other
                    // state with playWhenReady set does nothing.
                    case Player.STATE_READY:
                    case Player.STATE_ENDED:
                        PlayerMessage message = player.createMessage(audioRenderer);
                        message.setType(Renderer.MSG_SET_VOLUME);
                        message.setPayload(1f);
                        message.send();

                        // Runs each time the state becomes READY or ENDED while playWhenReady is
                        // set, so onStarted can be called more than once per stream, for example
                        // when a rebuffer returns to READY.
                        listener.onStarted();

                }
            }
        });
        this.errorListener = new MediaSourceEventListener() {

            // Report load errors to the listener.
            @Override
            public void onLoadError(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
                // wasCanceled is not checked, so a canceled load is reported the same way as a
                // failed one.
                listener.onError();
            }

        };
        this.dataSourceFactory = new CachingDataSourceFactory(userAgent);
        // Random query parameter keeps the stream from being served from a cache.
        this.mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(String.format("%s?counterCache=%s", url, UUID.randomUUID().toString())));
        // The handler makes onLoadError run on the main thread.
        mediaSource.addEventListener(handler, errorListener);
        // Loading and buffering start here, before any play request, while playWhenReady is still
        // at its default of false.
        player.prepare(mediaSource);

        // The blocking send waits until the playback thread has applied volume zero; it runs
        // inside runQuietly because blockUntilDelivered throws InterruptedException.
        ServiceUtils.runQuietly(new ServiceUtils.ThrowingRunnable() {
            @Override
            public void run() throws InterruptedException {
                PlayerMessage message = player.createMessage(audioRenderer);
                message.setType(Renderer.MSG_SET_VOLUME);
                message.setPayload(0f);
                message.send();
                message.blockUntilDelivered();
            }

        });
    }

    /**
     * Muting and stopping run first, while the player can still take messages; release follows,
     * and only then is the error listener detached and every HTTP source closed.
     */
    @Override
    public void onReleased() {
        ServiceUtils.runQuietly(new ServiceUtils.ThrowingRunnable() {
            @Override
            public void run() {
                // A player with playWhenReady false has already been muted, either by the
                // constructor or by onPlayingChanged(false), so only a playing one needs muting
                // and stopping here.
                if (player.getPlayWhenReady()) {
                    ServiceUtils.runQuietly(new ServiceUtils.ThrowingRunnable() {
                        @Override
                        public void run() throws InterruptedException {
                            PlayerMessage message = player.createMessage(audioRenderer);
                            message.setType(Renderer.MSG_SET_VOLUME);
                            message.setPayload(0f);
                            message.send();
                            message.blockUntilDelivered();
                        }

                    });
                    player.setPlayWhenReady(false);
                    player.stop();
                }
            }

        });
        player.release();
        mediaSource.removeEventListener(errorListener);
        dataSourceFactory.closeAll();
    }

    @Override
    public void onPlayingChanged(boolean playing) {
        // Setting false also makes the player listener send a non-blocking mute; the blocking mute
        // below repeats it but waits until it is applied before stop runs.
        player.setPlayWhenReady(playing);
        if (!playing) {
            ServiceUtils.runQuietly(new ServiceUtils.ThrowingRunnable() {
                @Override
                public void run() throws InterruptedException {
                    PlayerMessage message = player.createMessage(audioRenderer);
                    message.setType(Renderer.MSG_SET_VOLUME);
                    message.setPayload(0f);
                    message.send();
                    message.blockUntilDelivered();
                }

            });
            player.stop();
        }
    }

    /**
     * Creates one DefaultHttpDataSource per request with the stored user agent, the default
     * connect and read timeouts, cross-protocol redirects disabled and the factory's default
     * request properties, and records each one so closeAll can close it.
     */
    private class CachingDataSourceFactory extends HttpDataSource.BaseFactory {

        private final String userAgent;
        /**
         * Grows by one for every source created and is emptied only by closeAll.
         */
        private final ArrayList<DefaultHttpDataSource> openSources;

        public CachingDataSourceFactory(String userAgent) {
            this.userAgent = userAgent;
            this.openSources = new ArrayList<>();
        }

        @Override
        protected DefaultHttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
            DefaultHttpDataSource source = new DefaultHttpDataSource(userAgent, DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS, DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, false, defaultRequestProperties);
            openSources.add(source);
            return source;
        }

        public void closeAll() {
            // Each close gets its own runQuietly call, so a throwing source is handled separately
            // from the others.
            for (final DefaultHttpDataSource source : openSources) {
                ServiceUtils.runQuietly(new ServiceUtils.ThrowingRunnable() {
                    @Override
                    public void run() throws HttpDataSource.HttpDataSourceException {
                        source.close();
                    }

                });
            }
            // Clearing drops the references, so a second closeAll finds nothing to close.
            openSources.clear();
        }

    }

}
