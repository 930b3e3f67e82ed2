/*
 * Thin wrapper over one named SharedPreferences file for int, long and String values. A null
 * Context leaves mPreferences null; after that, every getter returns its default and every save
 * does nothing. Saves use apply, so the in-memory value changes at once and the disk write happens
 * later.
 */
package com.brisato.payment.gen.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public final class PrefsHelper {
    private Context mContext;
    private SharedPreferences mPreferences;
    private String mPrefName = "pref_base";

    public PrefsHelper(Context context, String prefName) {
        if (context != null) {
            this.mContext = context;
            this.mPrefName = prefName;
            // From Honeycomb on, multi-process mode lets other processes of the app see updates
            // when they reopen the file; older versions use private mode.
            this.mPreferences = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? this.mContext
                    .getSharedPreferences(this.mPrefName, Context.MODE_MULTI_PROCESS) : this.mContext
                    .getSharedPreferences(this.mPrefName, Context.MODE_PRIVATE);
        }
    }

    public final int getIntData(String key) {
        // Returns -1 both for a missing key and for a stored -1.
        return this.mPreferences != null ? this.mPreferences.getInt(key, -1)
                : -1;
    }

    public final long getLongData(String key) {
        return this.mPreferences != null ? this.mPreferences.getLong(key, -1L)
                : -1L;
    }

    public final String getStringData(String key) {
        return this.mPreferences != null ? this.mPreferences.getString(key,
                null) : null;
    }

    public final void saveIntData(String key, int data) {
        if (this.mPreferences != null) {
            SharedPreferences.Editor editor = this.mPreferences.edit();
            editor.putInt(key, data);
            editor.apply();
        }
    }

    public final void saveLongData(String key, long data) {
        if (this.mPreferences != null) {
            SharedPreferences.Editor editor = this.mPreferences.edit();
            editor.putLong(key, data);
            editor.apply();
        }
    }

    public final void saveStringData(String key, String data) {
        if (this.mPreferences != null) {
            SharedPreferences.Editor editor = this.mPreferences.edit();
            editor.putString(key, data);
            editor.apply();
        }
    }
}
