package com.android.duok;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;

import java.util.Calendar;

public class PowerScheduleReceiver extends BroadcastReceiver {

    private static final String TAG = "PowerScheduleReceiver";

    public static final String SP_NAME = "power_schedule";

    static final String ACTION_SCREEN_OFF = "com.android.duok.ACTION_SCREEN_OFF";
    static final String ACTION_SCREEN_ON = "com.android.duok.ACTION_SCREEN_ON";

    private static PowerManager.WakeLock sWakeLock;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_SCREEN_OFF.equals(action)) {
            Log.i(TAG, "执行定时息屏");
            turnScreenOff(context);
            reschedule(context, "shutdown", ACTION_SCREEN_OFF, 0);
        } else if (ACTION_SCREEN_ON.equals(action)) {
            Log.i(TAG, "执行定时亮屏");
            turnScreenOn(context);
            reschedule(context, "boot", ACTION_SCREEN_ON, 1);
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            Log.i(TAG, "开机恢复定时任务");
            restoreSchedules(context);
        }
    }

    /* ==================== 息屏 / 亮屏 ==================== */

    public static void turnScreenOff(Context context) {
        // Any screen-on wake lock is dropped first so it cannot keep the screen bright after
        // locking.
        releaseWakeLock();

        final MainActivity instance = MainActivity.instance;
        if (instance != null && !instance.isFinishing()) {
            // Window changes are posted to the main looper because they must happen on the UI
            // thread. Failures are swallowed so the lock attempts below still run.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                            instance.setShowWhenLocked(false);
                            instance.setTurnScreenOn(false);
                        } else {
                            instance.getWindow().clearFlags(
                                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
        }

        // 方案A: DevicePolicyManager 设备管理员锁屏（需先开启设备管理员）
        try {
            DevicePolicyManager dpm = (DevicePolicyManager)
                    context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName admin = new ComponentName(context, MyDeviceAdminReceiver.class);
            // When the device admin is active, lockNow() ends the method here. The key-event path
            // runs only if the admin is inactive or the call threw.
            if (dpm != null && dpm.isAdminActive(admin)) {
                dpm.lockNow();
                Log.i(TAG, "DevicePolicyManager 锁屏成功");
                return;
            }
        } catch (Exception e) {
            Log.e(TAG, "DevicePolicyManager 锁屏失败", e);
        }

        // 方案B: input keyevent 26 (KEYCODE_POWER) 模拟按电源键息屏
        try {
            // Only a failure to start the process is caught. Whether the key event took effect is
            // never checked.
            Runtime.getRuntime().exec(new String[]{"input", "keyevent", "26"});
            Log.i(TAG, "input keyevent 26 执行");
        } catch (Exception e) {
            Log.e(TAG, "input keyevent 也失败", e);
        }
    }

    public static void turnScreenOn(Context context) {
        releaseWakeLock();

        // PowerManager WakeLock 唤醒
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm == null) return;
        // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time. The 10000 ms timeout means
        // the lock releases itself after 10 s even if nothing else releases it.
        sWakeLock = pm.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "yunxi:screenOn");
        sWakeLock.acquire(10000L);
        Log.i(TAG, "WakeLock 亮屏");

        // Window Flags 方式
        final MainActivity instance = MainActivity.instance;
        if (instance != null && !instance.isFinishing()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                            instance.setShowWhenLocked(true);
                            instance.setTurnScreenOn(true);
                            KeyguardManager keyguard = (KeyguardManager) instance
                                    .getSystemService(Context.KEYGUARD_SERVICE);
                            if (keyguard != null) {
                                keyguard.requestDismissKeyguard(instance, null);
                            }
                        } else {
                            instance.getWindow().addFlags(
                                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                        Log.i(TAG, "Window Flags 亮屏成功");
                    } catch (Exception e) {
                        Log.e(TAG, "Window Flags 亮屏失败", e);
                    }
                }
            });
        }

        // Activity 不可用时兜底
        if (instance == null || instance.isFinishing()) {
            try {
                KeyguardManager keyguard = (KeyguardManager) context
                        .getSystemService(Context.KEYGUARD_SERVICE);
                if (keyguard != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // 尝试用 input keyevent 26 触发电源唤醒
                    Runtime.getRuntime().exec(new String[]{"input", "keyevent", "26"});
                }
            } catch (Exception e) {
                Log.e(TAG, "兜底亮屏失败", e);
            }
        }
    }

    private static void releaseWakeLock() {
        // The reference is cleared only while the lock is held. A lock that already timed out
        // keeps its reference until the next acquire overwrites it.
        if (sWakeLock != null && sWakeLock.isHeld()) {
            try {
                sWakeLock.release();
            } catch (Exception ignored) {
            }
            sWakeLock = null;
        }
    }

    /* ==================== 闹钟管理 ==================== */

    public static void setShutdownAlarm(Context context, int hour, int minute) {
        // The time is saved before the alarm is armed, so restoreSchedules() and reschedule() read
        // the same values later.
        saveSchedule(context, "shutdown", hour, minute, true);
        setAlarm(context, hour, minute, ACTION_SCREEN_OFF, 0);
        Log.i(TAG, "定时息屏已设置: " + hour + ":" + String.format("%02d", minute));
    }

    public static void cancelShutdownAlarm(Context context) {
        // -1 with enabled=false marks "no schedule". Readers skip any hour or minute below 0.
        saveSchedule(context, "shutdown", -1, -1, false);
        cancelAlarm(context, ACTION_SCREEN_OFF, 0);
        Log.i(TAG, "定时息屏已取消");
    }

    public static void setBootAlarm(Context context, int hour, int minute) {
        saveSchedule(context, "boot", hour, minute, true);
        // Request code 1 (screen-off uses 0) keeps the two alarms as separate PendingIntents, so
        // cancelling one leaves the other intact.
        setAlarm(context, hour, minute, ACTION_SCREEN_ON, 1);
        Log.i(TAG, "定时亮屏已设置: " + hour + ":" + String.format("%02d", minute));
    }

    public static void cancelBootAlarm(Context context) {
        saveSchedule(context, "boot", -1, -1, false);
        cancelAlarm(context, ACTION_SCREEN_ON, 1);
        Log.i(TAG, "定时亮屏已取消");
    }

    /** 开机恢复定时任务 */
    public static void restoreSchedules(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);

        if (sp.getBoolean("shutdown_enabled", false)) {
            int h = sp.getInt("shutdown_hour", -1);
            int m = sp.getInt("shutdown_minute", -1);
            if (h >= 0 && m >= 0) {
                setShutdownAlarm(context, h, m);
            }
        }

        if (sp.getBoolean("boot_enabled", false)) {
            int h = sp.getInt("boot_hour", -1);
            int m = sp.getInt("boot_minute", -1);
            if (h >= 0 && m >= 0) {
                setBootAlarm(context, h, m);
            }
        }
    }

    /* ==================== AlarmManager 基础方法 ==================== */

    private static void setAlarm(Context context, int hour, int minute,
                                 String action, int requestCode) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;

        PendingIntent pi = makePendingIntent(context, action, requestCode);
        long triggerTime = getNextTriggerTime(hour, minute);

        // From M on, the alarm may fire in Doze. Exact alarms fire once, so every firing must be
        // re-armed through reschedule().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pi);
        } else {
            am.setExact(AlarmManager.RTC_WAKEUP, triggerTime, pi);
        }
    }

    private static void cancelAlarm(Context context, String action, int requestCode) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            PendingIntent pi = makePendingIntent(context, action, requestCode);
            am.cancel(pi);
        }
    }

    /**
     * Re-arms a one-shot alarm for its next occurrence after it fires. It reads the preferences
     * again, so a cancel made meanwhile stops the chain.
     */
    private void reschedule(Context context, String prefix, String action, int requestCode) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        if (!sp.getBoolean(prefix + "_enabled", false)) return;
        int h = sp.getInt(prefix + "_hour", -1);
        int m = sp.getInt(prefix + "_minute", -1);
        if (h >= 0 && m >= 0) {
            setAlarm(context, h, m, action, requestCode);
        }
    }

    private static void saveSchedule(Context context, String prefix,
                                     int hour, int minute, boolean enabled) {
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(prefix + "_enabled", enabled)
                .putInt(prefix + "_hour", hour)
                .putInt(prefix + "_minute", minute)
                .apply();
    }

    /**
     * A time at or before now moves to the next day. With now = 08:30, (7, 0) gives tomorrow 07:00
     * and (9, 15) gives today 09:15. When an alarm fires at its exact minute, the next call
     * therefore yields tomorrow.
     */
    private static long getNextTriggerTime(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        return calendar.getTimeInMillis();
    }

    private static PendingIntent makePendingIntent(Context context, String action,
                                                   int requestCode) {
        // The same class, action and request code give a matching PendingIntent, which is what
        // lets cancelAlarm() find the armed one. FLAG_UPDATE_CURRENT replaces its extras instead
        // of creating a new one.
        Intent intent = new Intent(context, PowerScheduleReceiver.class);
        intent.setAction(action);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context, requestCode, intent, flags);
    }
}
