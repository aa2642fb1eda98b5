package com.android.duok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(
            MainActivity.class, app.getPackageManager().getLaunchIntentForPackage("com.android.duok"));

    @After
    public void tearDown() {
        MainActivity.instance = null;
    }

    @Test
    public void launchStartsServicesAndShowsDisconnectedToast() {
        MainActivity activity = controller.setup().get();
        assertSame(activity, MainActivity.instance);
        assertEquals(LocalService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(RemoteService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("网络已断开", ShadowToast.getTextOfLatestToast());

        controller.destroy();
        assertNull(MainActivity.instance);
    }

    @Test
    public void connectedNetworkToastsAfterPing() throws InterruptedException {
        controller.setup();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // No machine here reaches the outside network.
        assertEquals("网络已连接但无法访问外网", ShadowToast.getTextOfLatestToast());
    }
}
