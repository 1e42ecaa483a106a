/*
 * Receives app-widget broadcasts, records each lifecycle event under the subclass's widget name
 * through AnalyticsApplication.trackEvent, and then asks StreamPlayerService to refresh the
 * widgets. Subclasses supply only getWidgetName. Every broadcast, whether or not its action
 * matches one below, ends by starting the service with the update action.
 */
package com.evtazo.jewishmusicstream;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evtazo.jewishmusicstream.helper.ServiceUtils;
import com.evtazo.jewishmusicstream.services.StreamPlayerService;

public abstract class BaseWidgetReceiver extends BroadcastReceiver {

    private void startWidgetUpdate(Context context) {

        Intent intent = new Intent(context, StreamPlayerService.class);
        intent.setAction("com.evtazo.jewishmusicstream.UPDATE_WIDGET");
        ServiceUtils.startServiceCompat(context, intent);
    }

    protected abstract String getWidgetName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // An update is tracked only when it names at least one widget id. A missing extras bundle
        // or an empty id array is not tracked, but it still triggers the refresh below.
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                int[] appWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                if (appWidgetIds != null && appWidgetIds.length > 0) {
                    AnalyticsApplication.trackEvent(getWidgetName(), "General", "Updated");
                }
            }
        } else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            final Bundle extras = intent.getExtras();
            if (extras != null && extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                AnalyticsApplication.trackEvent(getWidgetName(), "General", "Deleted");
            }
        } else if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)) {
            AnalyticsApplication.trackEvent(getWidgetName(), "General", "Enabled");
        } else if (AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)) {
            AnalyticsApplication.trackEvent(getWidgetName(), "General", "Disabled");
        } else if (AppWidgetManager.ACTION_APPWIDGET_RESTORED.equals(action)) {
            // Restored is tracked whenever any extras arrive, without checking which keys they
            // hold.
            if (intent.getExtras() != null) {
                AnalyticsApplication.trackEvent(getWidgetName(), "General", "Restored");
            }
        }

        // This runs for every action, including actions not matched above.
        startWidgetUpdate(context);
    }
}
