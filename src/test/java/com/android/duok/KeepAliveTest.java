package com.android.duok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);

    private ServiceConnection startRemoteService() {
        Service service = Robolectric.buildService(RemoteService.class).create().startCommand(0, 1).get();
        assertEquals(R.drawable.ic_launcher,
                shadowOf(service).getLastForegroundNotification().getSmallIcon().getResId());
        assertEquals(1, shadowApp.getBoundServiceConnections().size());
        return shadowApp.getBoundServiceConnections().get(0);
    }

    @Test
    public void disconnectRestartsRebindsAndRelaunches() {
        ServiceConnection connection = startRemoteService();
        connection.onServiceDisconnected(new ComponentName(app, LocalService.class));

        assertEquals(LocalService.class.getName(),
                shadowApp.getNextStartedService().getComponent().getClassName());
        assertEquals(2, shadowApp.getBoundServiceConnections().size());
        assertNull(shadowApp.getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent relaunch = shadowApp.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void noRelaunchAfterManualExit() {
        app.getSharedPreferences("yunxi-data", 0).edit().putString("manExit", "1").commit();
        startRemoteService().onServiceDisconnected(new ComponentName(app, LocalService.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowApp.getNextStartedActivity());
    }

    @Test
    public void localServiceRunsInForegroundAndAnswersBind() throws Exception {
        LocalService service = Robolectric.buildService(LocalService.class).create().startCommand(0, 1).get();
        assertEquals(R.drawable.ic_launcher,
                shadowOf(service).getLastForegroundNotification().getSmallIcon().getResId());
        IMonitService.Stub.asInterface(service.onBind(new Intent(app, LocalService.class))).doSomething();
    }
}
