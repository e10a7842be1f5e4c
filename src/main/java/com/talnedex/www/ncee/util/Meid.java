/*
 * Builds a device-bound identifier by hashing the telephony device ID, the SIM serial number and
 * the Android secure ID into a UUID. It returns the UUID as 32 upper-case hex characters with the
 * dashes removed.
 */
package com.talnedex.www.ncee.util;

import android.content.Context;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class Meid {
    @NonNull
    public static String getMeid(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String tmDevice, tmSerial, androidId;
        // Each telephony lookup has its own try block, so an exception from one, such as a
        // SecurityException without the phone permission, falls back to an empty string without
        // losing the others.
        try {
            tmDevice = "" + tm.getDeviceId();
        }
        catch (Exception e){
            tmDevice = "";
            e.printStackTrace();
        }
        try {
            tmSerial = "" + tm.getSimSerialNumber();
        }
        catch (Exception e){
            tmSerial = "";
            e.printStackTrace();
        }
        androidId = "" + Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // The Android ID hash fills the high 64 bits; the low 64 bits combine the device ID hash,
        // shifted into the upper half, with the SIM serial hash.
        UUID deviceUuid = new UUID(
                androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        String deviceId = deviceUuid.toString().toUpperCase().replaceAll("-", "");
        return deviceId;
    }
}
