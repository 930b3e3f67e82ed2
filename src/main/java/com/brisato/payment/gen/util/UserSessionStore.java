/*
 * Persists the signed-in user's session across three stores. The default SharedPreferences hold
 * the user id, name, token, email flag, model and verify email; a "user" preference file holds the
 * password, location, registration state and full-screen flag; and a KeyValueStore database keeps
 * a copy of the account. getInstance keeps one shared instance, while the static helpers build a
 * fresh store on each call. Passwords are wrapped as "uribin=" + value + "[euyiur" when written
 * and unwrapped when read, and setUserId also mirrors the id into GlobalSettings.userId.
 */
package com.brisato.payment.gen.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.brisato.payment.BrisatoAccount;
import com.brisato.payment.gen.manager.KeyValueStore;
import com.brisato.payment.nodriver.session.DeviceState;

/**
 * Shared for access sharedpreferences
 *
 */

@SuppressLint("InlinedApi")
public final class UserSessionStore {
    /**
     * Set only by markInitialized; getInitState reports it as 0, or -1 when unset.
     */
    private static boolean initialized;
    private static UserSessionStore instance;

    /**
     * Returns -1 both when no id is stored and when the store was built with a null Context.
     */
    private int getUserId() {
        return prefs != null ? prefs.getInt("user_id", -1) : -1;
    }

    private void setToken(String token) {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("token", token);
            editor.apply();
        }
    }

    private void setUserId(int id) {
        // The global is updated even when prefs is null.
        GlobalSettings.userId = id;
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("user_id", id);
            editor.apply();
        }
    }

    private SharedPreferences prefs;
    private Context context;

    private KeyValueStore dbStore;

    public UserSessionStore(Context ctx) {
        if (ctx != null) {
            context = ctx;
            prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            dbStore = new KeyValueStore(ctx);
        }
    }

    public static boolean isLegacyMode() {
        return false;
    }

    public static void markInitialized() {
        initialized = true;
    }

    /**
     * The first non-null Context wins; later Contexts are ignored while the instance exists.
     */
    public synchronized static UserSessionStore getInstance(Context ctx) {
        if (ctx == null) {
            return null;
        }
        if (instance == null) {
            instance = new UserSessionStore(ctx);
        }
        return instance;
    }

    private String getModel() {
        return prefs.getString("model", "");
    }

    public static void loadGlobalSettings(Context ctx) {
        UserSessionStore store = new UserSessionStore(ctx);
        // Uses a throwaway instance, so it does not depend on getInstance having been called.
        GlobalSettings.userId = store.getUserId();
        GlobalSettings.location = store.getProperSharedPreferences().getString(
                "location", "");
        if (GlobalSettings.location == null) {
            GlobalSettings.location = "";
        }
    }

    public static void saveDeviceModel(Context ctx) {
        if (ctx == null) {
            return;
        }
        // The channel code is overwritten only when ChannelCodeReader returns non-null, so an
        // earlier value survives a null read.
        if (ChannelCodeReader.readChannelCode(ctx) != null) {
            GlobalSettings.channelCode = ChannelCodeReader.readChannelCode(ctx);
        }
        UserSessionStore store = new UserSessionStore(ctx);
        // The model is written only once, and later calls keep the first stored value. apply
        // updates the in-memory map immediately, so the getModel call below sees the value just
        // stored.
        if (store.getModel() == null || store.getModel().equals("")) {
            String model = Build.MODEL;
            if (model == null || model.length() == 0) {
                model = "Unknown";
            }

            SharedPreferences.Editor editor = store.prefs.edit();
            editor.putString("model", model);
            editor.apply();
        }
        GlobalSettings.MODEL = store.getModel();
    }

    private void setUserName(String userName) {
        SharedPreferences.Editor editor = prefs.edit();
        if (userName == null) {
            editor.remove("user_name");
        } else {
            editor.putString("user_name", userName);
        }
        editor.apply();
    }

    public void setPassword(String password) {
        SharedPreferences.Editor editor = getProperSharedPreferences().edit();
        if (password == null) {
            editor.remove("pass_word");
        } else {
            // 对密码进行简单的编码
            if (!password.startsWith("uribin=")) {
                // The prefix check keeps an already wrapped value from being wrapped twice: "abc"
                // becomes "uribin=abc[euyiur" and stays that way if saved again.
                password = "uribin=" + password + "[euyiur";
            }
            editor.putString("pass_word", password);
        }
        editor.apply();
    }

    private void setEmailValid(boolean valid) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("email_valid_boolean", valid);
        editor.apply();
    }

    public void saveAccount(BrisatoAccount account) {
        // Writes go to the default preferences; the password is not touched here.
        setUserId(account.getUserId());
        setEmailValid(account.isEmailVerified());
        setUserName(account.getUsername());
        setToken(account.getAccessToken());
        Logger.e("USER", "SAVE ACCOUNT: " + account);
    }

    public void clearAccount() {
        // A user id of -1 makes loadAccount return null afterwards; the stored user name is left
        // in place.
        setUserId(-1);
        setEmailValid(false);
        setPassword(null);
        setToken(null);
    }

    public String getUserName() {
        return prefs.getString("user_name", "");
    }

    public String getPassword() {
        String str = getProperSharedPreferences().getString("pass_word", "");
        // 还原回原始密码
        if (str.startsWith("uribin=")) {
            // Both markers are 7 characters long, so "uribin=abc[euyiur" (17 characters) gives
            // substring(7, 10) = "abc".
            str = str.substring(7, str.length() - 7);
        }
        return str;
    }

    public void updateVerifyEmail(String tmpVerifyEmail) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("verify_email", tmpVerifyEmail);
        editor.apply();
    }

    public static int getInitState() {
        return initialized ? 0 : -1;
    }

    // Returns 1 for Chinese locales, 3 otherwise
    public static int getCurrentLangType(Context context, boolean option) {
        String language = context.getResources().getConfiguration().locale.getLanguage();
        return language != null && language.startsWith("zh") ? 1 : 3;
    }

    private SharedPreferences getProperSharedPreferences() {
        Logger.d("Brisato Payment Prences", "sdk int " + Build.VERSION.SDK_INT);
        // GINGERBREAD is API 9, so API 10 and later open the file in multi-process mode. The SDK
        // level is logged on every call.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD ? context.getSharedPreferences(
                "user", Context.MODE_MULTI_PROCESS) : context.getSharedPreferences("user",
                Context.MODE_PRIVATE);
    }

    public void setRegResult(String result) {
        SharedPreferences.Editor editor = getProperSharedPreferences().edit();
        editor.putString("reg_state", result);
        editor.apply();
    }

    public DeviceState getRegState() {
        String str = getProperSharedPreferences().getString("reg_state", null);
        // Returns null when no registration result has been saved.
        return str != null ? DeviceStatusProvider.parseDeviceState(str) : null;
    }

    public BrisatoAccount loadAccount() {
        BrisatoAccount account = new BrisatoAccount();
        // Any negative stored id, including the -1 default when nothing is saved, yields null.
        // Otherwise the account gets login false, coins -1.0 and login time -1 in place of live
        // values.
        if (getUserId() >= 0) {
            account.setUserId(getUserId());
            account.setUsername(getUserName());
            account.setLogin(false);
            account.setCoins(-1.0);
            account.setEmailState(prefs.getBoolean("email_valid_boolean",
                    false));
            account.setLoginTime(-1L);
        } else {
            Logger.e("USER", "USER ID IS: " + getUserId());
            account = null;
        }
        return account;
    }

    public void migratePassword() {
        String password = prefs.getString("pass_word", "");
        String password2 = getProperSharedPreferences().getString("pass_word",
                "");
        // Copies a password from the default preferences into the "user" file only when the latter
        // has none. setPassword wraps it, and the old copy is not removed.
        if ("".equals(password2) && password != null && !"".equals(password)) {
            setPassword(password);
        }
    }

    public boolean isFullScreen() {
        // Always false below KitKat; from KitKat on, the flag defaults to true when unset.
        return DeviceInfo.getAndroidVersion() >= Build.VERSION_CODES.KITKAT ? getProperSharedPreferences()
                .getBoolean("full_screen", true) : false;
    }

    public BrisatoAccount loadAccountFromDb() {
        String username = dbStore.getValue("username", null);
        String tmpUid = dbStore.getValue("uid", null);
        String token = dbStore.getValue("token", "");
        // A missing uid becomes -1, and the record counts as present only when a username is
        // stored.
        int uid = tmpUid != null ? Integer.parseInt(tmpUid) : -1;
        return username != null ? new BrisatoAccount(uid, username, token)
                : null;
    }

    public void saveAccountToDb(BrisatoAccount account, String password) {
        if (account != null) {
            dbStore.putValue("uid", account.getUserId() + "");
            dbStore.putValue("username", account.getUsername());
            dbStore.putValue("token", account.getAccessToken());
            // The password is stored only when non-empty, wrapped the same way as in setPassword;
            // loadAccountFromDb does not read it back.
            if (!TextUtils.isEmpty(password)) {
                // 对密码进行简单的编码
                if (!password.startsWith("uribin=")) {
                    password = "uribin=" + password + "[euyiur";
                }
                dbStore.putValue("password", password);
                Logger.e("USER", "SAVE ACCOUNT in DB: " + account);
            }
        }
    }

    public void clearDbAccount() {
        dbStore.removeValue("password");
        dbStore.removeValue("uid");
        dbStore.removeValue("username");
        dbStore.removeValue("token");
    }
}
