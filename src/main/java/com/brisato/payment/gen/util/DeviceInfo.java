/*
 * Static helpers that report device and app facts. getDeviceId uses the id from
 * DeviceStatusProvider's state once the device is ready, falls back to DeviceIdProvider, and
 * caches the result so that a later call with a null Context can return it. getVerCode caches its
 * result the same way. Readiness is latched in GlobalSettings.deviceReady. getModelName first has
 * UserSessionStore fill GlobalSettings.MODEL and channelCode, then reads them.
 */
package com.brisato.payment.gen.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.brisato.payment.nodriver.session.DeviceState;

public final class DeviceInfo {
    /**
     * Holds the last version code read, or -1 before any lookup with a Context; a failed lookup
     * also stores -1.
     */
    private static int cachedVerCode = -1;
    private static String cachedDeviceId = null;

    public static String getDeviceId(Context ctx) {
        String devId = null;

        if (ctx == null) {
            devId = cachedDeviceId;
        } else {
            // Once the flag is true, the state is not queried for readiness again. Only a state
            // value of 0 sets the flag; any other value, or a null state, clears it.
            boolean isDeviceReady = GlobalSettings.deviceReady;
            if (!isDeviceReady) {
                DeviceState state = DeviceStatusProvider.getDeviceState(ctx);
                if (state != null && state.getState() == 0) {
                    isDeviceReady = true;
                    GlobalSettings.deviceReady = true;

                } else {
                    isDeviceReady = false;
                    GlobalSettings.deviceReady = false;
                }
            }

            if (isDeviceReady) {
                DeviceState state = DeviceStatusProvider.getDeviceState(ctx);
                if (state != null) {
                    devId = state.getDeviceId();
                }
            }

            // An id shorter than 5 characters counts as unusable, so an id of "abc" from the state
            // falls back to DeviceIdProvider.
            if (devId == null || devId.length() < 5) {
                devId = DeviceIdProvider.getDeviceId(ctx);
            }
            // The id is cached even when it came from the fallback, and even when it is null.
            cachedDeviceId = devId;
        }
        return devId;
    }

    public static int getAndroidVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static int getVerCode(Context context) {
        int verCode = -1;
        if (context == null) {
            // Returns -1 if no call with a Context has happened yet.
            return cachedVerCode;
        }
        try {
            verCode = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        cachedVerCode = verCode;
        return verCode;
    }

    public static boolean isExistApp(Context context, String pkgName) {
        if (context == null) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return false;
        }
        PackageInfo info = null;
        try {
            info = pm
                    .getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
        }
        // True only when getPackageInfo finds the package; a NameNotFoundException leaves info
        // null.
        return info != null;
    }

    public static String getModelName(Context context) {
        UserSessionStore.saveDeviceModel(context);
        // With MODEL "X1" and channelCode "c9" the result is "X1 - c9"; a null or empty channel
        // code gives just "X1".
        String name = GlobalSettings.channelCode != null
                && GlobalSettings.channelCode.length() != 0 ? GlobalSettings.MODEL
                + " - " + GlobalSettings.channelCode
                : GlobalSettings.MODEL;
        return name;
    }

    public static String getPhoneNumber(Context context) {
        TelephonyManager telManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNum = telManager.getLine1Number();
        // Callers get "" rather than null when the number is unavailable.
        if (phoneNum == null) {
            phoneNum = "";
        }
        return phoneNum;
    }
}
