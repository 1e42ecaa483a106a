/*
 * Checks the foreground playback notification, the home screen widgets and their colour setup, and
 * the rule for when the service stops itself. start saves the preferences and binds three widget
 * ids, two full widgets and one simple. It then waits until widget 1 shows the tap-to-play text,
 * so each test begins with the widgets drawn. Widget clicks, the update broadcast and the colour
 * setup only ask Android to start the service. deliverStartedService then passes those recorded
 * intents to onStartCommand, because Robolectric records a started service without running it.
 * widgetText and buttonIcon read back what was drawn.
 */
package com.evtazo.jewishmusicstream.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.cts.levtec.jewishmusicstrean.R;
import com.evtazo.jewishmusicstream.MainActivity;
import com.evtazo.jewishmusicstream.SimpleWidgetProvider;
import com.evtazo.jewishmusicstream.TestHost;
import com.evtazo.jewishmusicstream.WidgetProvider;
import com.evtazo.jewishmusicstream.WidgetSettingsActivity;
import com.evtazo.jewishmusicstream.helper.PlaybackState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/** The playback notification, the widgets, their colour setup and when the service stops itself. */
@RunWith(RobolectricTestRunner.class)
public class NotificationAndWidgetsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's widget manager shadow, which keeps the views drawn for each bound id.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private StreamPlayerService service;

    @Before
    public void open() throws Exception {
        TestHost.startRadio();
    }

    @After
    public void close() {
        TestHost.close();
    }

    private void start(boolean keepWidgetsUpdated) {
        // Widget 2 is saved as Dark while widget 1 has no colour saved; the widget test expects
        // widget 2 drawn dark and widget 1 light.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefs_keep_widget_updated", keepWidgetsUpdated)
                .putString("widget_color_2", "Dark").commit();
        // Ids 1 and 2 use the full widget and id 3 the simple one, whose play button the tests
        // read.
        widgets.bindAppWidgetId(1, new ComponentName(app, WidgetProvider.class));
        widgets.bindAppWidgetId(2, new ComponentName(app, WidgetProvider.class));
        widgets.bindAppWidgetId(3, new ComponentName(app, SimpleWidgetProvider.class));
        service = TestHost.service();
        // The result of until is not asserted here; if the text never appears, later assertions
        // fail instead.
        TestHost.until(() -> service.getString(R.string.notification_tap_to_play).equals(widgetText(1)), 3000);
    }

    /** Hands the service each start the app asked Android for, as Android does. */
    private void deliverStartedService() {
        // Each getNextStartedService call removes one recorded start, and the loop ends when it
        // returns null, so a later call does not deliver the same start twice.
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) service.onStartCommand(start, 0, 1);
    }

    private String widgetText(int id) {
        View view = widgets.getViewFor(id);
        // Null when nothing has been drawn for that id yet.
        return view == null ? null : ((TextView) view.findViewById(R.id.playingInfoField)).getText().toString();
    }

    private int buttonIcon(View view, int id) {
        // Gives the resource id the button's drawable was created from, so icons can be compared
        // with R.drawable ids.
        return shadowOf(((ImageButton) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private boolean play() {
        service.togglePlayback();
        // Returns whether Playing was reached within 3000 ms, leaving the assertion to the caller.
        return TestHost.until(() -> service.playbackState == PlaybackState.Playing, 3000);
    }

    @Test
    public void whilePlayingTheNotificationShowsTheSongAndItsButtonStops() {
        start(false);
        assertTrue(play());
        assertTrue(TestHost.until(() -> shadowOf(service).getLastForegroundNotification() != null, 3000));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The foreground notification must be posted on the channel id JewishMusicStream.
        assertEquals("JewishMusicStream", notification.getChannelId());
        // Inflating the notification's contentView gives real views, so its text and icon can be
        // read and its button clicked.
        View shown = notification.contentView.apply(app, null);
        assertTrue(((TextView) shown.findViewById(R.id.playingInfoField)).getText().toString().contains("Morning Song"));
        // While playing, the notification button shows the pause icon.
        assertEquals(R.drawable.ic_pause_nc, buttonIcon(shown, R.id.notificationPlayButton));

        // Clicking that button stops playback, and the service must also leave the foreground.
        shown.findViewById(R.id.notificationPlayButton).performClick();
        assertTrue(TestHost.until(() -> service.playbackState == PlaybackState.Stopped, 3000));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aStartFromTheBackgroundShowsTheNotificationAtOnce() {
        start(false);
        // A start flagged FROM_BACKGROUND must put the service in the foreground at once, with
        // notification id 1.
        service.onStartCommand(new Intent(app, StreamPlayerService.class).addFlags(Intent.FLAG_FROM_BACKGROUND), 0, 1);
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
    }

    @Test
    public void belowOreoTheNotificationWaitsForKillNotificationServiceWhichClearsAStaleOne() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A leftover notification with id 1 is posted first; creating KillNotificationService must
        // remove it.
        notifications.notify(1, new Notification.Builder(app, "JewishMusicStream").setSmallIcon(R.drawable.ic_notification).build());
        KillNotificationService killer = Robolectric.buildService(KillNotificationService.class).create().get();
        assertNull(shadowOf(notifications).getNotification(1));

        start(false);
        Intent kill = new Intent(service, KillNotificationService.class);
        // Binding to KillNotificationService is routed to the killer instance created above, so
        // the service talks to it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(kill, kill.getComponent(), killer.onBind(kill));
        // SDK_INT is lowered to N_MR1, below Oreo, for this one start only, and the finally block
        // sets it to VANILLA_ICE_CREAM even if the start throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            service.onStartCommand(new Intent().addFlags(Intent.FLAG_FROM_BACKGROUND), 0, 1);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        // Below Oreo the service does not go foreground inside onStartCommand; id 0 means no
        // foreground call has happened yet.
        assertEquals(0, shadowOf(service).getLastForegroundNotificationId());
        TestHost.run(50);
        // After 50 ms of queued work the foreground notification with id 1 is shown.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
    }

    @Test
    public void widgetsAreDrawnByStateAndColourAndTheirButtonTogglesPlayback() {
        start(false);
        // The update broadcast names only ids 1 and 2; widget 3 is drawn by the service the
        // provider asked to start.
        new WidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {1, 2}));
        deliverStartedService();
        assertTrue(TestHost.until(() -> widgets.getViewFor(3) != null, 3000));
        // Playback is stopped, so the simple widget shows the play icon.
        assertEquals(R.drawable.ic_play_nc, buttonIcon(widgets.getViewFor(3), R.id.widgetPlayButton));
        TextView dark = widgets.getViewFor(2).findViewById(R.id.playingInfoField);
        // Widget 2, saved as Dark, gets white text and the widget_back background, while widget 1,
        // with no saved colour, gets widget_back_light.
        assertEquals(0xFFFFFFFF, dark.getCurrentTextColor());
        assertEquals(R.drawable.widget_back, shadowOf(widgets.getViewFor(2).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.widget_back_light, shadowOf(widgets.getViewFor(1).getBackground()).getCreatedFromResId());

        // A click on the widget body opens MainActivity.
        widgets.getViewFor(1).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The simple widget's play button starts playback through a service start, delivered on
        // the next line, and its icon then turns to pause.
        widgets.getViewFor(3).findViewById(R.id.widgetPlayButton).performClick();
        deliverStartedService();
        assertTrue(TestHost.until(() -> service.playbackState == PlaybackState.Playing
                && buttonIcon(widgets.getViewFor(3), R.id.widgetPlayButton) == R.drawable.ic_pause_nc, 3000));
    }

    @Test
    public void widgetTextFollowsTheState() {
        start(false);
        assertEquals(service.getString(R.string.notification_tap_to_play), widgetText(1));
        WidgetUpdater updater = ReflectionHelpers.getField(service, "widgetUpdater");
        // Faulted shows the streaming error text whatever song text is passed.
        updater.update(PlaybackState.Faulted, "Now");
        assertTrue(TestHost.until(() -> service.getString(R.string.notification_streaming_error).equals(widgetText(1)), 3000));
        // Playing shows the given text as it is.
        updater.update(PlaybackState.Playing, "Now");
        assertTrue(TestHost.until(() -> "Now".equals(widgetText(1)), 3000));
        // With prefs_keep_widget_updated on, reloaded through loadPreferences, a Stopped update
        // still shows the given text.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefs_keep_widget_updated", true).commit();
        updater.loadPreferences(PreferenceManager.getDefaultSharedPreferences(app));
        updater.update(PlaybackState.Stopped, "Kept");
        assertTrue(TestHost.until(() -> "Kept".equals(widgetText(1)), 3000));
        // With no active network, a Playing update shows the offline text instead of the song.
        shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        updater.update(PlaybackState.Playing, "Now");
        assertTrue(TestHost.until(() -> service.getString(R.string.notification_offline).equals(widgetText(1)), 3000));
    }

    @Test
    public void colourSetupSavesTheColourRedrawsAndReturnsTheWidget() {
        start(false);
        // Widget id 1 is passed as the widget being set up.
        WidgetSettingsActivity settings = Robolectric.buildActivity(WidgetSettingsActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1)).setup().get();
        Spinner colours = settings.findViewById(R.id.colorSchemeSpinner);
        // Position 0 is Light, so selecting position 1 chooses Dark, as the saved value then
        // shows.
        assertEquals("Light", colours.getItemAtPosition(0));
        colours.setSelection(1);
        settings.findViewById(R.id.save_button).performClick();
        // Saving stores the choice under widget_color_ followed by the widget id, and returns
        // RESULT_OK with that same id.
        assertEquals("Dark", PreferenceManager.getDefaultSharedPreferences(app).getString("widget_color_1", null));
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals(1, shadowOf(settings).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // Saving asks for a service start; delivering it redraws widget 1 with white, dark-scheme
        // text.
        deliverStartedService();
        assertTrue(TestHost.until(() -> ((TextView) widgets.getViewFor(1).findViewById(R.id.playingInfoField)).getCurrentTextColor() == 0xFFFFFFFF, 3000));

        // Without a widget id, the activity finishes at once with RESULT_CANCELED.
        WidgetSettingsActivity withoutId = Robolectric.buildActivity(WidgetSettingsActivity.class).setup().get();
        assertTrue(withoutId.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(withoutId).getResultCode());
    }

    @Test
    public void theServiceStopsItselfOnlyWhenUnboundStoppedAndNoWidgetIsKeptUpdated() {
        // With a widget kept updated, unbinding does not stop the service, even though nothing is
        // playing.
        start(true);
        service.onUnbind(new Intent());
        assertFalse(shadowOf(service).isStoppedBySelf());
        // The second case runs after its own close and a fresh start, as between tests.
        TestHost.close();

        start(false);
        assertTrue(play());
        service.onUnbind(new Intent());
        // Unbinding while playing does not stop the service either.
        assertFalse(shadowOf(service).isStoppedBySelf());
        service.stop();
        // A null intent is what Android passes to onStartCommand on a restart; now unbound,
        // stopped and with no widget kept updated, the service stops itself.
        service.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
