package com.android.duok;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class NetworkChangeReceive extends BroadcastReceiver {

    private static final String TAG = "NetworkChangeReceive";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs on the main thread, so anything slow has to move off it; a missing
        // ConnectivityManager shows no toast at all.
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return;
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        boolean isConnected = (activeNetwork != null && activeNetwork.isAvailable());

        if (isConnected) {
            // 联网后检测外网是否可达
            new Thread(() -> {
                final boolean hasInternet = ping();
                if (MainActivity.instance != null) {
                    MainActivity.instance.runOnUiThread(() -> {
                        Toast.makeText(MainActivity.instance,
                                hasInternet ? "网络已连接" : "网络已连接但无法访问外网",
                                Toast.LENGTH_SHORT).show();
                    });
                }
            }).start();
        } else {
            if (MainActivity.instance != null) {
                Toast.makeText(MainActivity.instance, "网络已断开", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** ping www.baidu.com 判断外网是否可达（发 3 个包） */
    public boolean ping() {
        Process process = null;
        BufferedReader reader = null;
        InputStream is = null;
        try {
            // Sends 3 packets with a 100-second overall deadline. An exit code of 0 counts as
            // reachable.
            process = Runtime.getRuntime().exec("ping -c 3 -w 100 www.baidu.com");
            is = process.getInputStream();
            reader = new BufferedReader(new InputStreamReader(is));
            // Drains stdout so the child cannot stall on a full pipe before waitFor() returns.
            while (reader.readLine() != null) {
                // 消费输出；仅看最终退出码，不解析 rtt
            }
            int status = process.waitFor();
            return status == 0;
        } catch (IOException | InterruptedException e) {
            Log.e(TAG, "ping 失败", e);
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag so the caller can still see the interruption.
                Thread.currentThread().interrupt();
            }
            return false;
        } finally {
            if (reader != null) try { reader.close(); } catch (IOException ignored) {}
            if (is != null) try { is.close(); } catch (IOException ignored) {}
        }
    }
}
