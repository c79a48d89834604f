/*
 * Runs as a foreground service whose lifetime brackets the local chat server: onCreate posts an
 * ongoing low-importance notification and then starts Tcw2LocalServer, and onDestroy stops that
 * server. A failed server start is only logged, so the service keeps running with no server behind
 * it.
 */
package com.fenraren.chatfix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/** Foreground service that keeps Tcw2LocalServer answering on 127.0.0.1:8765. */
public class ObdService extends Service {

    private static final String CHANNEL_ID = "obd";

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel has to exist before startForeground posts a notification that names
        // CHANNEL_ID.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                CHANNEL_ID, getString(R.string.obd_notification_channel_name), NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.obd_service_title))
                .setContentText(getString(R.string.obd_service_text))
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setOngoing(true)
                .build();
        // The service goes foreground, as a connected-device service with notification id 1,
        // before the server start is attempted.
        startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        try {
            Tcw2LocalServer.start(this);
        } catch (IOException e) {
            Log.e("ObdService", "Local server failed to start", e);
        }
    }

    @Override
    public void onDestroy() {
        // Stops the server first, so a later onCreate can start it again.
        Tcw2LocalServer.stopServer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so nothing can bind to this service; it runs only when started.
        return null;
    }
}
