/*
 * Main player screen. On top of PlayerBaseActivity it handles two menu entries, playlist and song
 * request, logging each as an analytics link event before opening its page; any other item falls
 * through to the base class.
 */
package com.evtazo.jewishmusicstream;

import android.view.MenuItem;

import com.android.cts.levtec.jewishmusicstrean.R;

public class MainActivity extends PlayerBaseActivity {
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.playlist:
                {
                    AnalyticsApplication.trackScreenEvent(this, "Links", "Playlist");
                    openUrlAsync("https://radio.example/playing/");
                    return true;
                }
            case R.id.songRequest:
                {
                    AnalyticsApplication.trackScreenEvent(this, "Links", "Song Request");
                    openUrlAsync("https://radio.example/requests/");
                    return true;
                }
        }

        return super.onOptionsItemSelected(item);
    }
}
