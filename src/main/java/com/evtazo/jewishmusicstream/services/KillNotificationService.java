/*
 * Cancels the notification whose id is in notificationId whenever the service is created, and
 * returns a binder exposing the service instance to clients that bind. START_STICKY asks the
 * system to recreate the service after it is killed.
 */
package com.evtazo.jewishmusicstream.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/** Handles Notification kill event. */
public class KillNotificationService extends Service {

    /**
     * Mutable static; onCreate cancels whatever id it holds at that moment.
     */
    public static int notificationId = 1;

    private final IBinder binder = new ServiceBinder(this);
    private NotificationManager notificationManager;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(KillNotificationService.notificationId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
      return START_STICKY;
    }

    public class ServiceBinder extends Binder {
        public final Service service;

        public ServiceBinder(Service service) {
            this.service = service;
        }

    }
}
