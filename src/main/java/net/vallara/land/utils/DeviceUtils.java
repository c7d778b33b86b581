package net.vallara.land.utils;

import android.os.Build;

public class DeviceUtils {

    /**
     * The model string the device build reports; many devices share it.
     */
    public static String getDeviceModel() {
        return Build.MODEL;
    }
}
