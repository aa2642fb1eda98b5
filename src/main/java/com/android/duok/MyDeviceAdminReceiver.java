package com.android.duok;

import android.app.admin.DeviceAdminReceiver;

/** The device admin (force-lock policy) that lets PowerScheduleReceiver lock the screen. */
public class MyDeviceAdminReceiver extends DeviceAdminReceiver {
}
