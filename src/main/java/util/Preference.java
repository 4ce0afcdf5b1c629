/*
 * Wraps one private SharedPreferences file named by SETTINGS in static helpers that store and read
 * boolean, string and int values. init must run before any other method, because every helper uses
 * the static sPreferences field and would otherwise throw a NullPointerException.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

public class Preference {

    // 数据文件名称
    private static final String SETTINGS = "settings";

    private static SharedPreferences sPreferences;

    public static void init(Context context){
        sPreferences = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
    }

    public static void putSettings(String name, boolean value) {
        SharedPreferences.Editor editor = sPreferences.edit();
        editor.putBoolean(name, value);
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following get sees the new value.
        editor.apply();
    }

    public static void putSettings(String name, String value) {
        SharedPreferences.Editor editor = sPreferences.edit();
        editor.putString(name, value);
        editor.apply();
    }

    public static void putSettings(String name, int value) {
        SharedPreferences.Editor editor = sPreferences.edit();
        editor.putInt(name, value);
        editor.apply();
    }

    public static int getInt(String name, int defValue){
        return sPreferences.getInt(name, defValue);
    }

    public static boolean getBoolean(String name, boolean defValue) {
        return sPreferences.getBoolean(name, defValue);
    }

    public static String getString(String name, String defValue) {
        return sPreferences.getString(name, defValue);
    }

}
