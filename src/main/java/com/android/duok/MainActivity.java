package com.android.duok;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;

public class MainActivity extends Activity {

    /** The running activity, read by PowerScheduleReceiver and NetworkChangeReceive; null when none. */
    public volatile static MainActivity instance;

    private final NetworkChangeReceive networkChangeReceive = new NetworkChangeReceive();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        startKeepAliveService(LocalService.class);
        startKeepAliveService(RemoteService.class);
        // CONNECTIVITY_ACTION no longer reaches receivers declared in the manifest.
        registerReceiver(networkChangeReceive,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(networkChangeReceive);
        instance = null;
        super.onDestroy();
    }

    private void startKeepAliveService(Class<?> service) {
        Intent intent = new Intent(this, service);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }
}
