/*
 * Swaps the service's player by reflection for one that only counts play and release calls. It
 * then feeds errors, start reports and audio focus changes straight into the service's own
 * listeners. Setup reads the playerListener field and adds an error listener through the binder
 * that counts each call. It then starts playback, so every test begins Playing with one play
 * counted. The tests check faults and timed resets, the stop after too many errors in a row or
 * when offline, and how each kind of focus loss is handled.
 */
package com.evtazo.jewishmusicstream.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;

import com.evtazo.jewishmusicstream.TestHost;
import com.evtazo.jewishmusicstream.helper.PlaybackState;
import com.evtazo.jewishmusicstream.helper.StreamPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Error recovery and audio focus, on a player that only counts what it is told. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {
    private StreamPlayerService service;
    private StreamPlayer.PlaybackListener listener;
    private AudioManager audio;
    /**
     * plays, releases and errorsTold count calls made by the service; JUnit builds a new instance
     * for each test, so they start at 0.
     */
    private int plays;
    private int releases;
    private int errorsTold;

    @Before
    public void open() throws Exception {
        TestHost.startRadio();
        service = TestHost.service();
        ReflectionHelpers.setField(service, "player", new StreamPlayer() {
            // True after play and false after release, so isActive tells whether a stream is open.
            private boolean active;

            @Override public void play(String url, PlaybackListener listener) { plays++; active = true; }
            @Override public void setPlaying(boolean playing) { }
            @Override public boolean isActive() { return active; }
            @Override public void release() { releases++; active = false; }
        });
        // Read after the player swap, so the tests drive the same listener the service gives its
        // player.
        listener = ReflectionHelpers.getField(service, "playerListener");
        ((StreamPlayerService.PlayerBinder) service.onBind(new Intent())).addErrorListener(() -> errorsTold++);
        audio = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        // startPlayback calls play once, so plays is 1 when each test begins.
        service.startPlayback();
    }

    @After
    public void close() {
        TestHost.close();
    }

    @Test
    public void anErrorFaultsThenResetsThePlayerSoonerBeforeTheSixthInARow() throws Exception {
        // One error marks Faulted; a reset then releases and plays again, giving releases 1, plays
        // 2 and Playing.
        listener.onError();
        assertEquals(PlaybackState.Faulted, service.playbackState);
        TestHost.until(() -> releases == 1, 1000);
        assertEquals(2, plays);
        assertEquals(PlaybackState.Playing, service.playbackState);

        // errorCount 5 makes the next error the sixth in a row: 500 ms later, with the main looper
        // idled, no release has happened, and the release comes within a further 1500 ms.
        ReflectionHelpers.setField(service, "errorCount", 5);
        listener.onError();
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(1, releases);
        TestHost.until(() -> releases == 2, 1500);
        assertEquals(3, plays);
    }

    @Test
    public void moreThanTwentyErrorsInARowStopAndTellTheErrorListeners() {
        // errorCount 20 makes this the 21st error in a row: playback stops and the error listener
        // is told once.
        ReflectionHelpers.setField(service, "errorCount", 20);
        listener.onError();
        assertEquals(PlaybackState.Stopped, service.playbackState);
        assertEquals(1, errorsTold);
        // Once stopped, errors are ignored.
        listener.onError();
        assertEquals(1, errorsTold);
    }

    @Test
    public void anErrorOfflineStopsAndTellsTheErrorListeners() {
        // With no active network the service is offline, so a single error stops it and tells the
        // listener.
        shadowOf((ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        listener.onError();
        assertEquals(PlaybackState.Stopped, service.playbackState);
        assertEquals(1, errorsTold);
    }

    @Test
    public void aStartReportClearsTheErrorCountAndSetsPlaying() {
        listener.onError();
        listener.onStarted();
        // onStarted resets errorCount to 0 and sets Playing; 600 ms later releases is still 0, so
        // no reset follows the earlier error.
        assertEquals(0, (int) ReflectionHelpers.getField(service, "errorCount"));
        assertEquals(PlaybackState.Playing, service.playbackState);
        TestHost.run(600);
        assertEquals(0, releases);
    }

    @Test
    public void losingFocusStopsAndAbandonsIt() {
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        // A permanent loss stops playback and abandons focus, using the same listener that
        // requested it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(PlaybackState.Stopped, service.playbackState);
        assertSame(focus, shadowOf(audio).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void aTransientLossStopsAndKeepsFocusAndAGainStartsAgain() {
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        // A transient loss stops playback but keeps focus, since nothing is abandoned, and a later
        // gain starts playback again.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(PlaybackState.Stopped, service.playbackState);
        assertNull(shadowOf(audio).getLastAbandonedAudioFocusListener());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(PlaybackState.Playing, service.playbackState);
    }
}
