package com.evtazo.jewishmusicstream.helper.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import androidx.annotation.Nullable;

import b.a.a.b.g0;
import b.a.a.b.i0;
import b.a.a.b.j0;
import b.a.a.b.o0.v;
import b.a.a.b.p;
import b.a.a.b.s;
import b.a.a.b.t;
import b.a.a.b.u0.m;
import b.a.a.b.u0.o;
import b.a.a.b.u0.r;
import b.a.a.b.w0.d_2;
import b.a.a.b.x0.k;

import com.evtazo.jewishmusicstream.helper.DefaultStreamPlayer;
import com.evtazo.jewishmusicstream.helper.ServiceUtils;
import com.evtazo.jewishmusicstream.helper.StreamPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Plays one stream through a single audio renderer and follows the StateListener callbacks: a
 * release tears everything down, and a mute change starts or stops audio output.
 */
public class ExoStreamPlayer implements DefaultStreamPlayer.StateListener {
    private final r mediaSource;
    private final s player;
    private final v audioRenderer;
    private final b.a.a.b.u0.s errorListener;
    private final Handler handler;
    private final CachingDataSourceFactory dataSourceFactory;

    public ExoStreamPlayer(String url, final StreamPlayer.PlaybackListener listener, Context context, String userAgent) {
        // Posts to the main looper, so load-error callbacks run on the main thread.
        this.handler = new Handler(context.getMainLooper());
        this.audioRenderer = new v(context.getApplicationContext(), b.a.a.b.s0.c_2.a);
        j0[] renderers = new j0[] {audioRenderer};
        d_2 trackSelector = new d_2();
        p.a_2 loadControlBuilder = new p.a_2();
        // The buffer is built from 64 KiB segments.
        loadControlBuilder.a(new k(true, 65536));
        // These are buffer thresholds in milliseconds: the first two are the lower and upper fill
        // targets, and the other two are how much must be buffered before playback starts and
        // after a rebuffer.
        loadControlBuilder.a(15000, 50000, 2500, 5000);
        loadControlBuilder.a(-1);
        loadControlBuilder.a(true);
        player = t.a(context, renderers, trackSelector, loadControlBuilder.a());
        player.a(new g0.a_2() {
            @Override
            public void a(boolean playWhenReady, int state) { // Mute while paused; unmute and report playback once ready or ended.
                if (!playWhenReady) {
                    i0 message = player.a(audioRenderer);
                    message.a(2);
                    message.a(0f);
                    message.k();
                    return;
                }
                switch (state) {
                    // States 3 and 4 are the only ones that unmute and report a start; every other
                    // state with playWhenReady set does nothing.
                    case 3:
                    case 4:
                        i0 message = player.a(audioRenderer);
                        message.a(2);
                        message.a(1f);
                        message.k();

                        listener.onStarted();

                }
            }
        });
        this.errorListener = new m() {

            // Report load errors to the listener.
            @Override
            public void a(int windowIndex, @Nullable r.a_2 mediaPeriodId, b.a.a.b.u0.s.b_2 loadEventInfo, b.a.a.b.u0.s.c_2 mediaLoadData, IOException error, boolean wasCanceled) {
                // Every load error is reported, including canceled loads.
                listener.onError();
            }

        };
        this.dataSourceFactory = new CachingDataSourceFactory(userAgent);
        // Random query parameter keeps the stream from being served from a cache.
        this.mediaSource = new o.b_2(dataSourceFactory).a(Uri.parse(String.format("%s?counterCache=%s", url, UUID.randomUUID().toString())));
        mediaSource.a(handler, errorListener);
        player.a(mediaSource);

        // The player starts muted. The call blocks until the message is delivered, and an
        // interrupt is swallowed.
        ServiceUtils.runQuietly(new ServiceUtils.ThrowingRunnable() {
            @Override
            public void run() throws InterruptedException {
                i0 message = player.a(audioRenderer);
                message.a(2);
                message.a(0f);
                message.k();
                message.a();
            }

        });
    }

    @Override
    public void onReleased() {
        ServiceUtils.runQuietly(new ServiceUtils.ThrowingRunnable() {
            @Override
            public void run() {
                if (player.b()) {
                    ServiceUtils.runQuietly(new ServiceUtils.ThrowingRunnable() {
                        @Override
                        public void run() throws InterruptedException {
                            i0 message = player.a(audioRenderer);
                            message.a(2);
                            message.a(0f);
                            message.k();
                            message.a();
                        }

                    });
                    player.a(false);
                    player.stop();
                }
            }

        });
        player.a();
        mediaSource.a(errorListener);
        dataSourceFactory.closeAll();
    }

    @Override
    public void onMutedChanged(boolean muted) {
        player.a(muted);
        if (!muted) {
            ServiceUtils.runQuietly(new ServiceUtils.ThrowingRunnable() {
                @Override
                public void run() throws InterruptedException {
                    i0 message = player.a(audioRenderer);
                    message.a(2);
                    message.a(0f);
                    message.k();
                    message.a();
                }

            });
            player.stop();
        }
    }

    /**
     * Keeps every data source it creates so closeAll can close the ones still open on release.
     */
    private class CachingDataSourceFactory extends b.a.a.b.x0.p.a_2 {

        private final String userAgent;
        private final ArrayList<b.a.a.b.x0.m> openSources;

        public CachingDataSourceFactory(String userAgent) {
            this.userAgent = userAgent;
            this.openSources = new ArrayList<>();
        }

        @Override
        protected b.a.a.b.x0.m a(b.a.a.b.x0.p.f_2 httpDataSource) {
            // Both connect and read timeouts are 8 seconds. Cross-protocol redirects are not
            // allowed.
            b.a.a.b.x0.m source = new b.a.a.b.x0.m(userAgent, null, null, 8000, 8000, false, httpDataSource);
            openSources.add(source);
            return source;
        }

        public void closeAll() {
            // A close that fails is swallowed, so the remaining sources still close. The list is
            // then emptied, so a second call does nothing.
            for (final b.a.a.b.x0.m source : openSources) {
                ServiceUtils.runQuietly(new ServiceUtils.ThrowingRunnable() {
                    @Override
                    public void run() throws b.a.a.b.x0.p.c_2 {
                        source.close();
                    }

                });
            }
            openSources.clear();
        }

    }

}
