/*
 * Renders the play/pause widgets of both providers and reports whether they need the service kept
 * alive. The full widget has a status line and opens the app when tapped, and the simple widget
 * has only the button. loadPreferences() fills widgetColors with the theme of each placed widget
 * and reads keepUpdated. update() then builds one RemoteViews per layout, and pushUpdate() posts a
 * per-widget copy through service.handler. Theme names map to a background drawable and a text
 * color through the two static tables, ignoring case.
 */
package com.evtazo.jewishmusicstream.services;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.SparseArray;
import android.widget.RemoteViews;

import com.android.cts.levtec.jewishmusicstrean.R;
import com.evtazo.jewishmusicstream.MainActivity;
import com.evtazo.jewishmusicstream.SimpleWidgetProvider;
import com.evtazo.jewishmusicstream.WidgetProvider;
import com.evtazo.jewishmusicstream.helper.PlaybackState;

import java.util.HashMap;

/*
 * Owns the two in-app widget providers (full WidgetProvider and SimpleWidgetProvider):
 * color/visibility logic, RemoteViews construction, and per-widget color preferences.
 */
class WidgetUpdater implements StreamPlayerService.ComponentLifecycle {

    private final StreamPlayerService service;
    private final AppWidgetManager widgetManager;
    private final ComponentName widgetProvider;
    private final ComponentName simpleWidgetProvider;
    /**
     * Maps each widget id to its theme name as stored; it is rebuilt from preferences on every
     * loadPreferences() call.
     */
    private SparseArray<String> widgetColors;
    private boolean keepUpdated;

    /**
     * Keys are lowercase because themeFor() lowercases the stored name before the lookup.
     */
    private static HashMap<String, Integer> backgroundByTheme = new HashMap<>();
    private static HashMap<String, Integer> textColorByTheme;

    static {
        backgroundByTheme.put("light", R.drawable.widget_back_light);
        backgroundByTheme.put("dark", R.drawable.widget_back);

        textColorByTheme = new HashMap<>();
        textColorByTheme.put("light", R.color.widget_text_light);
        textColorByTheme.put("dark", R.color.widget_text_dark);
    }

    WidgetUpdater(StreamPlayerService service) {
        this.service = service;
        widgetManager = AppWidgetManager.getInstance(service);
        widgetProvider = new ComponentName(service, WidgetProvider.class);
        simpleWidgetProvider = new ComponentName(service, SimpleWidgetProvider.class);
        widgetColors = new SparseArray<>();
    }

    private int backgroundResFor(int widgetId) {
        return backgroundByTheme.get(themeFor(widgetId));
    }

    /** Builds RemoteViews from layoutResId + button image and posts them to each widget in order. */
    private void pushUpdate(int layoutResId,
                            int backgroundViewId,
                            PlaybackState playbackState,
                            StreamPlayerService.RemoteViewsUpdater extra,
                            int[] widgetIds) {
        RemoteViews views = new RemoteViews(service.getPackageName(), layoutResId);

        // A null state shows the play icon, the same as Stopped.
        views.setImageViewResource(R.id.widgetPlayButton, playbackState != null && playbackState != PlaybackState.Stopped
                ? R.drawable.ic_pause_nc
                : R.drawable.ic_play_nc);

        // The button targets StreamPlayerService directly with the toggle action, unlike the
        // notification button, which sends it as a broadcast.
        Intent actionIntent = new Intent(
                "com.evtazo.jewishmusicstream.ACTION_TOGGLE_PLAY", null,
                service,
                StreamPlayerService.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            actionIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
        }

        // From API 26 on, the intent starts the service as a foreground service; earlier versions
        // use a plain service start.
        PendingIntent actionPlayPending = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? PendingIntent.getForegroundService(service, 0, actionIntent, 0)
                : PendingIntent.getService(service, 0, actionIntent, 0);
        views.setOnClickPendingIntent(R.id.widgetPlayButton, actionPlayPending);

        // views is shared and changed for each id, so each widget gets a clone taken after its own
        // text, color and background have been set.
        for (final int id : widgetIds) {
            if (extra != null) extra.updateWidget(views, id);

            // For example, a widget stored as "Dark" resolves to "dark" and gets widget_back.
            views.setInt(backgroundViewId, "setBackgroundResource", backgroundResFor(id));

            final RemoteViews newViews = views.clone();
            // Posted to the main thread, so updates reach the widget in the order they were made.
            service.handler.post(() -> widgetManager.updateAppWidget(id, newViews));
        }
    }

    private String themeFor(int widgetId) {
        String theme = widgetColors.get(widgetId);

        // A widget with no stored theme falls back to Light, matching the default in
        // loadPreferences().
        if (theme == null) theme = "Light";

        return theme.toLowerCase();
    }

    private int textColorFor(int widgetId) {
        return service.getResources().getColor(textColorByTheme.get(themeFor(widgetId)));
    }

    private int[] widgetIds() {
        int[] ids = widgetManager.getAppWidgetIds(widgetProvider);
        // A null result becomes an empty array, so callers can loop over it and read its length
        // without checks.
        return ids == null ? new int[]{} : ids;
    }

    private int[] simpleWidgetIds() {
        int[] ids = widgetManager.getAppWidgetIds(simpleWidgetProvider);
        return ids == null ? new int[]{} : ids;
    }

    private boolean hasAnyWidget() {
        return hasFullWidget() || hasSimpleWidget();
    }

    private boolean hasFullWidget() {
        int[] ids = widgetIds();
        return ids != null && ids.length > 0;
    }

    private boolean hasSimpleWidget() {
        int[] ids = simpleWidgetIds();
        return ids != null && ids.length > 0;
    }

    @Override
    public void refresh() {
        // No callback-side state to re-apply; updateWidgets() is called explicitly.
    }

    @Override
    public void loadPreferences(SharedPreferences preferences) {
        keepUpdated = preferences.getBoolean("prefs_keep_widget_updated", false);

        // Cleared first so that ids of removed widgets do not keep their old themes.
        widgetColors.clear();
        for (int id : widgetIds()) {
            // Each widget's theme is stored under widget_color_ followed by its id; for example,
            // id 42 reads widget_color_42.
            widgetColors.put(id, preferences.getString("widget_color_" + id, "Light"));
        }

        int[] simpleIds = simpleWidgetIds();
        for (int id : simpleIds) {
            widgetColors.put(id, preferences.getString("widget_color_" + id, "Light"));
        }
    }

    void update(PlaybackState playbackState, String songTitle) {
        if (hasFullWidget()) {
            // This lambda runs once per full widget inside pushUpdate(), before that widget's
            // clone is taken.
            pushUpdate(R.layout.widget, R.id.widget, playbackState, (views, id) -> {
                String newText = songTitle;

                // Order of precedence: Faulted shows the error text; a stopped or unknown state
                // without keep-updated shows tap to play; being offline shows the offline text;
                // otherwise the song title is shown.
                if (playbackState != null && playbackState == PlaybackState.Faulted) {
                    newText = service.getString(R.string.notification_streaming_error);
                } else if (!keepUpdated && (playbackState == null || playbackState == PlaybackState.Stopped)) {
                    newText = service.getString(R.string.notification_tap_to_play);
                } else if (!service.isOnline()) {
                    newText = service.getString(R.string.notification_offline);
                }

                // A null title with none of those cases leaves the layout's text unchanged.
                if (newText != null) views.setTextViewText(R.id.playingInfoField, newText);

                views.setTextColor(R.id.playingInfoField, textColorFor(id));

                final Intent nowPlayingIntent = new Intent(service.getApplicationContext(), MainActivity.class);
                nowPlayingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                nowPlayingIntent.setAction(Intent.ACTION_MAIN);
                nowPlayingIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                PendingIntent nowPlayingPendingIntent = PendingIntent.getActivity(service.getApplicationContext(), 0, nowPlayingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // Tapping the widget body opens MainActivity the way a launcher would.
                views.setOnClickPendingIntent(R.id.widget, nowPlayingPendingIntent);
            }, widgetIds());
        }

        if (hasSimpleWidget()) {
            // The simple layout gets only the button and the background, with no extra step.
            pushUpdate(R.layout.simplewidget, R.id.simplewidget, playbackState, null, simpleWidgetIds());
        }
    }

    /** False only when widgets are kept updated and at least one widget is placed. */
    boolean isIdle() {
        // hasAnyWidget() queries AppWidgetManager for both providers on every call.
        return !keepUpdated || !hasAnyWidget();
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }
}
