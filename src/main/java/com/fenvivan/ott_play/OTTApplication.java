package com.fenvivan.ott_play;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.net.NetworkInterface;
import java.net.SocketException;

public class OTTApplication extends Application {
    private static OTTApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * The MAC address of eth0, else of wlan0, as AA:BB:CC:DD:EE:FF; "" when there is neither.
     */
    public String getMacAddress() {
        for (String name : new String[]{"eth0", "wlan0"}) {
            try {
                NetworkInterface networkInterface = NetworkInterface.getByName(name);
                byte[] mac = networkInterface == null ? null : networkInterface.getHardwareAddress();
                if (mac != null) {
                    StringBuilder result = new StringBuilder();
                    for (byte b : mac) {
                        result.append(result.length() > 0 ? ":" : "").append(String.format("%02X", b));
                    }
                    return result.toString();
                }
            } catch (SocketException e) {
                Log.e("OTT-PLAY", "getMacAddress exception", e);
            }
        }
        return "";
    }

    /**
     * Starts MainActivity after boot when the page has turned autostart on ("sautorun").
     */
    public static class BootUpReceiver extends BroadcastReceiver {
        private static final String PREFS = "autostart";

        public static void setAutostartEnabled(boolean enabled) {
            instance.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(PREFS, enabled).commit();
        }

        public static boolean isAutostartEnabled() {
            return instance.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(PREFS, false);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && isAutostartEnabled()) {
                context.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }
}
