package com.android.duok;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import java.lang.ref.WeakReference;

public class RemoteService extends Service {
    private static final String TAG = "RemoteService";
    private MyBinder mBinder;

    /**
     * Relaunches only while the "manExit" preference is empty, so a manual exit that stores a
     * non-empty value stops the restart loop.
     */
    private void restartApp() {
        if (getSharedPreferences("yunxi-data", MODE_PRIVATE).getString("manExit", "").isEmpty()) {
            Intent intent = getPackageManager().getLaunchIntentForPackage("com.android.duok");
            if (intent != null) {
                intent.addFlags(268435456);
                startActivity(intent);
            } else {
                Log.e(TAG, "无法找到启动 Intent，包名：com.android.duok");
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (this.mBinder == null) {
            this.mBinder = new MyBinder();
        }
        return this.mBinder;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        bindService(new Intent(this, (Class<?>) LocalService.class), this.connection, 8);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId); // calls onStart(), which binds LocalService
        // On O and above, a service started with startForegroundService() must call
        // startForeground() soon after, or the system stops the app. START_STICKY asks the system
        // to recreate the service after it is killed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                "remote_service_channel", "守护服务", NotificationManager.IMPORTANCE_LOW
            );
            channel.setShowBadge(false);
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.createNotificationChannel(channel);
            Notification notification = new Notification.Builder(this, "remote_service_channel")
                .setContentTitle("云希播放器")
                .setContentText("运行中")
                .setSmallIcon(R.drawable.ic_launcher)
                .build();
            startForeground(1, notification);
        }
        return START_STICKY;
    }

    /**
     * Holds the service weakly so a delayed message does not keep a destroyed service alive. It
     * then skips the restart when the service is gone.
     */
    private static class RestartHandler extends Handler {
        private final WeakReference<RemoteService> serviceRef;

        RestartHandler(RemoteService service) {
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                RemoteService service = this.serviceRef.get();
                if (service != null) {
                    service.restartApp();
                }
            }
        }
    }

    private class MyBinder extends IMonitService.Stub {
        private MyBinder() {
        }

        @Override
        public void doSomething() throws RemoteException {
            Log.i(TAG, "RemoteService 绑定成功");
        }
    }

    private final ServiceConnection connection = new ServiceConnection() {
        private final RestartHandler mHandler = new RestartHandler(RemoteService.this);

        // Restarts LocalService, binds again, and then after 5 s relaunches the app. Each
        // disconnect queues one more delayed relaunch.
        public void onServiceDisconnected(ComponentName name) {
            Log.w(TAG, "LocalService 已断开，尝试重启");
            Intent intent = new Intent(RemoteService.this, LocalService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                RemoteService.this.startForegroundService(intent);
            } else {
                RemoteService.this.startService(intent);
            }
            // Rebinding with the same connection lets this callback fire again on the next
            // disconnect.
            bindService(new Intent(RemoteService.this, LocalService.class), connection, 8);
            this.mHandler.sendEmptyMessageDelayed(100, 5000L);
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "LocalService 连接成功");
            try {
                if (RemoteService.this.mBinder != null) {
                    RemoteService.this.mBinder.doSomething();
                }
            } catch (RemoteException e) {
                Log.e(TAG, "doSomething error", e);
            }
        }
    };
}
