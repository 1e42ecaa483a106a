/*
 * Covers push messages, topic subscription, Cast sessions and analytics, each against the app and
 * service started by TestHost. The push and registration services are built by hand with
 * Robolectric. Their results are read back from the notification manager and the FirebaseMessaging
 * topics. The Cast tests begin, resume and end sessions through the shared CastContext's
 * SessionManager, then check the service's state, its audio focus and the remote media client.
 * Analytics are read from log lines tagged FirebaseAnalytics, which the analytics helper joins
 * into one string.
 */
package com.evtazo.jewishmusicstream.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import androidx.appcompat.widget.Toolbar;
import androidx.mediarouter.app.CustomMediaRouteControllerDialog;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouter;

import com.android.cts.levtec.jewishmusicstrean.R;
import com.evtazo.jewishmusicstream.AnalyticsApplication;
import com.evtazo.jewishmusicstream.MainActivity;
import com.evtazo.jewishmusicstream.PlayerBaseActivity;
import com.evtazo.jewishmusicstream.TestHost;
import com.evtazo.jewishmusicstream.WidgetProvider;
import com.evtazo.jewishmusicstream.gcm.FcmListenerService;
import com.evtazo.jewishmusicstream.gcm.RegistrationIntentService;
import com.evtazo.jewishmusicstream.helper.PlaybackState;
import com.evtazo.jewishmusicstream.ui.MessageDialog;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Push messages and topics, casting and analytics. */
@RunWith(RobolectricTestRunner.class)
public class PushCastAndAnalyticsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StreamPlayerService service;

    @Before
    public void open() throws Exception {
        TestHost.startRadio();
        service = TestHost.service();
    }

    @After
    public void close() {
        TestHost.close();
    }

    private String analytics() {
        StringBuilder logged = new StringBuilder();
        // Each message goes on its own line, so the contains checks read whole log messages.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) logged.append(item.msg).append('\n');
        return logged.toString();
    }

    @Test
    public void aPushMessageIsNotifiedAndOpensTheAppWhichShowsItOnce() {
        // Two pushes are sent; afterwards id 0 holds the second one, so a new push replaces the
        // earlier notification.
        Robolectric.buildService(FcmListenerService.class, new Intent().putExtra("title", "Earlier")).create().startCommand(0, 1);
        Robolectric.buildService(FcmListenerService.class, new Intent().putExtra("title", "Chag Sameach").putExtra("message", "Live tonight"))
                .create().startCommand(0, 1);
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Chag Sameach", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Live tonight", notification.extras.getString(Notification.EXTRA_TEXT));

        // The tap intent carries the title; launching MainActivity with it shows a MessageDialog.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("Chag Sameach", opens.getStringExtra("title"));
        ActivityController<MainActivity> controller = TestHost.launch(opens);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof MessageDialog && shown.isShowing());
        // Pausing and resuming must not show a new dialog: the latest dialog is still the same
        // one.
        controller.pause().resume();
        assertSame(shown, ShadowDialog.getLatestDialog());
    }

    @Test
    public void startingTheAppSubscribesToTheTopics() {
        TestHost.launch();
        Intent registration = shadowOf(app).getNextStartedService();
        // Launching starts more than one service, so recorded starts are skipped until the
        // RegistrationIntentService one.
        while (!RegistrationIntentService.class.getName().equals(registration.getComponent().getClassName())) {
            registration = shadowOf(app).getNextStartedService();
        }
        // The registration start is run by hand; subscribing may finish later, so the test waits
        // up to 3000 ms for android, then expects global too and not testing.
        Robolectric.buildService(RegistrationIntentService.class, registration).create().startCommand(0, 1);
        assertTrue(TestHost.until(() -> FirebaseMessaging.getInstance().topics.contains("android"), 3000));
        assertTrue(FirebaseMessaging.getInstance().topics.contains("global"));
        assertFalse(FirebaseMessaging.getInstance().topics.contains("testing"));
    }

    @Test
    public void aDeviceSessionTakesOverPlaybackFromTheCastButton() {
        MainActivity activity = TestHost.launch().get();
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        MediaRouteButton button = (MediaRouteButton) bar.getMenu().findItem(R.id.media_route_menu_item).getActionView();
        assertTrue(button.getRouteSelector().toString().contains("YOUR_CAST_APP_ID"));
        // The dialog factory must build the app's CustomMediaRouteControllerDialog.
        assertTrue(button.getDialogFactory().onCreateControllerDialogFragment()
                .onCreateControllerDialog(activity, null) instanceof CustomMediaRouteControllerDialog);

        service.togglePlayback();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Local playback requested focus; its listener is kept to check that a cast session gives
        // it up.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        CastSession session = new CastSession("session");
        // Beginning a session abandons local focus and loads the stream on the remote client with
        // the station title, while the service still reports Playing.
        CastContext.getSharedInstance(app).getSessionManager().begin(session);
        assertSame(focus, shadowOf(audio).getLastAbandonedAudioFocusListener());
        assertEquals("http://live.radio-host.example:9000/;", session.getRemoteMediaClient().loaded.contentId);
        assertEquals("JewishMusic Stream Radio", session.getRemoteMediaClient().loaded.metadata.strings.get("com.google.android.gms.cast.metadata.TITLE"));
        assertEquals(PlaybackState.Playing, service.playbackState);
    }

    @Test
    public void castSessionsStopResumeAndEnd() {
        SessionManager sessions = CastContext.getSharedInstance(app).getSessionManager();
        CastSession session = new CastSession("session");
        sessions.begin(session);
        // Stopping while casting stops the remote client; ending the session then leaves the
        // service Stopped.
        service.stop();
        assertTrue(session.getRemoteMediaClient().stopped);
        sessions.endCurrentSession(true);
        assertEquals(PlaybackState.Stopped, service.playbackState);

        // Resuming a session whose client has media sets Playing; resuming an empty one loads the
        // stream into it.
        sessions.resume(session);
        assertEquals(PlaybackState.Playing, service.playbackState);
        assertTrue(session.getRemoteMediaClient().hasMediaSession());
        CastSession empty = new CastSession("empty");
        sessions.resume(empty);
        assertEquals("http://live.radio-host.example:9000/;", empty.getRemoteMediaClient().loaded.contentId);

        MainActivity activity = TestHost.launch().get();
        MediaRouter.Callback routes = ReflectionHelpers.getField(activity, "routeCallback");
        // A route built by reflection, with its playback type set to remote, is passed to the
        // activity's route callback.
        MediaRouter.RouteInfo remote = ReflectionHelpers.callConstructor(MediaRouter.RouteInfo.class,
                ClassParameter.from(MediaRouter.ProviderInfo.class, null), ClassParameter.from(String.class, "tv"), ClassParameter.from(String.class, "tv"));
        ReflectionHelpers.setField(remote, "mPlaybackType", MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE);
        // A disconnect keeps the current cast session; only UNSELECT_REASON_STOPPED ends it and
        // stops playback.
        routes.onRouteUnselected(MediaRouter.getInstance(activity), remote, MediaRouter.UNSELECT_REASON_DISCONNECTED);
        assertSame(empty, sessions.getCurrentCastSession());
        routes.onRouteUnselected(MediaRouter.getInstance(activity), remote, MediaRouter.UNSELECT_REASON_STOPPED);
        assertNull(sessions.getCurrentCastSession());
        assertEquals(PlaybackState.Stopped, service.playbackState);
    }

    @Test
    public void screensAndEventsReachAnalyticsOnceTheAppIsCreated() {
        MainActivity activity = TestHost.launch().get();
        shadowOf(activity).clickMenuItem(R.id.web);
        new WidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        AnalyticsApplication.trackActivity("Player");
        // The log must hold the screen view, the web menu click, the widget's Enabled event and
        // the trackActivity call.
        String logged = analytics();
        assertTrue(logged.contains("screen MainActivity"));
        assertTrue(logged.contains("item_name=com.evtazo.jewishmusicstream.MainActivity") && logged.contains("item_variant=Homepage"));
        assertTrue(logged.contains("item_name=Normal Widget") && logged.contains("item_variant=Enabled"));
        assertTrue(logged.contains("Activity Bundle[{item_name=Player}]"));

        // With the static instance set to null, trackEvent logs nothing.
        ReflectionHelpers.setStaticField(AnalyticsApplication.class, "instance", null);
        AnalyticsApplication.trackEvent("Early", "General", "Updated");
        assertFalse(analytics().contains("Early"));
    }
}
