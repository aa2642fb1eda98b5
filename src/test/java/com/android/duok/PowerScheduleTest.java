package com.android.duok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PowerScheduleTest {
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final Calendar now = Calendar.getInstance();

    /** Asserts that the alarm fires the action at the next hour:minute to come. */
    private void assertArmed(ScheduledAlarm alarm, String action, int hour, int minute) {
        assertEquals(action, shadowOf(alarm.operation).getSavedIntent().getAction());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, at.get(Calendar.MINUTE));
        long ahead = alarm.triggerAtTime - System.currentTimeMillis();
        assertTrue(ahead > 0 && ahead <= DAY);
    }

    /** Fires the one armed alarm and returns what it armed again. */
    private List<ScheduledAlarm> fire() {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        return alarms.getScheduledAlarms();
    }

    @Test
    public void schedulesArmSeparatelyAtNextOccurrenceAndCancelApart() {
        int laterHour = (now.get(Calendar.HOUR_OF_DAY) + 1) % 24;
        PowerScheduleReceiver.setShutdownAlarm(app, 22, 30);
        PowerScheduleReceiver.setBootAlarm(app, laterHour, 55);
        assertEquals(2, alarms.getScheduledAlarms().size());

        PowerScheduleReceiver.cancelShutdownAlarm(app);
        List<ScheduledAlarm> left = alarms.getScheduledAlarms();
        assertEquals(1, left.size());
        assertArmed(left.get(0), PowerScheduleReceiver.ACTION_SCREEN_ON, laterHour, 55);
        assertFalse(app.getSharedPreferences(PowerScheduleReceiver.SP_NAME, 0)
                .getBoolean("shutdown_enabled", true));
    }

    @Test
    public void screenOffAlarmLocksAndRearmsUntilCancelled() {
        shadowOf(app.getSystemService(DevicePolicyManager.class))
                .setActiveAdmin(new ComponentName(app, MyDeviceAdminReceiver.class));
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        PowerScheduleReceiver.setShutdownAlarm(app, hour, minute);

        List<ScheduledAlarm> again = fire();
        assertTrue(app.getSystemService(KeyguardManager.class).isDeviceLocked());
        assertEquals(1, again.size());
        assertArmed(again.get(0), PowerScheduleReceiver.ACTION_SCREEN_OFF, hour, minute);

        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        PowerScheduleReceiver.cancelShutdownAlarm(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void screenOnAlarmWakesShowsOverLockScreenAndRearms() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        PowerScheduleReceiver.setBootAlarm(app, hour, minute);

        List<ScheduledAlarm> again = fire();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Activity activity = controller.get();
        assertTrue(shadowOf(activity).getShowWhenLocked());
        assertTrue(shadowOf(activity).getTurnScreenOn());
        assertEquals(1, again.size());
        assertArmed(again.get(0), PowerScheduleReceiver.ACTION_SCREEN_ON, hour, minute);
        controller.destroy();
    }

    @Test
    public void bootArmsSavedSchedulesOnly() {
        PowerScheduleReceiver.setShutdownAlarm(app, 22, 30);
        PowerScheduleReceiver.setBootAlarm(app, 7, 0);
        PowerScheduleReceiver.cancelBootAlarm(app);
        // A reboot drops every alarm.
        app.getSystemService(AlarmManager.class).cancel(alarms.peekNextScheduledAlarm().operation);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        List<ScheduledAlarm> armed = alarms.getScheduledAlarms();
        assertEquals(1, armed.size());
        assertArmed(armed.get(0), PowerScheduleReceiver.ACTION_SCREEN_OFF, 22, 30);
    }
}
