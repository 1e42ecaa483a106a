/*
 * Exercises playback through the service's player. Before each test, the shadow codec list gets an
 * MP3 decoder and the radio server starts; each test then creates the service, launches the main
 * screen and presses play. It reaches the service's player and its backend by reflection to read
 * the ExoPlayer state, the MediaPlayer state and the Wi-Fi lock. It reads the play button's icon
 * resource to see which state the screen shows.
 */
package com.evtazo.jewishmusicstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ImageButton;

import com.android.cts.levtec.jewishmusicstrean.R;
import com.evtazo.jewishmusicstream.helper.StreamPlayer;
import com.evtazo.jewishmusicstream.services.StreamPlayerService;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Play, stop and stream errors through the play button and the stand-in's stream. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private StreamPlayerService service;
    private MainActivity activity;
    private ImageButton play;

    @Before
    public void open() throws Exception {
        // ExoPlayer looks decoders up in the codec list, so the MP3 decoder must be registered
        // before the player is built.
        TestHost.decodeMp3();
        TestHost.startRadio();
    }

    @After
    public void close() {
        TestHost.close();
    }

    private void launch() {
        service = TestHost.service();
        activity = TestHost.launch().get();
        play = activity.findViewById(R.id.playButton);
    }

    private Object backend() {
        // Reaches the backend inside the service's player; the tests then read the backend's
        // fields by name: player for ExoPlayer, and mediaPlayer and wifiLocker for MediaPlayer.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(service, "player"), "backend");
    }

    private int icon() {
        // Gives the drawable resource the icon was created from, either ic_play or ic_pause.
        return shadowOf(play.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playOpensTheStreamAndASecondPressStopsAndReleases() {
        launch();
        play.performClick();
        // Waits up to 10 s for the ExoPlayer to reach STATE_READY, meaning the stream from the
        // server has buffered.
        assertTrue(TestHost.until(() -> ReflectionHelpers.<ExoPlayer>getField(backend(), "player")
                .getPlaybackState() == Player.STATE_READY, 10000));
        assertEquals(R.drawable.ic_pause, icon());
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Playing has requested full audio focus.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audio).getLastAudioFocusRequest().durationHint);

        // The second press stops playback: after 100 ms the icon is play again and the player is
        // no longer active.
        play.performClick();
        TestHost.run(100);
        assertEquals(R.drawable.ic_play, icon());
        assertFalse(ReflectionHelpers.<StreamPlayer>getField(service, "player").isActive());
    }

    @Test
    public void amazonDevicesPlayThroughMediaPlayerAndReportAStreamThatCannotOpen() {
        // The manufacturer set here makes the service play through the MediaPlayer backend.
        ShadowBuild.setManufacturer("Amazon");
        // The shadow MediaPlayer plays only data sources registered with it, so the stream URL is
        // registered with a 60 s duration and a 10 ms preparation delay.
        DataSource stream = DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse("http://live.radio-host.example:8000/;"), Collections.emptyMap());
        ShadowMediaPlayer.addMediaInfo(stream, new ShadowMediaPlayer.MediaInfo(60000, 10));
        launch();
        TestHost.run(500);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is in place before play, and the backend's Wi-Fi lock must
        // then be held.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        play.performClick();
        MediaPlayer player = ReflectionHelpers.getField(backend(), "mediaPlayer");
        assertTrue(TestHost.until(() -> shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED, 2000));
        assertEquals(R.drawable.ic_pause, icon());
        WifiManager.WifiLock lock = ReflectionHelpers.getField(ReflectionHelpers.getField(backend(), "wifiLocker"), "wifiLock");
        assertTrue(lock.isHeld());

        // Stops playback, then registers an IOException for the stream so that the next attempt to
        // open it fails.
        play.performClick();
        ShadowMediaPlayer.addException(stream, new IOException());
        // Android's player refuses to prepare without a data source.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // This play fails to open the stream, and the fault message must show within 2 s.
        play.performClick();
        assertTrue(TestHost.until(() -> activity.findViewById(R.id.faultMessage).getVisibility() == View.VISIBLE, 2000));
    }

    @Test
    public void aStreamThatCannotLoadShowsTheFault() {
        // Without stream.mp3 the server has no stream to serve, so loading fails; the fault shows
        // while the icon stays at pause.
        new File(TestHost.RADIO, "stream.mp3").delete();
        launch();
        play.performClick();
        assertTrue(TestHost.until(() -> activity.findViewById(R.id.faultMessage).getVisibility() == View.VISIBLE, 10000));
        assertEquals(R.drawable.ic_pause, icon());
    }
}
