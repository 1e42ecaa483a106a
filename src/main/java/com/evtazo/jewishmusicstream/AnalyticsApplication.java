/*
 * Keeps a static reference to the running Application, set in onCreate, so static helpers can
 * reach Firebase Analytics from any screen. The analytics client is created lazily, under the
 * object's lock, on first use. Each tracking method returns silently if the application has not
 * been created yet or no client could be obtained. Screen views go through setCurrentScreen.
 * Events are logged as "Activity" (item name only) or "Action" (screen, button and destination in
 * item name, category and variant).
 */
package com.evtazo.jewishmusicstream;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsApplication extends Application {
    private static AnalyticsApplication instance;
    private FirebaseAnalytics analytics;

    /**
     * Any exception while creating the client yields null, which every caller treats as analytics
     * being unavailable for that call.
     */
    private synchronized FirebaseAnalytics getAnalytics() {
        try {
            if (analytics == null) {
                analytics = FirebaseAnalytics.getInstance(this);
            }
            return analytics;
        } catch (Exception ex) {
            return null;
        }
    }

    public static void trackScreen(Activity screen) {
        if (getInstance() == null || getInstance().getAnalytics() == null) return;

        getInstance().getAnalytics().setCurrentScreen(screen, null, null);
    }

    public static void trackScreenEvent(Activity screen, String button, String destination) {
        trackScreen(screen);
        trackEvent(screen.getLocalClassName(), button, destination);
    }

    public static void trackActivity(String screen) {
        if (getInstance() == null || getInstance().getAnalytics() == null) return;

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, screen);
        getInstance().getAnalytics().logEvent("Activity", bundle);
    }

    public static void trackEvent(String screen, String button, String destination) {
        if (getInstance() == null || getInstance().getAnalytics() == null) return;

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, screen);
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, button);
        bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, destination);
        getInstance().getAnalytics().logEvent("Action", bundle);
    }
    public static AnalyticsApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
