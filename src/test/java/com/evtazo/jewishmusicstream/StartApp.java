/*
 * Runs the app end to end for someone to watch. It starts the radio server and the MP3 decoder,
 * creates the service, launches the main screen and waits for a song title, then prints what the
 * screen shows. It presses play, lets 3 s of clock run and prints again, then draws the whole
 * window into a bitmap and saves it as a PNG. The output depends on native graphics mode.
 */
package com.evtazo.jewishmusicstream;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.cts.levtec.jewishmusicstrean.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a user would: the radio stand-in, then MainActivity from the launcher; lets
 * the clock run, presses play, prints what the screen shows and saves it to target/screen.png.
 * Run by name: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        TestHost.startRadio();
        TestHost.decodeMp3();
        TestHost.service();
        MainActivity activity = TestHost.launch().get();
        // The result is not checked; after at most 5 s, whatever the screen shows is printed.
        TestHost.until(() -> text(activity, R.id.songField).length() > 0, 5000);
        print(activity, "opened");

        activity.findViewById(R.id.playButton).performClick();
        TestHost.run(3000);
        print(activity, "after pressing play");

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out size of the decor view, so the view must already have a
        // non-zero size, or createBitmap throws.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument does not change the result.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved the screen to target/screen.png");
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void print(MainActivity activity, String when) {
        // Online is read from the main layout's visibility and a fault from the fault message's
        // visibility; the icon's resource entry name gives the play state.
        boolean online = activity.findViewById(R.id.mainLayout).getVisibility() == View.VISIBLE;
        boolean faulted = activity.findViewById(R.id.faultMessage).getVisibility() == View.VISIBLE;
        int icon = shadowOf(((ImageButton) activity.findViewById(R.id.playButton)).getDrawable()).getCreatedFromResId();
        System.out.println("== " + when);
        System.out.println("artist:     " + text(activity, R.id.artistField));
        System.out.println("song:       " + text(activity, R.id.songField));
        System.out.println("album:      " + text(activity, R.id.albumField));
        System.out.println("play state: " + activity.getResources().getResourceEntryName(icon) + (faulted ? " (faulted)" : ""));
        System.out.println("connection: " + (online ? "online" : "offline"));
    }
}
