/*
 * Static readers for the app's version name and the phone's IMEI, IMSI and SIM serial. Each
 * telephony read catches SecurityException, thrown when the phone-state permission is missing, and
 * turns a null answer into an empty string. Every method therefore yields a string that can be
 * appended straight into a query, for example "imei=&imsi=" when nothing is available.
 */
package com.melvolor.jiaoyou.b;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

/**
 * 设备信息：版本名、IMEI、IMSI、SIM卡序列号。取不到时返回空字符串。
 */
public class DeviceInfo {

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getImei(Context context) {
        try {
            return orEmpty(telephony(context).getDeviceId());
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getImsi(Context context) {
        try {
            return orEmpty(telephony(context).getSubscriberId());
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getSimSerial(Context context) {
        try {
            return orEmpty(telephony(context).getSimSerialNumber());
        } catch (SecurityException e) {
            return "";
        }
    }

    /**
     * Looks the TelephonyManager up again on every call.
     */
    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Telephony getters return null when, for example, there is no SIM card.
     */
    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
