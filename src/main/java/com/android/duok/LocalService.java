package com.android.duok;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/** The keep-alive service that RemoteService binds and restarts when the connection drops. */
public class LocalService extends Service {
    private static final String TAG = "LocalService";

    private final IMonitService.Stub mBinder = new IMonitService.Stub() {
        @Override
        public void doSomething() {
            Log.i(TAG, "LocalService 绑定成功");
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService() from O on, so it must call startForeground().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    "local_service_channel", "守护服务", NotificationManager.IMPORTANCE_LOW));
            startForeground(2, new Notification.Builder(this, "local_service_channel")
                    .setContentTitle("云希播放器").setSmallIcon(R.drawable.ic_launcher).build());
        }
        return START_STICKY;
    }
}
