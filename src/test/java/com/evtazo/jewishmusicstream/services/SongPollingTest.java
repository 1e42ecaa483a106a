/*
 * Robolectric tests that start the radio, write the JSON files it serves, bind StreamPlayerService
 * and wait for its song or stream URLs to change. Each test registers song::set as a song listener
 * through listen, so the reported Track lands in the shared song field. It then polls with
 * TestHost.until and a 5000 limit before checking the result.
 */
package com.evtazo.jewishmusicstream.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.evtazo.jewishmusicstream.TestHost;
import com.evtazo.jewishmusicstream.helper.Track;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The rules now playing and the stream URLs rest on: fallback links, the default song, default URLs. */
@RunWith(RobolectricTestRunner.class)
public class SongPollingTest {
    /**
     * Holds the latest Track passed to the listener; an AtomicReference so a value set on any
     * thread is seen by the until lambdas.
     */
    private final AtomicReference<Track> song = new AtomicReference<>();

    @After
    public void close() {
        TestHost.close();
    }

    private StreamPlayerService listen() {
        StreamPlayerService service = TestHost.service();
        ((StreamPlayerService.PlayerBinder) service.onBind(new Intent())).addSongListener(song::set);
        return service;
    }

    @Test
    public void missingShopAndWebsiteLinksFallBackToTheSearchPrefix() throws Exception {
        TestHost.startRadio();
        TestHost.write("system/web/song.json", "{\"ARTIST\": \"Avi\", \"TITLE\": \"Shalom\", \"ALBUM\": \"Peace\", \"PICTURE\": \"\"}");
        listen();
        // song.json has no shop or website field, so the expected links are the search prefix plus
        // the album, Peace, and plus the artist, Avi.
        assertTrue(TestHost.until(() -> song.get() != null
                && "https://radio.example/search?q=Peace".equals(song.get().buyCdUrl), 5000));
        assertEquals("https://radio.example/search?q=Avi", song.get().websiteUrl);
    }

    @Test
    public void aSongThatDoesNotParseGivesTheDefaultSong() throws Exception {
        TestHost.startRadio();
        // The closing brace is missing, so parsing fails.
        TestHost.write("system/web/song.json", "{\"ARTIST\": \"Avi\"");
        listen();
        assertTrue(TestHost.until(() -> song.get() != null, 5000));
        assertEquals("JewishMusic Stream Radio", song.get().title);
        assertEquals(null, song.get().picture);
    }

    @Test
    public void aFailedUrlFetchKeepsTheDefault() throws Exception {
        TestHost.startRadio();
        // Deleting chromecast.json makes the cast URL fetch fail while the android URL still
        // loads.
        new File(TestHost.RADIO, "urls/chromecast.json").delete();
        TestHost.write("urls/androidstream.json", "{\"URL\": \"http://live.radio-host.example:8000/x\"}");
        StreamPlayerService service = listen();
        // Reads the private field; the fetched .../x is expected to come out as .../x; with a
        // semicolon added.
        assertTrue(TestHost.until(() -> ReflectionHelpers.<String>getField(service, "androidStreamUrl").endsWith("/x;"), 5000));
        // The cast URL keeps its default on port 9000, since its fetch failed.
        assertEquals("http://live.radio-host.example:9000/;", ReflectionHelpers.getField(service, "castStreamUrl"));
    }
}
