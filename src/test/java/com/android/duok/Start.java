package com.android.duok;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app in Robolectric, its host here, as a launcher does, and prints what it started. */
public class Start {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(App.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class App {
        @Test
        public void launch() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends MainActivity> activity = Class.forName(launch.getComponent().getClassName())
                    .asSubclass(MainActivity.class);
            Robolectric.buildActivity(activity, launch).setup();
            System.out.println("started activity: " + MainActivity.instance);
            for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
                System.out.println("started service: " + service.getComponent().getClassName());
            }
        }
    }
}
