/*
 * Shared player screen that binds to StreamPlayerService and mirrors its playback state, current
 * track and album art into the layout, while rotating ad images fetched from a JSON feed. Service
 * callbacks arrive through listeners registered in onServiceConnected and post their view work to
 * the UI thread. Ads flow from loadAds, which builds a queue under adLock, to startAdRotation,
 * whose timer takes one entry per interval and calls loadAds again once the queue is empty.
 * Lifecycle methods start and stop ad rotation, Cast route discovery and the service binding;
 * onDestroy skips unbinding when the instance closed itself as a duplicate.
 */
package com.evtazo.jewishmusicstream;

import android.Manifest;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.mediarouter.app.CustomMediaRouteControllerDialog;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.app.MediaRouteControllerDialog;
import androidx.mediarouter.app.MediaRouteControllerDialogFragment;
import androidx.mediarouter.app.MediaRouteDialogFactory;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.android.cts.levtec.jewishmusicstrean.R;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.common.GoogleApiAvailability;
import com.evtazo.jewishmusicstream.gcm.RegistrationIntentService;
import com.evtazo.jewishmusicstream.helper.BitmapLoader;
import com.evtazo.jewishmusicstream.helper.PlaybackState;
import com.evtazo.jewishmusicstream.helper.HttpHelper;
import com.evtazo.jewishmusicstream.helper.Track;
import com.evtazo.jewishmusicstream.services.StreamPlayerService;
import com.evtazo.jewishmusicstream.ui.AboutDialog;
import com.evtazo.jewishmusicstream.ui.GIFAnimationView;
import com.evtazo.jewishmusicstream.ui.MessageDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

import org.json.JSONObject;

public abstract class PlayerBaseActivity extends AppCompatActivity {
    /**
     * Last bitmap produced by the loader thread, read by updateAlbumArt; a failed load leaves the
     * previous bitmap in place.
     */
    private Bitmap albumArt;
    /**
     * Name whose load attempt last finished; onResume compares it with albumArtName to fetch art
     * that changed while paused.
     */
    private String loadedAlbumArtName;
    /**
     * Set by the timer task while one ad is fetched and decoded, so an overlapping tick returns
     * without taking another entry.
     */
    private volatile boolean adBusy = false;
    /**
     * True from onPause until the end of onResume; while set, song changes record the new art name
     * but do not download it.
     */
    private volatile boolean paused = false;
    /**
     * Art name wanted for the current track; a failed load resets it to an empty string, so the
     * same name arriving again no longer matches and is retried.
     */
    private String albumArtName;
    /**
     * Seconds between ads, from the feed's changeInterval; multiplied by 1000 for the timer
     * period.
     */
    private int adChangeInterval;
    private ServiceConnection serviceConnection;
    /**
     * Null until the service connects and again after disconnect; every user checks for null
     * first.
     */
    private StreamPlayerService.PlayerBinder playerBinder;
    /**
     * Read from preference prefs_text_links, defaulting to true; gates the title, artist and
     * buy-CD links.
     */
    private boolean textLinksEnabled;
    /**
     * Starts true so the first offline check swaps in the no-connection view; views change only
     * when the state flips.
     */
    private boolean lastConnected = true;
    /**
     * Set when onCreate closes a copy that is not its task root, so onDestroy leaves the binding
     * and ad timer alone.
     */
    private boolean relaunchedElsewhere = false;
    /**
     * Last non-null track from the service; used by the link handlers and to repaint after a
     * configuration change.
     */
    private Track currentTrack;
    private MediaRouter mediaRouter;
    private MediaRouter.Callback routeCallback;
    private MediaRouteSelector routeSelector;
    /**
     * Volatile because it is replaced and cleared from the loader thread, the timer thread and the
     * UI thread.
     */
    private volatile Timer refreshTimer;
    /**
     * Click-through address of the ad on screen, or null when the entry has no url or an empty
     * one.
     */
    private String adUrl;
    /**
     * Guarded by adLock; replaced as a whole by loadAds and consumed from the front by the timer.
     */
    private List<JSONObject> adQueue;
    private final Object adLock = new Object();
    /**
     * Last view update for an ad, replayed by onConfigurationChanged after the layout is rebuilt.
     */
    private Runnable adRunnable;
    /**
     * Ad image bytes keyed by URL; a WeakHashMap may drop an entry once its key is no longer
     * strongly held, and a miss simply downloads again.
     */
    private WeakHashMap<String, byte[]> imageCache;

    /**
     * A null track is ignored; the requested flag shows or hides the requested marker.
     */
    private void updateTrackInfo(Track track) {
        if (track == null) return;

        runOnUiThread(() -> {
            ((TextView)findViewById(R.id.artistField)).setText(track.artist);
            ((TextView)findViewById(R.id.songField)).setText(track.title);
            ((TextView)findViewById(R.id.albumField)).setText(track.album);
            findViewById(R.id.requestedField).setVisibility(track.requested ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * Downloads on a new thread. On OutOfMemoryError the name is cleared and the old bitmap kept;
     * any other error falls back to the logo image. In every case the finally block marks the name
     * as loaded and shows whatever bitmap is held.
     */
    private void loadAlbumArt(final String name) {
        Log.d("JMS-MA", "Loading new album art");
        final String URL = "https://radio.example/system/web/art/" + name;
        new Thread(() -> {
            try {
                albumArt = BitmapLoader.loadFromUrl(URL);
            } catch (OutOfMemoryError ex) {
                albumArtName = "";
            } catch (Exception ex) {
                try {
                    albumArt = BitmapLoader.loadFromUrl("https://radio.example/system/web/art/logo.jpg");
                } catch (Exception ex2) {
                    albumArtName = "";
                }
            } finally {
                loadedAlbumArtName = name;
                updateAlbumArt();
            }
        }).start();
    }

    /**
     * The listeners are created once here, so the very same instances can be removed in
     * onServiceDisconnected.
     */
    private void bindPlayerService() {
        final StreamPlayerService.ErrorListener errorHandler = () -> runOnUiThread(() -> {
            updatePlayButton();
            updateConnectionState();
        });

        final StreamPlayerService.StateListener stateHandler = (state) -> runOnUiThread(() -> {
            updatePlayButton();
            updateConnectionState();
        });

        // Not wrapped in runOnUiThread; the methods it calls post their own view changes.
        final StreamPlayerService.SongListener songHandler = (song) -> {
            updateConnectionState();

            if (song == null) return;
            currentTrack = song;
            updateTrackInfo(song);

            // Example: picture null or "" becomes "logo.jpg"; if the previous track also used
            // "logo.jpg", nothing is reloaded.
            String newArtID = song.picture;
            if (newArtID == null || "".equals(newArtID)) {
                Log.d("JMS-MA", "No album art provided - using default");
                newArtID = "logo.jpg";
            }

            // Only a changed name triggers a download; while paused the name is just recorded and
            // onResume loads it.
            if (!newArtID.equals(albumArtName)) {
                albumArtName = newArtID;
                if (!paused)
                    loadAlbumArt(newArtID);
            }
        };

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                playerBinder = (StreamPlayerService.PlayerBinder) service;
                playerBinder.addErrorListener(errorHandler);
                playerBinder.addStateListener(stateHandler);
                playerBinder.addSongListener(songHandler);
                // Once bound, preferences are pushed to the service, the button is synced and
                // phone-state permission is requested.
                loadPreferences();
                updatePlayButton();
                requestPhoneStatePermission();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // Guards a second call, because unbindPlayerService invokes this callback
                // directly.
                if (playerBinder == null) return;
                playerBinder.removeErrorListener(errorHandler);
                playerBinder.removeStateListener(stateHandler);
                playerBinder.removeSongListener(songHandler);
                playerBinder = null;
            }
        };

        // BIND_AUTO_CREATE creates the service if it is not already running.
        bindService(new Intent(this, StreamPlayerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Offline means no binder or a binder that reports offline. Views are swapped only on a
     * transition tracked by lastConnected, and the current state is returned. Example:
     * lastConnected is true and the binder is null, so the main layout is hidden, ad rotation
     * stops and false is returned; a second offline call changes nothing.
     */
    private boolean updateConnectionState() {
        boolean connected;

        if (playerBinder == null || !playerBinder.isOnline()) {
            connected = false;
            if (lastConnected) {
                runOnUiThread(() -> {
                    findViewById(R.id.mainLayout).setVisibility(View.GONE);
                    findViewById(R.id.noConnectionField).setVisibility(View.VISIBLE);
                    stopAdRotation();
                });
            }
        } else {
            connected = true;
            if (!lastConnected) {
                runOnUiThread(() -> {
                    findViewById(R.id.noConnectionField).setVisibility(View.GONE);
                    findViewById(R.id.mainLayout).setVisibility(View.VISIBLE);
                    // On reconnect, ads reload only if the queue is missing or empty, so a
                    // rotation still running carries on.
                    synchronized (adLock) {
                        if (adQueue == null || adQueue.isEmpty()) loadAds();
                    }
                });
            }
        }

        lastConnected = connected;

        return connected;
    }

    /**
     * On a TV it returns false without a dialog. A nonzero result means Play Services are
     * unavailable: a user-resolvable error shows the library's dialog, and anything else finishes
     * the activity. It returns true only when services are available.
     */
    private boolean checkPlayServices() {
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return false;
        }
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != 0) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, 9000).show();
            } else {
                finish();
            }
            return false;
        }

        return true;
    }

    /**
     * Tries the platform action bar title id, then the platform action bar, then the library's two
     * ids; if none is found, no listener is attached.
     */
    private void setupTitleClickListener() {
        View title = findViewById(getResources().getIdentifier("action_bar_title", "id", "android"));
        if (title == null)
            title = findViewById(getResources().getIdentifier("action_bar", "id", "android"));

        if (title == null)
            title = findViewById(androidx.mediarouter.R.id.action_bar_title);
        if (title == null)
            title = findViewById(androidx.mediarouter.R.id.action_bar);

        if (title != null) {
            title.setOnClickListener(v -> {
                if (!textLinksEnabled)
                    return;

                AnalyticsApplication.trackScreenEvent(this, "Links", "Homepage (ActionBar)");
                openUrl(getString(R.string.homepage));
            });
        }
    }

    /**
     * First tick runs at once (delay 0), then every adChangeInterval seconds; for example a
     * changeInterval of 15 gives a period of 15000 ms.
     */
    private void startAdRotation() {
        // A rotation begun by an overlapping loader is ended first, so one timer runs.
        stopAdRotation();
        refreshTimer = new Timer();
        refreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Skips this tick if the previous one is still downloading or decoding.
                if (adBusy) return;

                JSONObject ad;
                synchronized (adLock) {
                    // An empty queue ends this timer and fetches a fresh feed, whose success
                    // starts a new rotation.
                    if (adQueue.isEmpty()) {
                        stopAdRotation();
                        loadAds();
                        return;
                    }

                    ad = adQueue.remove(0);
                    adBusy = true;
                }

                try {
                    // The url key is optional; a missing or empty url leaves the ad unclickable.
                    adUrl = ad.has("url") && !ad.getString("url").equals("") ? ad.getString("url") : null;
                    String adsURL = ad.getString("image");

                    byte[] data = null;
                    // Cached bytes are reused; a miss or a null entry leads to a download whose
                    // result is cached.
                    if (imageCache.containsKey(adsURL)) {
                        data = imageCache.get(adsURL);
                    }
                    if (data == null) {
                        data = HttpHelper.downloadBytes(adsURL);
                        imageCache.put(adsURL, data);
                    }
                    if (data == null) return;
                    // GIF is detected by extension, ignoring case. GIFs keep raw bytes for
                    // GIFAnimationView; other images are decoded here on the timer thread, so the
                    // UI thread only swaps views.
                    boolean isGif = adsURL.toLowerCase().endsWith(".gif");

                    final byte[] gifData = !isGif ? null: data;
                    final Bitmap adImage = isGif ? null: BitmapLoader.decodeBytes(data);

                    // Kept in a field so onConfigurationChanged can replay it on the new layout.
                    adRunnable = () -> {
                        ImageView image = findViewById(R.id.adImageView);
                        GIFAnimationView animation = findViewById(R.id.adAnimationView);

                        if (isGif) {
                            image.setVisibility(View.GONE);
                            animation.setVisibility(View.VISIBLE);
                            animation.setImageData(gifData);
                        } else {
                            animation.setVisibility(View.GONE);
                            image.setVisibility(View.VISIBLE);
                            image.setImageBitmap(adImage);
                            image.invalidate();
                        }
                    };

                    runOnUiThread(adRunnable);
                } catch (Exception ex) {
                    // Either the URL was wrong, or for some reason we couldn't get the image - but we don't care.
                } finally {
                    // Runs on every exit path, including the null-data return and exceptions, so
                    // later ticks are not blocked.
                    adBusy = false;
                }
            }
        }, 0, adChangeInterval * 1000);
    }

    private void startRegistrationService() {
        startService(new Intent(this, RegistrationIntentService.class));
    }

    /**
     * CastContext is initialised first. Any failure leaves mediaRouter null, which turns off the
     * cast button in onCreateOptionsMenu and route callbacks in onStart and onStop.
     */
    private void initMediaRouter() {
        try {
            CastContext.getSharedInstance(this);
            mediaRouter = MediaRouter.getInstance(this);
            routeSelector = new MediaRouteSelector.Builder()
                                .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
                                .addControlCategory(MediaControlIntent.CATEGORY_LIVE_AUDIO)
                                .build();
            routeCallback = new RouteCallback();
        } catch (Exception ex) {
            Log.w("JMS-MA", "Unable to initialize Media Router.");
        }
    }

    private void setupPlayButton() {
        ImageButton playButton = findViewById(R.id.playButton);
        playButton.setOnClickListener(v -> togglePlayback());
    }

    private boolean isPlaying() {
        return playerBinder != null && playerBinder.getState() == PlaybackState.Playing;
    }

    /**
     * Works on a new thread and does nothing while the service is unbound or offline. The feed is
     * an object with changeInterval plus entries under keys "0", "1", and so on, read in order
     * until the first missing key; for example keys "0", "1" and "3" give two entries, and "3" is
     * never reached.
     */
    private void loadAds() {
        new Thread(() -> {
            if (playerBinder == null || !playerBinder.isOnline())
                return;

            stopAdRotation();
            try {
                String data = HttpHelper.fetchText("https://radio.example/androidapp/ads.json");
                if (data == null || data.isEmpty())
                    throw new Exception("Unable to obtain ad definitions");

                JSONObject json = new JSONObject(data);
                adChangeInterval = json.getInt("changeInterval");

                List<JSONObject> newQueue = new ArrayList<>();
                int i = 0;
                while (json.has(Integer.toString(i))) {
                    newQueue.add(json.getJSONObject(Integer.toString(i)));
                    i++;
                }

                synchronized (adLock) {
                    adQueue = newQueue;
                }

                startAdRotation();
            } catch (Exception ex) {
                // After any failure the thread sleeps a minute, then calls loadAds, which starts a
                // new thread; retries end once the service is unbound or offline.
                try {
                    //noinspection BusyWait
                    Thread.sleep(60000);
                } catch (Exception ignored) {
                }
                loadAds();
            }
        }).start();
    }

    /**
     * The service rereads its preferences before the text-link flag is read here.
     */
    private void loadPreferences() {
        if (playerBinder != null)
            playerBinder.refreshPreferences();

        textLinksEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("prefs_text_links", true);
    }

    /**
     * Asks only on Android M and later, and only if not yet granted; the answer arrives in
     * onRequestPermissionsResult.
     */
    private void requestPhoneStatePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED)
            return;
        requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
    }

    /**
     * Starts only when connected and not already playing; the connection check also updates the
     * offline views.
     */
    private void startPlayback() {
        if (updateConnectionState() && !isPlaying() && playerBinder != null) {
            playerBinder.startPlayback();
        }
    }

    private void stopPlayback() {
        if (playerBinder == null)
            return;

        playerBinder.stopPlayback();
    }

    /**
     * The field is cleared before cancelling, so other callers see no timer; cancel stops future
     * ticks, while a tick already running finishes.
     */
    private void stopAdRotation() {
        if (refreshTimer == null) return;

        Timer timer = refreshTimer;
        refreshTimer = null;
        timer.cancel();
        timer.purge();
    }

    private void togglePlayback() {
        if (isPlaying()) {
            stopPlayback();
        } else {
            startPlayback();
        }
    }

    /**
     * The system does not call onServiceDisconnected for a normal unbind, so it is called here to
     * remove the listeners and null the binder before unbinding.
     */
    private void unbindPlayerService() {
        if (serviceConnection == null)
            return;
        // Playback is stopped before the connection is released, and the listeners are removed.
        if (isPlaying())
            playerBinder.stopPlayback();
        serviceConnection.onServiceDisconnected(null);
        unbindService(serviceConnection);
    }

    /**
     * Does nothing until both a wanted name and a decoded bitmap exist.
     */
    private void updateAlbumArt() {
        if (albumArtName == null || albumArt == null) return;
        runOnUiThread(() -> ((ImageView)findViewById(R.id.albumImage)).setImageBitmap(albumArt));
    }

    /**
     * Faulted shows the fault message and the pause icon, and Stopped shows the play icon; any
     * other state leaves the icon unchanged.
     */
    private void updatePlayButton() {
        if (playerBinder == null)
            return;
        final ImageButton playButton = findViewById(R.id.playButton);

        findViewById(R.id.faultMessage).setVisibility(playerBinder.getState() == PlaybackState.Faulted ? View.VISIBLE : View.GONE);

        int newIcon;
        switch (playerBinder.getState()) {
            case Playing:
            case Faulted:
                newIcon = R.drawable.ic_pause;
                break;
            case Stopped:
                newIcon = R.drawable.ic_play;
                break;
            default:
                return;
        }

        playButton.setImageResource(newIcon);
    }

    /**
     * Only destinations starting with "http" or "mailto" open; null, empty or other schemes are
     * ignored. If no app can handle the intent, a toast names the kind of app to install.
     */
    public void openUrl(String destination) {
        if (destination == null || destination.equals("")) return;

        String clientType = null;
        Intent intent = null;
        if (destination.startsWith("http")) {
            clientType = "webbrowser";
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(destination));
        } else if (destination.startsWith("mailto")) {
            clientType = "mail client";
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(destination));
        }
        if (intent == null) return;

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(PlayerBaseActivity.this, "No application can handle this request. Please install a "+ clientType +".",  Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lets menu and background code open links through the UI thread.
     */
    public void openUrlAsync(final String destination) {
        runOnUiThread(() -> openUrl(destination));
    }

    /**
     * openUrl ignores a null adUrl, so an ad without a link only records the analytics event.
     */
    public void onAdClick(View view) {
        AnalyticsApplication.trackScreenEvent(this, "Links", "Advertising");
        openUrl(adUrl);
    }

    public void onArtistClick(View v) {
        if (!textLinksEnabled || currentTrack == null) return;

        AnalyticsApplication.trackScreenEvent(this, "Links", "Artist Homepage");
        openUrl(currentTrack.websiteUrl);
    }

    /**
     * Sends the user to the home screen instead of finishing, so the activity and its service
     * binding stay alive.
     */
    @Override public void onBackPressed() {
        // This prevents us from just exiting.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void onBuyCDClick(View v) {
        if (!textLinksEnabled || currentTrack == null) return;

        AnalyticsApplication.trackScreenEvent(this, "Links", "Buy CD");
        openUrl(currentTrack.buyCdUrl);
    }

    /**
     * The layout is re-inflated, so listeners, art, track text, button state and the last ad must
     * all be applied again.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        setContentView(R.layout.activity_main);
        setupTitleClickListener();
        setupPlayButton();
        updateAlbumArt();
        updateTrackInfo(currentTrack);
        updatePlayButton();

        if (adRunnable != null)
            runOnUiThread(adRunnable);

        super.onConfigurationChanged(config);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A copy that is not its task root finishes at once; its onDestroy then skips the cleanup
        // meant for the real instance.
        super.onCreate(savedInstanceState);

        if (!isTaskRoot()) {
            // Not the root of its task: close this copy; onDestroy() then leaves the service binding alone.
            relaunchedElsewhere = true;
            finish();
            return;
        }

        setContentView(R.layout.activity_main);

        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // On a TV the screen is fixed to landscape.
        if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Created before any ad timer can run, since the timer task reads it without a null check.
        imageCache = new WeakHashMap<>();
        setupTitleClickListener();
        setupPlayButton();
        // Cast and push registration are set up only when Play Services are available.
        if (checkPlayServices()) {
            initMediaRouter();
            startRegistrationService();
        }

        // Bound last; the connection callback then loads preferences, updates the button and
        // requests permission.
        bindPlayerService();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The cast button is added only when the media router initialised, and its controller
        // dialog is replaced with the custom one.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        if (mediaRouter != null) {
            MenuItem mediaRouteMenuItem = CastButtonFactory.setUpMediaRouteButton(
                getApplicationContext(),
                menu,
                R.id.media_route_menu_item);
            MediaRouteActionProvider actionProvider = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(mediaRouteMenuItem);
            if (actionProvider != null) {
                actionProvider.setDialogFactory(new MediaRouteDialogFactory() {
                    @NonNull
                    @Override
                    public MediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
                        return new CastControllerDialogFragment();
                    }
                });
            }
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Skipped for a duplicate copy, which never bound the service or started ads.
        if (!relaunchedElsewhere) {
            unbindPlayerService();
            stopAdRotation();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Settings and About open their screens and then still defer to the superclass.
            case R.id.settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return super.onOptionsItemSelected(item);
            case R.id.share:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_extra_text));
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share_dialog_title)));
                return true;
            case R.id.web:
                AnalyticsApplication.trackScreenEvent(this, "Links", "Homepage");
                openUrlAsync(getString(R.string.homepage));
                return true;
            case R.id.contact:
                AnalyticsApplication.trackScreenEvent(this, "Links", "Contact");
                openUrlAsync(getString(R.string.contactLink));
                return true;
            case R.id.about:
                new AboutDialog(this).show();
                return super.onOptionsItemSelected(item);
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        // Rotation stops while hidden; the paused flag defers album art downloads until resume.
        super.onPause();
        stopAdRotation();
        paused = true;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        // The service is refreshed whatever the user answered.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (playerBinder != null)
            playerBinder.refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Ads are reloaded and connection state and preferences are rechecked on every resume.
        loadAds();
        updateConnectionState();
        loadPreferences();

        AnalyticsApplication.trackScreen(this);

        // The extra is removed before the dialog shows, so a later resume with the same intent
        // shows nothing again.
        if (getIntent().getBooleanExtra("GCM", false)) {
            getIntent().removeExtra("GCM");

            new MessageDialog(this,
                    getIntent().getStringExtra("title"),
                    getIntent().getStringExtra("message"))
                    .show();
        }

        // Loads art whose name changed while paused, or whose earlier load never finished.
        if (albumArtName != null && !albumArtName.equals(loadedAlbumArtName)) {
            loadAlbumArt(albumArtName);
        }
        // Cleared last, so song changes during resume still defer to the check above.
        paused = false;
    }

    @Override
    protected void onStart() {
        // Route discovery runs only between onStart and onStop.
        super.onStart();
        if (mediaRouter != null) {
            mediaRouter.addCallback(routeSelector, routeCallback,
                MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
            mediaRouter.updateSelectedRoute(routeSelector);
        }
    }

    @Override
    protected void onStop() {
        if (mediaRouter != null) {
            mediaRouter.removeCallback(routeCallback);
        }
        super.onStop();
    }

    /**
     * When a remote route is unselected for any reason other than disconnection, the current Cast
     * session is ended and casting stops; local routes are ignored.
     */
    private class RouteCallback extends MediaRouter.Callback {
            @Override
            public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info, int reason) {
                if(info.getPlaybackType() == MediaRouter.RouteInfo.PLAYBACK_TYPE_LOCAL) return;

                if (reason != MediaRouter.UNSELECT_REASON_DISCONNECTED) {
                    CastContext.getSharedInstance(PlayerBaseActivity.this).getSessionManager().endCurrentSession(true);
                }
            }
    }

    /**
     * Public and static so the framework can recreate it; it supplies
     * CustomMediaRouteControllerDialog as the cast controller.
     */
    public static class CastControllerDialogFragment extends MediaRouteControllerDialogFragment {
        @Override
        public MediaRouteControllerDialog onCreateControllerDialog(Context context, Bundle savedInstanceState) {
                return new CustomMediaRouteControllerDialog(context);
        }
    }
}
