/*
 * Process-wide mutable settings held in public static fields, which other classes read and write
 * directly without locking. DeviceInfo latches deviceReady, and UserSessionStore fills MODEL,
 * channelCode, userId and location. describeSettings renders a subset of the fields as text.
 */
package com.brisato.payment.gen.util;

import android.content.Context;

public final class GlobalSettings {

    public static int version = 1;
    public static String channelCode = "";

    public static int settingsType = 0;
    public static int settingsCode;

    public static boolean isTestMode;
    public static boolean isTV = false;
    public static boolean isVRMode = false;
    public static boolean isGoogle = false;
    public static boolean isOversea = false;
    public static boolean isOEM = false;
    public static boolean isSupportBestop = true;
    public static boolean isSupportBuy = true;
    public static boolean isDelayReg = false;
    public static boolean isTestServer = false;
    public static boolean isUseEmuPlugin = false;
    public static boolean isClearData = true;
    public static boolean isSupportEmu = false;

    public static boolean isFlagD = false;
    public static boolean isFlagE = false;
    public static boolean isFlagF = false;
    public static boolean isFlagG = false;
    public static boolean isFlagH = false;
    public static boolean isFlagL = false;
    public static boolean isFlagM = false;

    public static String MODEL = "";
    /**
     * -1 means no stored user; UserSessionStore writes this from the "user_id" preference.
     */
    public static long userId = -1;
    public static String location = "unknown";

    public static boolean deviceReady = false;
    public static boolean isDebug = false;

    /**
     * Builds one "name: value" line per field. MODEL, userId, location, settingsCode, isTestMode,
     * isVRMode and the lettered flags are not included.
     */
    public static String describeSettings() {
        return "Brisato Settings Loaded: \nversion: " + version
                + "\nchannel_code: " + channelCode + "\nisTV: " + isTV
                + "\nisGoogle: " + isGoogle + "\nisOversea: " + isOversea
                + "\nisOEM: " + isOEM + "\nisSupportBestop: " + isSupportBestop
                + "\nisSupportBuy: " + isSupportBuy + "\nisDebug: " + isDebug
                + "\nisDelayReg: " + isDelayReg + "\nisTestServer: "
                + isTestServer + "\nisUseEmuPlugin: " + isUseEmuPlugin
                + "\nisClearData: " + isClearData + "\nisSupportEmu: "
                + isSupportEmu + "\nTYPE: " + settingsType + "\n";
    }

    public static void syncUdid(Context context) {
        UdidManager.sync(context);
        // getOpenUDID is called only after sync has left UdidManager initialized.
        if (UdidManager.isInitialized()) {
            UdidManager.getOpenUDID();
        }
    }
}
