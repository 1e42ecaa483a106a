/*
 * Runs stream playback inside an Android service that is both bound and started, and sends audio
 * either to a local StreamPlayer or to a Google Cast session. PlayerBinder listeners receive
 * state, song and error changes. onCreate sets up the component lifecycles, the cast session
 * listener, the player, a 15-second song-polling timer and three background fetches that replace
 * the default stream and search URLs. Clients act through the binder, and the widget and
 * notification act through onStartCommand intents; audio-focus changes and player errors feed back
 * into startPlayback and stopPlayback. The service stops itself once no client is bound, playback
 * is Stopped and the widget updater reports idle.
 */
package com.evtazo.jewishmusicstream.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.android.cts.levtec.jewishmusicstrean.R;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.evtazo.jewishmusicstream.AnalyticsApplication;
import com.evtazo.jewishmusicstream.helper.HttpHelper;
import com.evtazo.jewishmusicstream.helper.PlaybackState;
import com.evtazo.jewishmusicstream.helper.StreamPlayer;
import com.evtazo.jewishmusicstream.helper.StringCallback;
import com.evtazo.jewishmusicstream.helper.Track;
import com.evtazo.jewishmusicstream.helper.DefaultStreamPlayer;
import com.evtazo.jewishmusicstream.helper.player.WifiLocker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Background service for playing audio stream.
 * </p>
 * *Supports automatic reconnecting.
 * <p>
 * * Pauses stream during phone calls.
 */
public class StreamPlayerService extends Service implements SessionManagerListener<Session> {
  @Override
  public void onSessionStarting(Session session) {

  }

  /**
   * Marks the cast link as gone and reports Stopped; local playback is not resumed here.
   */
  @Override
  public void onSessionEnded(Session session, int error) {
    this.castConnected = false;
    this.setPlaybackState(PlaybackState.Stopped);
  }

  @Override
  public void onSessionStarted(Session session, String sessionId) {
    // The flag is set first, so the isCasting checks made after this callback route playback to
    // the cast session.
    this.castConnected = true;
    // If local audio is running, it is stopped and audio focus is given up so sound does not play
    // on both the phone and the cast device.
    if (this.playbackState != PlaybackState.Stopped) {
      this.player.setPlaying(false);
      this.audioManager.abandonAudioFocus(this.audioFocusListener);
    }

    // This is also reached from onSessionResumed with a null session id, which loads the cast
    // stream into a resumed session that has no media.
    this.loadMediaToCast(session);

    this.setPlaybackState(PlaybackState.Playing);
  }

  @Override
  public void onSessionStartFailed(Session session, int error) {
    // Only the flag changes here; the playback state is left as it was.
    this.castConnected = false;
  }

  @Override
  public void onSessionResuming(Session session, String sessionId) {

  }

  @Override
  public void onSessionResumeFailed(Session session, int error) {
    // A failed resume is handled like a session end.
    this.castConnected = false;
    this.setPlaybackState(PlaybackState.Stopped);
  }

  @Override
  public void onSessionSuspended(Session session, int reason) {

  }

  @Override
  public void onSessionResumed(Session session, boolean wasSuspended) {
    // A resumed session that already holds remote media keeps it; only the flag, local audio and
    // state are updated.
    CastSession castSession = this.getCastSession(session);
    // If there is no session or it holds no media, this is handled like a fresh session start
    // through onSessionStarted.
    if (castSession == null || !castSession.getRemoteMediaClient().hasMediaSession()) {
      this.onSessionStarted(session, null);
      return;
    }
    // This matches onSessionStarted except that no media is loaded, because the remote media
    // client already has a session.
    this.castConnected = true;
    if (this.playbackState != PlaybackState.Stopped) {
      this.player.setPlaying(false);
      this.audioManager.abandonAudioFocus(this.audioFocusListener);
    }

    this.setPlaybackState(PlaybackState.Playing);
  }
  /**
   * addComponent calls loadPreferences and then start; updateWidgets reruns loadPreferences, the
   * binder's refresh calls refresh, and onDestroy calls stop, each in insertion order.
   */
  interface ComponentLifecycle {
    void loadPreferences (SharedPreferences sharedPreferences);
    void start();
    void stop();
    void refresh();
  }

  interface RemoteViewsUpdater {
    void updateWidget(RemoteViews remoteViews, int widgetId);
  }

  /**
   * onSongChanged can receive null: the polling timer sends null while offline, and a new listener
   * gets the current song, which is null before the first poll.
   */
  public interface SongListener {
    void onSongChanged(Track song);
  }

  public interface ErrorListener {
    void onError();
  }

  /**
   * States are delivered on the main thread because setPlaybackState posts through the main-looper
   * handler.
   */
  public interface StateListener {
    void onStateChanged(PlaybackState playbackState);
  }

  /**
   * Activity-service binder
   */
  public static class PlayerBinder extends Binder {
    private final StreamPlayerService service;
    private final List<ErrorListener> errorListeners;
    private final List<StateListener> stateListeners;
    private final List<SongListener> songListeners;

    /**
     * Created once in the service constructor, so every client binding shares the same listener
     * lists.
     */
    private PlayerBinder(StreamPlayerService service) {
      this.service = service;
      this.errorListeners = new ArrayList<>();
      // Error and state lists are plain lists; state notifications run on the main thread.
      this.stateListeners = new ArrayList<>();
      // Song listeners are told on the polling timer's thread while clients add and remove them.
      this.songListeners = new CopyOnWriteArrayList<>();
    }

    /**
     * The notification and widget are redrawn before listeners are told, so they show the new
     * state even when no client is bound.
     */
    private void notifyState(PlaybackState playbackState) {
      this.service.notificationController.update(this.service.notificationTitle);
      this.service.widgetUpdater.update(playbackState, this.service.nowPlayingText);
      for (StateListener stateListener : this.stateListeners) {
        if (stateListener == null) continue;
        stateListener.onStateChanged(playbackState);
      }
    }

    /**
     * Runs on the polling timer's background thread, and song may be null while offline.
     */
    private void notifySong(Track song) {
      this.service.notificationController.update(this.service.notificationTitle);
      for (SongListener songListener : this.songListeners) {
        if (songListener == null) continue;
        songListener.onSongChanged(song);
      }
    }

    private void notifyError() {
      // An analytics event is recorded for every error delivered to clients, even when none are
      // registered.
      AnalyticsApplication.trackEvent("StreamPlayerService", "Playback", "Error");
      for (ErrorListener errorListener : this.errorListeners) {
        if (errorListener == null) continue;
        errorListener.onError();
      }
    }

    /**
     * Get current playback state/
     */
    public PlaybackState getState() {
      return this.service.playbackState;
    }

    /**
     * Register for a song change callback.
     */
    public void addSongListener(SongListener callback) {
      if (callback == null) return;
      this.songListeners.add(callback);
      // The new listener is told about the current song at once, so it does not wait up to 15
      // seconds for the next poll; the song can be null.
      callback.onSongChanged(this.service.currentSong);
    }

    /**
     * Register for an error callback.
     */
    public void addErrorListener(ErrorListener callback) {
      if (callback == null) return;
      this.errorListeners.add(callback);
    }

    /**
     * Register for a state change callback.
     */
    public void addStateListener(StateListener callback) {
      if (callback == null) return;
      this.stateListeners.add(callback);
    }

    /**
     * Unregister for a song change callback.
     */
    public void removeSongListener(SongListener callback) {
      if (callback == null) return;
      // Removing a listener that was never added has no effect.
      this.songListeners.remove(callback);
    }

    /**
     * Unregister for an error callback.
     */
    public void removeErrorListener(ErrorListener callback) {
      if (callback == null) return;
      this.errorListeners.remove(callback);
    }

    /**
     * Unregister for a state change callback.
     */
    public void removeStateListener(StateListener callback) {
      if (callback == null) return;
      this.stateListeners.remove(callback);
    }

    /**
     * Check if device is online.
     */
    public boolean isOnline() {
      return this.service.isOnline();
    }

    /**
     * Refresh the service components.
     */
    public void refresh() {
      this.service.refreshComponents();
    }

    /**
     * Load and use new preferences values.
     */
    public void refreshPreferences() {
      // Reloads the default shared preferences into every component and then redraws the
      // notification and the widget.
      this.service.updateWidgets();
    }

    /**
     * Start playback.
     */
    public void startPlayback() {
      this.service.startPlayback();
    }

    /**
     * Stop playback.
     */
    public void stopPlayback() {
      // Goes through stop(), which also gives up audio focus when playing locally.
      this.service.stop();
    }
  }

  // Poll for currently-playing interval (15 seconds)
  private final int metadataReloadInterval = 15000;

  // Grace period to wait for stream recovery (350 milliseconds)
  private final int recoveryWaitAttemptsShort = 6;
  /**
   * The error count is checked against recoveryWaitAttemptsShort (6): errors 1 to 5 in a row wait
   * 350 ms before a reset, and errors 6 to 20 wait 750 ms.
   */
  private final int recoveryWaitIntervalShort = 350;
  private final int recoveryWaitIntervalLong = 750;

  // Maximum number of retries in sequence
  private final int maxRetryAttempts = 20;

  /**
   * These start as the same fallbacks that onCreate passes to fetchStreamUrl, so playback works
   * before the fetches finish. They are volatile because they are written on the main thread and
   * read on the timer thread.
   */
  private volatile String androidStreamUrl = "http://live.radio-host.example:8000/;";
  private volatile String castStreamUrl = "http://live.radio-host.example:9000/;";
  private volatile String searchUrl = "https://mostlymusic.com/search?aff=AFFILIATE_ID&type=product&q=";

  // Binder to maintain connection with activity
  private PlayerBinder binder;
  /**
   * Counts active bindings: onBind adds one and onUnbind takes one away. shouldStopService treats
   * zero or less as unbound.
   */
  private int bindCount;

  private CastContext castContext;
  /**
   * Set only by the cast session callbacks; isCasting also requires castContext to exist.
   */
  private boolean castConnected;

  private AudioManager audioManager;
  private ConnectivityManager connectivityManager;
  /**
   * Caches the last result of isOnline, which keeps the previous value if the connectivity query
   * throws.
   */
  private volatile boolean online;
  /**
   * Counts player errors in a row; onStarted and stopPlayback set it back to 0, which cancels any
   * pending recovery reset.
   */
  private volatile int errorCount;

  // Track being played
  private Track currentSong;
  // Default track, used when song info is unavailable
  private Track defaultSong;

  // PlayerListener for player
  private StreamPlayer.PlaybackListener playerListener;
  private AudioFocusListener audioFocusListener;
  private StreamPlayer player;

  /**
   * Kept in insertion order; loadPreferences, refreshComponents and stopComponents walk it in that
   * order.
   */
  private List<ComponentLifecycle> components;

  // Timer for polling current song metadata
  private Timer metadataTimer;
  private NotificationController notificationController;
  private WidgetUpdater widgetUpdater;
  private SongSessionController sessionController;

  /**
   * Both are rewritten by the polling timer on its background thread and read on the main thread
   * by the notification and the widget.
   */
  private String notificationTitle;
  private String nowPlayingText;

  // Handler to help post to UI thread
  final Handler handler = new Handler(Looper.getMainLooper());

  /**
   * Package-private so the binder can report it; startLocalPlayback also writes it directly
   * without notifying anyone.
   */
  PlaybackState playbackState = PlaybackState.Stopped;

  public StreamPlayerService() {
    this.components = new ArrayList<>();
    // The single binder is created with the service, so it exists before onCreate runs.
    this.binder = new PlayerBinder(this);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Only the first binding, when the count is 0 before the increment, also starts the service,
    // so it keeps running as a started service after clients unbind. A second binding sees 1 and
    // skips this.
    if (this.bindCount++ <= 0) {
      this.startService(intent);
    }
    return this.binder;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    --this.bindCount;
    // Unbinding the last client stops the service only if playback is Stopped and the widget
    // updater is idle.
    if (this.shouldStopService()) this.stopSelf();
    return super.onUnbind(intent);
  }

  @Override
  public void onCreate() {
    Log.i("JMS-SPS", "StreamPlayerService created.");

    // Create player listener
    this.playerListener = new PlayerListener();
    // A single instance is kept so the same object is used to request and to abandon focus.
    this.audioFocusListener = new AudioFocusListener();

    // Setup default song info
    this.defaultSong = new Track(
        this.getString(R.string.app_name_long),
        getString(R.string.app_name_long),
        this.getString(R.string.app_name_long),
        false,
        null,
        null,
        null);

    // Setup connectivity manager
    this.connectivityManager =
        (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

    // Setup audio-manager
    this.audioManager =
        (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

    // Setup cast manager
    try {
      // Getting the cast context can throw when Cast is unavailable. castContext then stays null,
      // and getCastSessionManager and isCasting return null or false.
      this.castContext = CastContext.getSharedInstance(this);
      this.getCastSessionManager().addSessionManagerListener(this);
    } catch (Exception e) {
      Log.w("JMS-SPS", "Initializing CastContext failed. Casting not available.");
    }

    // Setup components
    addComponent(new LockScreenComponent(this));
    // Each component loads its preferences and starts as soon as it is added.
    addComponent(new HeadsetComponent(this));
    addComponent(new NotificationActionComponent(this));
    addComponent(this.notificationController = new NotificationController(this));
    addComponent(this.widgetUpdater = new WidgetUpdater(this));
    // notificationController and widgetUpdater are captured here and must exist before the
    // updateWidgets call that follows.
    addComponent(this.sessionController = new SongSessionController(this));

    // Update widgets
    this.updateWidgets();

    // Create player
    this.player = new DefaultStreamPlayer(
        this,
        "1.2.10",
        new WifiLocker(this.connectivityManager,
            (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE)));

    // Begin polling for song updates
    this.startMetadataPolling();

    // get Chromecast stream
   this.fetchStreamUrl("https://radio-host.example/urls/chromecast.json", "http://live.radio-host.example:9000/;", true, new StringCallback() {
     @Override
     public void accept(String value) {
       // Runs on the main thread, because fetchStreamUrl posts its callback through the handler.
       castStreamUrl = value;
     }
   });

    // get Android stream
    this.fetchStreamUrl("https://radio-host.example/urls/androidstream.json", "http://live.radio-host.example:8000/;", true, new StringCallback() {
      @Override
      public void accept(String value) {
        // Read the next time startLocalPlayback starts the player; a stream already playing keeps
        // its old address.
        androidStreamUrl = value;
      }
    });

    // get search URL
    this.fetchStreamUrl("https://radio-host.example/urls/searchurl.json", "https://mostlymusic.com/search?aff=AFFILIATE_ID&type=product&q=", false, new StringCallback() {
      @Override
      public void accept(String value) {
        // Links on the current song that were built from the old search prefix are moved to the
        // new prefix. For example, a buy link made as the old prefix plus an album name becomes
        // the new prefix plus that album name.
        if (currentSong != null) {
          if (currentSong.buyCdUrl != null && currentSong.buyCdUrl.startsWith(searchUrl)) {
            currentSong.buyCdUrl = currentSong.buyCdUrl.replace(searchUrl, value);
          }
          if (currentSong.websiteUrl != null && currentSong.websiteUrl.startsWith(searchUrl)) {
            currentSong.websiteUrl = currentSong.websiteUrl.replace(searchUrl, value);
          }
        }
        // Assigned only after the rewrite, because the startsWith checks above must compare
        // against the old prefix.
        searchUrl = value;
      }
    });
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.i("JMS-SPS", "StreamPlayerService started.");
    // START_STICKY restarts can deliver a null intent, which skips every intent-driven action
    // here.
    if (intent != null) {
      // A start flagged as coming from the background shows the notification; if there is no
      // now-playing text yet, the title falls back to the app name.
      if ((intent.getFlags() & Intent.FLAG_FROM_BACKGROUND) == Intent.FLAG_FROM_BACKGROUND) {
        if (this.nowPlayingText == null || this.nowPlayingText.equals("")) {
          this.notificationTitle = this.getString(R.string.app_name);
        }
        this.notificationController.show(this.notificationTitle, true);
      }
      // Notify app widget
      if ("com.evtazo.jewishmusicstream.UPDATE_WIDGET".equals(intent.getAction())) {
        // UPDATE_WIDGET only redraws the widget, while REFRESH_WIDGET also reloads preferences and
        // redraws the notification.
        this.widgetUpdater.update(this.playbackState, this.nowPlayingText);
      } else if ("com.evtazo.jewishmusicstream.REFRESH_WIDGET".equals(intent.getAction())) {
        this.updateWidgets();
      } else if ("com.evtazo.jewishmusicstream.ACTION_TOGGLE_PLAY".equals(intent.getAction())) {
        this.togglePlayback();
      }
    }

    // Shut down if no clients connected and not active
    if (this.shouldStopService()) this.stopSelf();

    // The system recreates the service after killing it, which is why the intent null check above
    // is needed.
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    Log.i("JMS-SPS", "StreamPlayerService shutting down.");

    // The player is stopped and released only if it is still active.
    if (this.player != null && this.player.isActive()) {
      this.player.setPlaying(false);
      this.player.release();
    }
    SessionManager castSessionManager = this.getCastSessionManager();
    if (castSessionManager != null) castSessionManager.removeSessionManagerListener(this);

    // Polling is cancelled before components stop so the timer does not keep updating the
    // notification or widget during shutdown.
    this.cancelMetadataPolling();
    this.stopComponents();
  }

  /**
   * Load new preferences.
   */
  private void loadPreferences(SharedPreferences sp) {
    // Each component reads its own settings from the same preferences instance.
    for (ComponentLifecycle component : this.components) {
      component.loadPreferences(sp);
    }
  }

  /**
   * Notify clients of a playback state change.
   */
  private void setPlaybackState(PlaybackState playbackState) {
    if (playbackState != this.playbackState) this.playbackState = playbackState;
    // The runnable reads playbackState when it runs, not when it is posted, so two quick changes
    // both report the latest state.
    this.handler.post(new Runnable() {
      @Override
      public void run() {
        StreamPlayerService.this.binder.notifyState(StreamPlayerService.this.playbackState);
        // The session controller receives the song current at run time, so it tracks the state
        // change.
        sessionController.applyTrack(currentSong);
      }
    });
  }

  /**
   * Notify clients of a song change.
   *
   * @param song song to notify of.
   */
  private void setCurrentSong(Track song) {
    // song must not be null because equals is called on it. An equal song skips every
    // notification, but the field is still replaced.
    if (!song.equals(this.currentSong)) {
      this.binder.notifySong(song);
      this.sessionController.refreshMetadata(song);
      this.widgetUpdater.update(this.playbackState, this.nowPlayingText);
    }
    this.currentSong = song;
  }

  /**
   * Add a component to the service.
   *
   * @param component component to add.
   */
  private void addComponent(ComponentLifecycle component) {
    this.components.add(component);
    // Preferences are loaded before start so each component starts with its settings in place.
    component.loadPreferences(PreferenceManager.getDefaultSharedPreferences(this));
    component.start();
  }

  private void fetchStreamUrl(String url, String defaultUrl, boolean appendSemiColon, StringCallback callback) {
    // The network call runs on a new thread, since it cannot run on the main thread.
    new Thread(() -> {
      String streamUrl = defaultUrl;
      try {
        String webResult = HttpHelper.fetchText(url);

        // An empty or missing response is turned into an exception so that it follows the same
        // fallback path as an HTTP or JSON failure.
        if (webResult == null || webResult.isEmpty()) {
          throw new Exception("Unable to obtain stream url");
        }

        JSONObject data = new JSONObject(webResult);
        streamUrl = data.getString("URL");
      } catch (Exception e) {
        // suppress
      }

      // Only when appendSemiColon is set, a value that does not end in ';' gets one added, whether
      // it was fetched or is the default.
      if (appendSemiColon && !streamUrl.endsWith(";")) streamUrl += ";";
      final String finalStreamUrl = streamUrl;
      // The callback always runs on the main thread, with either the fetched value or the default.
      handler.post(() -> callback.accept(finalStreamUrl));
    }).start();
  }

  //region Cast
  private CastSession getCastSession(Session session) {
    // With a null or non-cast session, the session manager's current cast session is used instead.
    // This returns null when Cast could not be set up.
    if (session instanceof CastSession) {
      return (CastSession) session;
    }
    SessionManager castSessionManager = this.getCastSessionManager();
    if (castSessionManager == null) return null;
    return castSessionManager.getCurrentCastSession();
  }

  private void loadMediaToCast(Session session) {
    // Does nothing when Cast failed to initialise in onCreate.
    if (this.castContext == null) return;
    MediaMetadata mediaMetadata = new MediaMetadata(3);
    // add the title from the app resources
    mediaMetadata.putString("com.google.android.gms.cast.metadata.TITLE", this.getString(R.string.app_name_long));
    // The cast-specific stream address is used, not the one the local player uses.
    MediaInfo.Builder builder = new MediaInfo.Builder(this.castStreamUrl);
    builder.setStreamType(1);
    builder.setContentType("audio/mpeg");
    builder.setStreamDuration(0L);
    builder.setMetadata(mediaMetadata);
    MediaInfo mediaInfo = builder.build();
    this.getCastSession(session).getRemoteMediaClient().load(mediaInfo);
  }

  /**
   * Get a cast session manager instance.
   */
  private SessionManager getCastSessionManager() {
    // Returns null when Cast failed to initialise, and every caller checks for that.
    return this.castContext != null ? this.castContext.getSessionManager() : null;
  }
  //endregion

  /**
   * Attempts to establish connections with stream.
   */
  private void startLocalPlayback() {
    // Does nothing while offline, and returns before taking the lock.
    if (!this.isOnline()) return;
    synchronized (this) {
      // Holding the lock means two callers cannot both start the player.
      if (this.player.isActive()) return;
      this.player.play(this.androidStreamUrl, playerListener);
      // Set directly without notifying listeners. Playing is reported later by startPlayback or by
      // the player's onStarted callback.
      this.playbackState = PlaybackState.Stopped;
    }
  }

  /**
   * Refresh all components.
   */
  private void refreshComponents() {
    // Called from the binder's refresh on the client's thread.
    for (ComponentLifecycle component : this.components) {
      component.refresh();
    }
  }

  /**
   * Update widgets.
   */
  private void updateWidgets() {
    // Reloads every component's preferences before the redraws so they use current settings.
    loadPreferences(PreferenceManager.getDefaultSharedPreferences(this));

    this.notificationController.update(this.notificationTitle);
    this.widgetUpdater.update(this.playbackState, this.nowPlayingText);
  }

  private boolean shouldStopService() {
    // All three conditions must hold. A bound client, any state other than Stopped (Playing or
    // Faulted), or a busy widget updater keeps the service alive.
    return this.bindCount <= 0 && this.playbackState == PlaybackState.Stopped && this.widgetUpdater.isIdle();
  }

  /**
   * Infinitely poll for and notify clients of song info at an interval.
   */
  private void startMetadataPolling() {
    // Only one timer may exist; cancelMetadataPolling clears it so polling can be started again.
    if (this.metadataTimer != null) return;

    this.metadataTimer = new Timer();
    // With a delay of 0 the first poll runs at once, then every 15000 ms on the Timer's background
    // thread.
    this.metadataTimer.scheduleAtFixedRate(
        new TimerTask() {
          @Override
          public void run() {
            // While offline, listeners get a null song but currentSong keeps its last value.
            if (!StreamPlayerService.this.isOnline()) {
              StreamPlayerService.this.binder.notifySong(null);
              StreamPlayerService.this.notificationController.update(StreamPlayerService.this.notificationTitle);
              StreamPlayerService.this.widgetUpdater.update(StreamPlayerService.this.playbackState, StreamPlayerService.this.nowPlayingText);
              return;
            }

            // The default track and text stay in place when the response is empty or any fetch or
            // parse step throws.
            Track song = StreamPlayerService.this.defaultSong;
             // Obtain now playing info
            StreamPlayerService.this.nowPlayingText = "Currently playing: " + defaultSong.artist;
            StreamPlayerService.this.notificationTitle = StreamPlayerService.this.nowPlayingText;
            try {
              String webResult = HttpHelper.fetchText(
                  "https://radio-host.example/system/web/song.json");
              if (webResult != null && !webResult.isEmpty()) {
                // ARTIST, TITLE, ALBUM and PICTURE are required, and a missing one falls back to
                // the default track. A REQUESTID above 0 marks the track as requested. A missing
                // or blank BUYCD or WEBSITE becomes searchUrl plus the album name or the artist
                // name.
                JSONObject data = new JSONObject(webResult);
                // Switch songs
                song =
                    new Track(
                        data.getString("ARTIST"),
                        data.getString("TITLE"),
                        data.getString("ALBUM"),
                        data.has("REQUESTID") && data.getInt("REQUESTID") > 0,
                        data.has("BUYCD") && !data.getString("BUYCD").equals("") ? data.getString("BUYCD") : StreamPlayerService.this.searchUrl + data.getString("ALBUM"),
                        data.has("WEBSITE") && !data.getString("WEBSITE").equals("") ? data.getString("WEBSITE") : StreamPlayerService.this.searchUrl + data.getString("ARTIST"),
                        data.getString("PICTURE"));
                try {
                  StreamPlayerService.this.nowPlayingText =
                      "Currently playing: "
                          + song.title
                          + " - "
                          + song.artist
                          + " from "
                          + song.album;
                  // A requested track adds " (requested)" to the now-playing text, and the
                  // notification title includes that too.
                  if (song.requested) {
                    StreamPlayerService.this.nowPlayingText += " (requested)";
                  }

                  StreamPlayerService.this.notificationTitle =
                      StreamPlayerService.this.getString(R.string.app_name_long)
                          + " - "
                          + StreamPlayerService.this.nowPlayingText;
                } catch (Exception e) {
                  // Error in notification - suppress
                }
              }
            } catch (Exception e) {
              // Suppress exceptions caused by migratory networking
            }
            // Listeners hear only about songs that differ from the current one, but the
            // notification is redrawn on every poll.
            StreamPlayerService.this.setCurrentSong(song);
            StreamPlayerService.this.notificationController.update(StreamPlayerService.this.notificationTitle);
          }
        },
        0,
        this.metadataReloadInterval
    );
  }

  /**
   * Stop all components.
   */
  private void stopComponents() {
    // Components are stopped in insertion order.
    for (ComponentLifecycle component : this.components) {
      component.stop();
    }
  }

  /**
   * Cancel metadata polling.
   */
  private void cancelMetadataPolling() {
    if (this.metadataTimer == null) return;
    // purge drops the cancelled task, and setting the field to null allows startMetadataPolling to
    // create a new timer.
    this.metadataTimer.cancel();
    this.metadataTimer.purge();
    this.metadataTimer = null;
  }

  //region Public API-- accessed by clients

  /**
   * Check if device is connected to Chromecast.
   */
  boolean isCasting() {
    // Both conditions are needed because castConnected can only be true when Cast initialised.
    return this.castContext != null && this.castConnected;
  }

  /**
   * Check for connectivity and set online flag appropriately
   *
   * @return True if connected, false otherwise.
   */
  boolean isOnline() {
    try {
      // Connecting counts as online, so playback may start before the network is fully up.
      NetworkInfo activeNetwork = this.connectivityManager.getActiveNetworkInfo();
      this.online = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    } catch (Exception e) {
      // Suppress exception
    }
    return this.online;
  }

  /**
   * Start/resume playback.
   */
  void startPlayback() {
    // Need connectivity to initiate playback
    if (!this.isOnline()) return;

    // Start local playback if not on Chromecast
    if (this.isCasting()) {
      // Casting skips audio focus and the local player; the stream is loaded into the current cast
      // session.
      this.loadMediaToCast(null);
    } else {
      // Checked again after the start attempt, because startLocalPlayback returns without playing
      // when offline.
      if (!this.player.isActive()) this.startLocalPlayback();
      if (!this.player.isActive()) return;
      int audioFocus = this.audioManager.requestAudioFocus(this.audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
      // When focus is denied, the state is not changed to Playing even though the player may
      // already be active.
      if (audioFocus != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
        AnalyticsApplication.trackEvent("StreamPlayerService", "Playback", "Unable to gather audio focus");
        return;
      }
      AnalyticsApplication.trackEvent("StreamPlayerService", "Playback", "Started");
      this.player.setPlaying(true);
    }
    // Listeners are told Playing only after local focus has been granted, or after media has been
    // sent to the cast device.
    this.setPlaybackState(PlaybackState.Playing);
  }

  /**
   * Stop playback.
   *
   * @param releaseAudioFocus True if audio focus should be abandoned.
   */
  void stopPlayback(boolean releaseAudioFocus) {
    // Setting the count to 0 first makes any pending recovery timer see no errors and skip its
    // reset.
    this.errorCount = 0;
    this.setPlaybackState(PlaybackState.Stopped);

    // Focus is kept on a transient loss so that a later AUDIOFOCUS_GAIN can restart playback.
    if (releaseAudioFocus && !this.isCasting()) this.audioManager.abandonAudioFocus(this.audioFocusListener);

    AnalyticsApplication.trackEvent("StreamPlayerService", "Playback", "Stopped");

    if (this.isCasting()) {
      // While casting, only the remote media stops; the local player is left as it is.
      this.getCastSession(null).getRemoteMediaClient().stop();
    } else {
      this.player.setPlaying(false);
      this.player.release();
    }
  }

  void stop() {
    // Used by clients, the toggle action and error handling; it always gives up audio focus.
    this.stopPlayback(true);
  }

  /**
   * Toggle between play and stop.
   */
  void togglePlayback() {
    // Any state other than Playing, including Faulted, leads to a start attempt.
    if (this.playbackState == PlaybackState.Playing) {
      this.stop();
    } else {
      this.startPlayback();
    }
  }
  //endregion

  /**
   * Responsible for handling audio focus.
   */
  private class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    @Override
    public void onAudioFocusChange(int focusChange) {
      switch (focusChange) {
        case AudioManager.AUDIOFOCUS_GAIN:
          Log.i("JMS-SPS", "StreamPlayerService gained audio focus.");
          // Playback restarts on a focus gain only if it is Stopped, which is the state a
          // transient loss leaves behind.
          if (StreamPlayerService.this.playbackState == PlaybackState.Stopped) {
            // Start playback
            StreamPlayerService.this.startPlayback();
          }
          break;
        case AudioManager.AUDIOFOCUS_LOSS:
          Log.i("JMS-SPS", "StreamPlayerService lost audio focus permanently.");
          // A permanent loss gives up focus, so this listener gets no later gain.
          StreamPlayerService.this.stopPlayback(true);
          break;
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
          Log.i("JMS-SPS", "StreamPlayerService lost audio focus transiently.");
          // Transient losses, including the duckable kind, stop playback but keep focus
          // registered, so a gain can restart it.
          StreamPlayerService.this.stopPlayback(false);
          break;
      }
    }
  }

  /**
   * Responsible for handling errors from the local StreamPlayer.
   */
  private class PlayerListener implements StreamPlayer.PlaybackListener {
    /**
     * Handle playback error in player.
     */
    @Override
    public void onError() {
      // Errors reported after a stop are ignored.
      if (StreamPlayerService.this.playbackState == PlaybackState.Stopped) {
        // We are already shut down, ignore
        Log.i("JMS-SPS", "Player error detected, but player is already stopped - ignoring");
        // Returning here also prevents the stop and release calls from triggering a retry.
        return;
      }

      // While offline no retry is tried; playback stops and clients get an error.
      if (!StreamPlayerService.this.isOnline()) {
        Log.i("JMS-SPS", "Player error detected, but not online - stopping");
        StreamPlayerService.this.stop();
        StreamPlayerService.this.binder.notifyError();
        return;
      }

      // Counted before the limit check, so the 21st error in a row is the one that stops playback.
      ++StreamPlayerService.this.errorCount;
      // Consecutive errors are counted until onStarted resets them. The 21st one in a row stops
      // playback and notifies clients.
      if (StreamPlayerService.this.errorCount > maxRetryAttempts) {
        Log.w("JMS-SPS", "Too many errors in sequence - stopping playback");
        StreamPlayerService.this.stop();
        StreamPlayerService.this.binder.notifyError();
        return;
      }

      Log.w("JMS-SPS", "Player error detected - retrying");
      // Clients see Faulted while the stream gets time to recover on its own.
      StreamPlayerService.this.setPlaybackState(PlaybackState.Faulted);

      // Give stream a chance to resume playback
      int recoveryWaitInterval = StreamPlayerService.this.errorCount < recoveryWaitAttemptsShort ? recoveryWaitIntervalShort : recoveryWaitIntervalLong;
      // Each error schedules its own one-shot timer. For example, the 3rd error in a row waits 350
      // ms and the 6th waits 750 ms.
      new Timer().schedule(new TimerTask() {
        @Override
        public void run() {
          // Check whether we defaulted back to stopped
          if (StreamPlayerService.this.errorCount <= 0) {
            // onStarted or stopPlayback set the count to 0 during the wait, so no reset is needed.
            Log.i("JMS-SPS", "Stream recovered - no need to reset");
            return;
          }

          // The reset runs on the main thread, where the player is also started and stopped.
          StreamPlayerService.this.handler.post(
              new Runnable() {
                @Override
                public void run() {
                  // Recovery wait period elapsed without repair
                  Log.i("JMS-SPS", "Stream did not recover within wait time - resetting");

                  // Reset connection
                  StreamPlayerService.this.player.setPlaying(false);
                  // The player is released before startLocalPlayback, because startLocalPlayback
                  // does nothing while the player is still active.
                  StreamPlayerService.this.player.release();
                  StreamPlayerService.this.startLocalPlayback();

                  // Notify clients of state change
                  StreamPlayerService.this.setPlaybackState(PlaybackState.Faulted);
                  StreamPlayerService.this.startPlayback();
                }
              });
        }
      }, recoveryWaitInterval);
    }

    /**
     * Handle playback (re)started in player.
     */
    @Override
    public void onStarted() {
      // A start report clears the error sequence and marks playback as Playing.
      StreamPlayerService.this.errorCount = 0;
      // Any successful start, including one after a recovery reset, clears the error run and
      // cancels pending resets.
      StreamPlayerService.this.setPlaybackState(PlaybackState.Playing);
    }
  }
}
