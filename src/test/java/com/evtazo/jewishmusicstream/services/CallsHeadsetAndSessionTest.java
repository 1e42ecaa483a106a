/*
 * Drives the stream player service under Robolectric to check how headset unplugs, phone calls and
 * the system media session start and stop playback. The checks also cover the cases where the
 * preferences or casting change the outcome. Each test starts from TestHost.startRadio and ends
 * with TestHost.close. The play helper fetches the service on first use, toggles it and waits
 * until it reports Playing. afterBroadcast sends an intent and runs queued work for 50 ms before
 * reading the state, so the receivers have acted by the time a result is checked. RecordedSession
 * takes the place of MediaSession in the session test, so the test can read the metadata, playback
 * state and button callback the service handed over.
 */
package com.evtazo.jewishmusicstream.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.evtazo.jewishmusicstream.MainActivity;
import com.evtazo.jewishmusicstream.TestHost;
import com.evtazo.jewishmusicstream.helper.PlaybackState;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;

/** Headset, phone calls and the media session. */
@RunWith(RobolectricTestRunner.class)
public class CallsHeadsetAndSessionTest {
    /**
     * Shared by all tests, so broadcasts and audio focus go through the same Robolectric
     * application the service runs in.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    /**
     * Null until play fetches it or a test assigns it directly.
     */
    private StreamPlayerService service;

    @Before
    public void open() throws Exception {
        TestHost.startRadio();
    }

    @After
    public void close() {
        TestHost.close();
    }

    private void play() {
        // Some tests assign service before calling play; this keeps that instance instead of
        // fetching again.
        if (service == null) service = TestHost.service();
        service.togglePlayback();
        // The toggle may settle asynchronously, so the test waits up to 3000 ms and fails if
        // Playing is never reached.
        assertTrue(TestHost.until(() -> service.playbackState == PlaybackState.Playing, 3000));
    }

    private PlaybackState afterBroadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Runs pending work for 50 ms so the receiver's reaction is finished before the state is
        // read.
        TestHost.run(50);
        return service.playbackState;
    }

    @Test
    public void unpluggingTheHeadsetStopsPlayback() {
        // No headset when the service starts: Android hands that state to the receiver at once.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        play();
        // Plugging in (state 1) must leave playback running; only the change back to state 0 stops
        // it.
        assertEquals(PlaybackState.Playing, afterBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1)));
        assertEquals(PlaybackState.Stopped, afterBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0)));
        // Playback is started again so the noisy-audio broadcast is checked on its own, apart from
        // the plug event.
        play();
        assertEquals(PlaybackState.Stopped, afterBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)));
    }

    @Test
    public void theHeadsetIsIgnoredWithThePreferenceOffOrWhileCasting() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_stop_on_headset_eject", false).commit();
        play();
        // With pref_stop_on_headset_eject false, the noisy broadcast must leave playback running.
        assertEquals(PlaybackState.Playing, afterBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)));
        // Committing is followed by the binder's refreshPreferences so the service reads the
        // preference as on; then only the cast session begun below can explain the Playing result.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_stop_on_headset_eject", true).commit();
        ((StreamPlayerService.PlayerBinder) service.onBind(new Intent())).refreshPreferences();
        CastContext.getSharedInstance(app).getSessionManager().begin(new CastSession("session"));
        assertEquals(PlaybackState.Playing, afterBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)));
    }

    @Test
    public void aCallStopsPlaybackKeepingFocusAndItsEndStartsItAgain() {
        service = TestHost.service();
        MainActivity activity = TestHost.launch().get();
        // Launching the activity must ask for READ_PHONE_STATE as its first requested permission.
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Robolectric does not answer permission requests by itself, so request code 1 and a
        // granted result are fed back by hand.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_PHONE_STATE}, new int[] {PackageManager.PERMISSION_GRANTED});
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        play();
        // Ringing stops playback at once, so the state is read straight after with no waiting.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(PlaybackState.Stopped, service.playbackState);
        // Null means focus was never abandoned: a call keeps audio focus while it stops playback.
        assertNull(shadowOf(audio).getLastAbandonedAudioFocusListener());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Going back to idle restarts playback, because the call was what stopped it.
        assertEquals(PlaybackState.Playing, service.playbackState);

        // Playback is stopped by hand before this call, so the end of the call must leave it
        // stopped; only a stop caused by the call is undone.
        service.stop();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(PlaybackState.Stopped, service.playbackState);

        // With pref_restart_after_call false, reloaded through the binder on the next line, the
        // end of a call no longer restarts playback.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_restart_after_call", false).commit();
        ((StreamPlayerService.PlayerBinder) service.onBind(new Intent())).refreshPreferences();
        play();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(PlaybackState.Stopped, service.playbackState);
    }

    /** Android's side of a media session: what the session was given. */
    @Implements(MediaSession.class)
    public static class RecordedSession extends ShadowMediaSession {
        /**
         * Each field keeps the last value the service passed in, and is null until that setter is
         * called.
         */
        MediaMetadata metadata;
        android.media.session.PlaybackState state;
        MediaSession.Callback buttons;

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            this.metadata = metadata;
        }

        @Implementation
        protected void setPlaybackState(android.media.session.PlaybackState state) {
            this.state = state;
        }

        @Implementation
        protected void setCallback(MediaSession.Callback buttons, Handler handler) {
            // The handler is not kept; the test calls the recorded callback directly on its own
            // thread.
            this.buttons = buttons;
        }
    }

    @Test
    @Config(shadows = RecordedSession.class)
    public void whilePlayingOverBluetoothTheSessionCarriesTheSongAndItsButtons() {
        // Bluetooth A2DP is switched on before the service starts, the case in which this test
        // expects a media session.
        audio.setBluetoothA2dpOn(true);
        service = TestHost.service();
        play();
        // sessionController and mediaSession are private, so they are read by reflection; the
        // session may appear after playback starts, hence the 3000 ms wait.
        SongSessionController controller = ReflectionHelpers.getField(service, "sessionController");
        assertTrue(TestHost.until(() -> ReflectionHelpers.getField(controller, "mediaSession") != null, 3000));
        MediaSession session = ReflectionHelpers.getField(controller, "mediaSession");
        // Shadow.extract returns the RecordedSession that the Config annotation attached, holding
        // what the service passed in.
        RecordedSession recorded = Shadow.extract(session);
        assertTrue(session.isActive());
        assertEquals("Morning Song", recorded.metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("The Sample Singers", recorded.metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
        assertEquals("First Light", recorded.metadata.getString(MediaMetadata.METADATA_KEY_ALBUM));
        assertEquals(android.media.session.PlaybackState.STATE_PLAYING, recorded.state.getState());

        // The recorded callback acts as the media buttons: pause and stop both leave the service
        // Stopped, and play starts it again.
        recorded.buttons.onPause();
        assertEquals(PlaybackState.Stopped, service.playbackState);
        recorded.buttons.onPlay();
        assertEquals(PlaybackState.Playing, service.playbackState);
        recorded.buttons.onStop();
        assertEquals(PlaybackState.Stopped, service.playbackState);
        // After stop, the controller drops its session; the 17000 ms wait allows for a delay
        // before it does.
        assertTrue(TestHost.until(() -> ReflectionHelpers.getField(controller, "mediaSession") == null, 17000));
    }
}
