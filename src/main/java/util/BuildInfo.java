package util;

import android.os.Build;

public class BuildInfo {
    /**
     * The device as manufacturer, model and Android release, for example "Amlogic X96, Android 9".
     */
    public static final String deviceInfo = Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE;
}
