package com.evtazo.jewishmusicstream;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaFormat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.evtazo.jewishmusicstream.services.StreamPlayerService;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's and the radio's part for the tests and the example: the radio stand-in serving
 * a copy of its sample folder, the service a bind reaches, and a running clock.
 */
public final class TestHost {
    /** The folder the radio stand-in serves; tests write into it. */
    public static final File RADIO = new File("target/radio");
    private static ServiceController<StreamPlayerService> service;
    private static ActivityController<MainActivity> activity;

    public static synchronized void startRadio() throws Exception {
        Path sample = Paths.get("stubs/radio/sample");
        try (Stream<Path> files = Files.walk(sample)) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = RADIO.toPath().resolve(sample.relativize(from).toString());
                if (Files.isDirectory(from)) Files.createDirectories(to);
                else Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // One for the whole JVM, whatever sandbox a test runs in.
        if (System.getProperty("radio.stand-in") != null) return;
        System.setProperty("radio.stand-in", "started");
        // Its errors go to the console, so no unread pipe can ever stall it.
        Process server = new ProcessBuilder("java", "stubs/radio/RadioServer.java", RADIO.getPath())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        if (line == null || !line.startsWith("Radio stand-in serving")) throw new IllegalStateException("radio stand-in: " + line);
    }

    public static void write(String path, String text) throws Exception {
        Files.write(new File(RADIO, path).toPath(), text.getBytes("UTF-8"));
    }

    /** The device's MP3 decoder. */
    public static void decodeMp3() {
        MediaCodecUtil.clearDecoderInfoCache();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("mp3.decoder").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44100, 1)).build()).build());
        ShadowMediaCodec.addDecoder("mp3.decoder", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
    }

    /** Creates the service and hands its binder to whoever binds it, as Android does. */
    public static StreamPlayerService service() {
        service = Robolectric.buildService(StreamPlayerService.class).create();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, StreamPlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, StreamPlayerService.class), service.get().onBind(intent));
        // The first poll tells its listeners before it stores the song; one added in that gap would miss it.
        until(() -> ReflectionHelpers.getField(service.get(), "currentSong") != null, 5000);
        return service.get();
    }

    /** Starts MainActivity as the launcher does, once the service can be bound. */
    public static ActivityController<MainActivity> launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Starts MainActivity with the given intent, once the service can be bound. */
    public static ActivityController<MainActivity> launch(Intent launcher) {
        launcher.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        // A new process each time: the media router's singleton starts afresh, as Android's own state does.
        ReflectionHelpers.setStaticField(androidx.mediarouter.media.MediaRouter.class, "sGlobal", null);
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        run(100);
        return activity;
    }

    /** Closes what a test opened, so that its timers stop. */
    public static void close() {
        if (activity != null) activity.pause().stop().destroy();
        // Stopped first, so that no retry left pending brings the player back.
        if (service != null) {
            ((StreamPlayerService.PlayerBinder) service.get().onBind(
                    new Intent(service.get(), StreamPlayerService.class))).stopPlayback();
            service.destroy();
        }
        activity = null;
        service = null;
    }

    /** The text a notification's or widget's views show in a field. */
    public static String text(RemoteViews views, int id) {
        View shown = views.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
        return ((TextView) shown.findViewById(id)).getText().toString();
    }

    /** Lets the clock run for the given milliseconds. */
    public static void run(long millis) {
        until(() -> false, millis);
    }

    /** Lets the clock run until the condition holds; false when it did not within the time. */
    public static boolean until(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    private TestHost() {
    }
}
