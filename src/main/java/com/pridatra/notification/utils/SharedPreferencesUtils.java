/*
 * Wraps one private preferences file named after the app package, shared process-wide through a
 * lazily created singleton; get and save pick the typed accessor from the runtime type of the
 * value passed, so a key must be read with the same type it was saved with, or SharedPreferences
 * throws ClassCastException.
 */
package com.pridatra.notification.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {
    private SharedPreferences sharedPreferences;
    @SuppressLint({"StaticFieldLeak"})
    private static SharedPreferencesUtils sUtils;

    private SharedPreferencesUtils(Context context){
        this.sharedPreferences = context.getSharedPreferences(String.format("%s.v2.playerprefs",context.getPackageName()),
                Context.MODE_PRIVATE);
    }

    public static SharedPreferencesUtils getInstance(Context context) {
        // The first caller's context fixes which file is opened; contexts passed on later calls
        // are ignored.
        if (sUtils == null) {
            sUtils = new SharedPreferencesUtils(context);
        }
        return sUtils;
    }

    public void clear(String key) {
        SharedPreferences.Editor e = sharedPreferences.edit();
        if (e != null) {
            e.remove(key);
            e.apply();
        }
    }

    public <T> T get(String key,T defaultValue){
        Object o = null;
        if (defaultValue instanceof String){
            o = sharedPreferences.getString(key, (String) defaultValue);
        }
        if (defaultValue instanceof Boolean){
            o = sharedPreferences.getBoolean(key,(Boolean)defaultValue);
        }
        if (defaultValue instanceof Long){
            o = sharedPreferences.getLong(key,(Long)defaultValue);
        }
        if (defaultValue instanceof Float){
            o = sharedPreferences.getFloat(key,(Float)defaultValue);
        }
        if (defaultValue instanceof Integer){
            // A null default or one of an unhandled type matches no branch and yields null; an
            // Integer default passes through String2Int, which gives back the same number for any
            // int.
            o = sharedPreferences.getInt(key, Utils.String2Int(defaultValue.toString()));
        }
        if (o == null){
            return null;
        }else {
            return (T)o;
        }
    }

    public synchronized void save(String key, Object data){
        SharedPreferences.Editor e = sharedPreferences.edit();
        // Values of types other than the five handled here are not written, but apply still runs
        // with an empty edit.
        if (data instanceof String){
            e.putString(key,data.toString());
        }
        if (data instanceof Boolean){
            e.putBoolean(key, (Boolean) data);
        }
        if (data instanceof Long){
            e.putLong(key, (Long) data);
        }
        if (data instanceof Float){
            e.putFloat(key, (Float) data);
        }
        if (data instanceof Integer){
            e.putInt(key, (Integer) data);
        }
        e.apply();
    }
}
