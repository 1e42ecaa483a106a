/*
 * Checks that a song the server publishes reaches the main screen's fields, its album art and
 * requested marker, and the foreground notification's text, and that a song.json rewritten later
 * is picked up by a following poll. It also checks that the stream and search URLs the server
 * hands out replace the service's defaults, and that the Buy CD action then uses the search URL.
 */
package com.evtazo.jewishmusicstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.cts.levtec.jewishmusicstrean.R;
import com.evtazo.jewishmusicstream.services.StreamPlayerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** What is playing, and the URLs the station hands out. */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {
    @After
    public void close() {
        TestHost.close();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The tests tell the images apart by bitmap width, 64 for the song's picture and 48 for the
     * logo, and a missing image counts as 0.
     */
    private static int artWidth(MainActivity activity) {
        BitmapDrawable art = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.albumImage)).getDrawable();
        return art == null ? 0 : art.getBitmap().getWidth();
    }

    @Test
    public void theSongReachesTheScreenTheNotificationAndTheNextPoll() throws Exception {
        TestHost.startRadio();
        // A non-zero REQUESTID marks the song as requested, and empty BUYCD and WEBSITE values
        // mean there are no links.
        TestHost.write("system/web/song.json", "{\"ARTIST\": \"Avi\", \"TITLE\": \"Shalom\", \"ALBUM\": \"Peace\","
                + " \"REQUESTID\": 7, \"BUYCD\": \"\", \"WEBSITE\": \"\", \"PICTURE\": \"cover.png\"}");
        // commit() writes the preference synchronously, before the service is created; with it,
        // the service posts a foreground notification even before play.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_always_show_notification", true).commit();
        StreamPlayerService service = TestHost.service();
        MainActivity activity = TestHost.launch().get();

        assertTrue(TestHost.until(() -> artWidth(activity) == 64, 5000));
        assertEquals("Avi", text(activity, R.id.artistField));
        assertEquals("Shalom", text(activity, R.id.songField));
        assertEquals("Peace", text(activity, R.id.albumField));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.requestedField).getVisibility());
        // The notification joins title, artist and album, and adds "(requested)" for a requested
        // song.
        assertEquals("JewishMusic Stream Radio - Currently playing: Shalom - Avi from Peace (requested)",
                TestHost.text(shadowOf(service).getLastForegroundNotification().contentView, R.id.playingInfoField));

        // REQUESTID 0 and an empty PICTURE; the 20 s wait leaves room for the next poll to run.
        TestHost.write("system/web/song.json", "{\"ARTIST\": \"Dina\", \"TITLE\": \"Boker\", \"ALBUM\": \"Morning\","
                + " \"REQUESTID\": 0, \"PICTURE\": \"\"}");
        assertTrue(TestHost.until(() -> text(activity, R.id.artistField).equals("Dina"), 20000));
        assertEquals(View.GONE, activity.findViewById(R.id.requestedField).getVisibility());
        // No picture: the station's logo.
        assertTrue(TestHost.until(() -> artWidth(activity) == 48, 5000));
    }

    @Test
    public void fetchedUrlsReplaceTheDefaults() throws Exception {
        TestHost.startRadio();
        TestHost.write("urls/androidstream.json", "{\"URL\": \"http://live.radio-host.example:8000/hi\"}");
        TestHost.write("urls/searchurl.json", "{\"URL\": \"https://radio.example/find?q=\"}");
        TestHost.write("system/web/song.json", "{\"ARTIST\": \"Avi\", \"TITLE\": \"Shalom\", \"ALBUM\": \"Peace\","
                + " \"BUYCD\": \"\", \"WEBSITE\": \"\", \"PICTURE\": \"\"}");
        StreamPlayerService service = TestHost.service();
        MainActivity activity = TestHost.launch().get();

        // The stored stream URL has ";" appended to the fetched value.
        assertTrue(TestHost.until(() -> "http://live.radio-host.example:8000/hi;".equals(
                ReflectionHelpers.getField(service, "androidStreamUrl")), 5000));
        assertTrue(TestHost.until(() -> "https://radio.example/find?q=".equals(
                ReflectionHelpers.getField(service, "searchUrl")), 5000));
        // With no BUYCD link, Buy CD opens the fetched search URL with the album appended, here
        // ending in find?q=Peace.
        activity.onBuyCDClick(null);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://radio.example/find?q=Peace", opened.getDataString());
    }
}
