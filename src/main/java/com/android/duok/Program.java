package com.android.duok;

public class Program {
    /**
     * volatile makes each write visible to other threads. A get-then-set from two threads is still
     * not atomic and can lose an update.
     */
    private volatile static int webViewClickCount;
    private volatile static int appSize;
    /**
     * String fields start as "", and their setters turn null into "", so the getters never return
     * null.
     */
    private volatile static String defaultAppId = "";
    private volatile static String serial = "";
    private volatile static String appId = "";
    private volatile static String appData = "";
    private volatile static String deviceId = "";

    private Program() {

    }

    public static int getWebViewClickCount() {
        return webViewClickCount;
    }

    public static void setWebViewClickCount(int webViewClickCount) {
        Program.webViewClickCount = webViewClickCount;
    }

    public static int getAppSize() {
        return appSize;
    }

    public static void setAppSize(int appSize) {
        Program.appSize = appSize;
    }

    public static String getDefaultAppId() {
        return defaultAppId != null ? defaultAppId : "";
    }

    public static void setDefaultAppId(String defaultAppId) {
        Program.defaultAppId = defaultAppId != null ? defaultAppId : "";
    }

    public static String getSerial() {
        return serial != null ? serial : "";
    }

    public static void setSerial(String serial) {
        Program.serial = serial != null ? serial : "";
    }

    public static String getAppId() {
        return appId != null ? appId : "";
    }

    public static void setAppId(String _appId) {
        Program.appId = _appId != null ? _appId : "";
    }

    public static String getAppData() {
        return appData != null ? appData : "";
    }

    public static void setAppData(String appData) {
        Program.appData = appData != null ? appData : "";
    }

    public static String getDeviceId() {
        return deviceId != null ? deviceId : "";
    }

    public static void setDeviceId(String deviceId) {
        Program.deviceId = deviceId != null ? deviceId : "";
    }
}
