/*
 * Drives the main screen against the local radio server. Each test writes the song and an optional
 * ad list into the served folder, creates the service, launches the activity and waits for the
 * first song's artist. The helpers read a field's text, treat an image view as shown only when it
 * is visible and holds a drawable, and take the URL of the next started activity. The tests press
 * ads, text links, menu items and buttons and check which URLs open, which ads show, and what
 * survives back and rotation.
 */
package com.evtazo.jewishmusicstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Animatable;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.mediarouter.app.MediaRouteButton;

import com.android.cts.levtec.jewishmusicstrean.R;
import com.evtazo.jewishmusicstream.ui.AboutDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The main screen: ads, text links, menu, settings, back and rotation. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * A song with a picture, a CD shop link and a website, so that both the artist field and the
     * Buy CD button have somewhere to go.
     */
    private static final String SONG = "{\"ARTIST\": \"Avi\", \"TITLE\": \"Shalom\", \"ALBUM\": \"Peace\", \"PICTURE\": \"cover.png\","
            + " \"BUYCD\": \"https://shop.example/cd\", \"WEBSITE\": \"https://avi.example/\"}";
    private static final String PNG = "https://radio.example/androidapp/banner.png";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void close() {
        TestHost.close();
    }

    private static String ads(int interval, String... ads) {
        StringBuilder json = new StringBuilder("{\"changeInterval\": " + interval);
        for (int i = 0; i < ads.length; i += 2) {
            json.append(", \"").append(ads[i]).append("\": {\"image\": \"").append(ads[i + 1]).append("\", \"url\": \"https://radio.example/ad").append(ads[i]).append("\"}");
        }
        return json.append("}").toString();
    }

    private void open(String ads) throws Exception {
        TestHost.startRadio();
        TestHost.write("system/web/song.json", SONG);
        // A null list removes ads.json, so the server has no ad list to hand out.
        if (ads == null) new File(TestHost.RADIO, "androidapp/ads.json").delete();
        else TestHost.write("androidapp/ads.json", ads);
        // The service comes first so that the bind made by the launch finds a service that already
        // holds the first song.
        TestHost.service();
        controller = TestHost.launch();
        activity = controller.get();
        // The result of the wait is not checked here; if the song never arrives, the later asserts
        // fail instead.
        TestHost.until(() -> text(R.id.artistField).equals("Avi"), 5000);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        View view = activity.findViewById(id);
        // Being visible is not enough, because a view can be shown before its image has been
        // decoded into a drawable.
        return view.getVisibility() == View.VISIBLE && ((ImageView) view).getDrawable() != null;
    }

    private String opened() {
        // Each started intent is taken only once, so a call returns null when nothing has started
        // since the previous call.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    /** The newest ad loader, when it waits before trying again. */
    private static Thread waitingAdThread() {
        // The loader is recognised by its stack: a thread in a timed wait with both sleep and
        // PlayerBaseActivity frames. When several match, the highest id wins, because thread ids
        // grow with creation order.
        Thread newest = null;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String stack = Arrays.toString(thread.getStackTrace());
            if (thread.getState() == Thread.State.TIMED_WAITING && stack.contains("sleep") && stack.contains("PlayerBaseActivity")
                    && (newest == null || thread.getId() > newest.getId())) {
                newest = thread;
            }
        }
        return newest;
    }

    private void clickBuyCd() {
        ViewGroup main = activity.findViewById(R.id.mainLayout);
        // Clicks every direct Button child of the main layout, which relies on Buy CD being the
        // only one.
        for (int i = 0; i < main.getChildCount(); i++) {
            if (main.getChildAt(i) instanceof Button) main.getChildAt(i).performClick();
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void adsRotateAndOpenTheirLinks() throws Exception {
        // The first ad, a PNG, must show in the image view; with a change interval of 1, the
        // second ad, a GIF, must replace it within 3 s.
        open(ads(1, "0", PNG, "1", "https://radio.example/androidapp/banner.gif"));
        assertTrue(TestHost.until(() -> shown(R.id.adImageView), 5000));
        activity.findViewById(R.id.adImageView).performClick();
        assertEquals("https://radio.example/ad0", opened());

        // A GIF ad goes to the animation view and hides the image view, and its drawable must be
        // an Animatable that is already running.
        assertTrue(TestHost.until(() -> shown(R.id.adAnimationView), 3000));
        assertEquals(View.GONE, activity.findViewById(R.id.adImageView).getVisibility());
        assertTrue(((Animatable) ((ImageView) activity.findViewById(R.id.adAnimationView)).getDrawable()).isRunning());
        activity.findViewById(R.id.adAnimationView).performClick();
        assertEquals("https://radio.example/ad1", opened());
    }

    @Test
    public void gifsAreToldByExtensionInAnyCase() throws Exception {
        TestHost.startRadio();
        // The copy differs from the sample GIF only in the case of its name and extension.
        Files.copy(new File(TestHost.RADIO, "androidapp/banner.gif").toPath(), new File(TestHost.RADIO, "androidapp/BANNER.GIF").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        open(ads(100, "0", "https://radio.example/androidapp/BANNER.GIF"));
        assertTrue(TestHost.until(() -> shown(R.id.adAnimationView), 5000));
    }

    @Test
    public void adsAreReadUntilTheFirstGap() throws Exception {
        // Keys 0, 1 and 3 with no 2: reading stops at the gap, so at most two ads are taken.
        open(ads(100, "0", PNG, "1", PNG, "3", PNG));
        assertTrue(TestHost.until(() -> shown(R.id.adImageView), 5000));
        // The first is shown, the second waits, the fourth is never read.
        assertEquals(1, ReflectionHelpers.<List<?>>getField(activity, "adQueue").size());
    }

    @Test
    public void adsThatCannotBeHadAreTriedAgainAfterAWaitAndOnlyTheNewestRotationRuns() throws Exception {
        // With no ads.json the loader fails and sleeps before retrying; the test waits until such
        // a sleeping thread exists.
        open(null);
        assertTrue(TestHost.until(() -> waitingAdThread() != null, 5000));
        TestHost.write("androidapp/ads.json", ads(100, "0", PNG));
        // Interrupting the sleep makes the loader try again at once, and this time it finds the
        // list just written.
        waitingAdThread().interrupt();
        assertTrue(TestHost.until(() -> shown(R.id.adImageView), 5000));
        // A second loader, whose fetch overlapped, starts its rotation too.
        Timer first = ReflectionHelpers.getField(activity, "refreshTimer");
        ReflectionHelpers.callInstanceMethod(activity, "startAdRotation");
        // A cancelled java.util.Timer rejects any new task with IllegalStateException, so this
        // throw shows that starting a rotation cancelled the earlier timer.
        assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() { public void run() { } }, 0));
    }

    @Test
    public void textLinksOpenTheSongsPagesAndTheHomepage() throws Exception {
        open(null);
        activity.findViewById(R.id.artistField).performClick();
        assertEquals("https://avi.example/", opened());
        clickBuyCd();
        assertEquals("https://shop.example/cd", opened());
        // Clicking the toolbar itself opens the homepage.
        activity.findViewById(androidx.appcompat.R.id.action_bar).performClick();
        assertEquals("https://radio.example/", opened());
        // An ftp URL starts no activity.
        activity.openUrl("ftp://radio.example/");
        assertNull(opened());

        // With activity checking on, no installed activity resolves the link, so the app shows a
        // toast instead of opening it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.artistField).performClick();
        assertEquals("No application can handle this request. Please install a webbrowser.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theMenuOpensSettingsShareLinksAndAboutAndHoldsTheCastButton() throws Exception {
        open(null);
        shadowOf(activity).clickMenuItem(R.id.settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.share);
        // Share goes through a chooser that wraps an intent carrying the share text as EXTRA_TEXT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.share_extra_text),
                chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(activity).clickMenuItem(R.id.web);
        assertEquals("https://radio.example/", opened());
        shadowOf(activity).clickMenuItem(R.id.contact);
        assertEquals("mailto:info@radio.example", opened());
        shadowOf(activity).clickMenuItem(R.id.playlist);
        assertEquals("https://radio.example/playing/", opened());
        shadowOf(activity).clickMenuItem(R.id.songRequest);
        assertEquals("https://radio.example/requests/", opened());
        shadowOf(activity).clickMenuItem(R.id.about);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AboutDialog && ShadowDialog.getLatestDialog().isShowing());

        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        // The cast button is the action view of the toolbar's media route item.
        assertTrue(bar.getMenu().findItem(R.id.media_route_menu_item).getActionView() instanceof MediaRouteButton);
    }

    @Test
    public void settingsShowTheFivePreferencesAndTakeEffectOnResume() throws Exception {
        open(null);
        // The settings activity is built on its own; it shares the default preferences with the
        // open main screen.
        PreferenceScreen screen = Robolectric.buildActivity(SettingsActivity.class).setup().get().getPreferenceScreen();
        assertEquals(5, screen.getPreferenceCount());
        String[] keys = {"prefs_text_links", "pref_stop_on_headset_eject", "pref_restart_after_call",
                "pref_always_show_notification", "prefs_keep_widget_updated"};
        for (int i = 0; i < keys.length; i++) {
            // Uses the key as the failure message; the first three preferences default to checked
            // and the last two to unchecked, which is what i < 3 encodes.
            assertEquals(keys[i], i < 3, ((CheckBoxPreference) screen.findPreference(keys[i])).isChecked());
        }
        ((CheckBoxPreference) screen.findPreference("prefs_text_links")).setChecked(false);
        activity.findViewById(R.id.artistField).performClick();
        assertEquals("https://avi.example/", opened());
        controller.pause().resume();
        activity.findViewById(R.id.artistField).performClick();
        assertNull(opened());
    }

    @Test
    public void backGoesHomeAndRotationKeepsTheScreen() throws Exception {
        open(ads(100, "0", PNG));
        activity.findViewById(R.id.playButton).performClick();
        assertTrue(TestHost.until(() -> shown(R.id.adImageView) && shown(R.id.albumImage), 5000));

        // Back sends the user to the home screen instead of finishing the activity.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());

        // Rotating to landscape recreates the views: the artist field must be a new instance, but
        // the text, both images and the pause icon must come back.
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        View before = activity.findViewById(R.id.artistField);
        controller.configurationChange(landscape);
        TestHost.run(100);
        assertFalse(before == activity.findViewById(R.id.artistField));
        assertEquals("Avi", text(R.id.artistField));
        assertTrue(shown(R.id.albumImage) && shown(R.id.adImageView));
        assertEquals(R.drawable.ic_pause,
                shadowOf(((ImageButton) activity.findViewById(R.id.playButton)).getDrawable()).getCreatedFromResId());
    }
}
