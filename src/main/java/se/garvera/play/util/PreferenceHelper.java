/*
 * Wraps reads, writes and removals in the one private SharedPreferences file named by
 * PREFERENCES_NAME, which every method opens afresh. Most writes use commit, which writes to
 * storage before returning, and most reads log the key and value they return.
 */
package se.garvera.play.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Date;

import se.garvera.play.app.AppConstants;

public class PreferenceHelper {

    public static void removePreference(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(AppConstants.PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(key);
        // commit writes synchronously, so a read made right after this already sees the key gone.
        edit.commit();
        Log.d("Preference", "Delete : " + key );
    }

    public static void saveDate(Context context, Date date, String key) {
        SharedPreferences prefs = context.getSharedPreferences(AppConstants.PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // apply queues the write, and the commit that follows writes it again synchronously; the
        // date is stored as milliseconds.
        editor.putLong(key, date.getTime()).apply();
        editor.commit();
    }

    public static long getLongPreference(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences(AppConstants.PREFERENCES_NAME, Context.MODE_PRIVATE);
        // A missing key gives 0.
        return settings.getLong(key, 0);
    }

    public static void savePreference(Context context, String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences(AppConstants.PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        // Null is stored as an empty string, so getStringOrEmpty cannot tell a saved null from a
        // missing key.
        if(value == null)
            value = "";
        edit.putString(key, value);
        edit.commit();
        Log.d("Preference", "Save: " + key + "=" + value);
    }

    public static boolean isValidUrl(String url) {
        // Only the length is checked: 14 characters or fewer is rejected, and 15 is accepted.
        return !(url == null || url.isEmpty() || url.length() <= 14);
    }

    public static void saveUrl(Context context, String mediaKey, String url) {
        // Stored under mediaKey plus URL_SUFFIX, the same key getUrl reads.
        savePreference(context, mediaKey + AppConstants.URL_SUFFIX, url);
    }

    public static String getStringPreference(Context context, String key, String defaultValue) {
        SharedPreferences settings = context.getSharedPreferences(AppConstants.PREFERENCES_NAME, Context.MODE_PRIVATE);
        String value = settings.getString(key, defaultValue);
        Log.d("Preference", "getStringFromPreference:(" + key + "," + value +")");
        return value;
    }

    public static void saveIntPreference(Context c, String key, int value) {
        SharedPreferences preferences = c.getSharedPreferences(AppConstants.PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt(key, value);
        edit.commit();
    }

    public static int getIntPreference(Context c, String key, int defaultInt) {
        SharedPreferences preferences = c.getSharedPreferences(AppConstants.PREFERENCES_NAME, Context.MODE_PRIVATE);
        int value = preferences.getInt(key, defaultInt);
        Log.d("Preference", "getIntFromPreference:(" + key + "," + value +")");
        return value;
    }

    public static boolean getBooleanPreference(Context c, String key, boolean defaultBool) {
        SharedPreferences preferences = c.getSharedPreferences(AppConstants.PREFERENCES_NAME, Context.MODE_PRIVATE);
        boolean value = preferences.getBoolean(key, defaultBool);
        Log.d("Preference", "getIntFromPreference:(" + key + "," + value +")");
        return value;
    }

    public static void saveBooleanPreference(Context c, String key, boolean value) {
        SharedPreferences preferences = c.getSharedPreferences(AppConstants.PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(key, value);
        edit.commit();
    }

    public static void saveFloatPreference(Context context, String key, float value) {
        SharedPreferences preferences = context.getSharedPreferences(AppConstants.PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putFloat(key, value);
        edit.commit();
    }

    public static float getFloatPreference(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(AppConstants.PREFERENCES_NAME, Context.MODE_PRIVATE);
        // A missing key gives 0.5.
        float value = preferences.getFloat(key, 0.5f);
        Log.d("Preference", "getFloatFromPreference:(" + key + "," + value +")");
        return value;
    }

    public static String getStringOrEmpty(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences(AppConstants.PREFERENCES_NAME, Context.MODE_PRIVATE);
        // A missing key gives an empty string instead of null.
        String value = settings.getString(key, "");
        Log.d("Utils", "getStringFromPreference:(" + key + "," + value +")");
        return value;
    }

    public static String getUrl(Context context, String key) {
        // Reads the key written by saveUrl.
        return getStringOrEmpty(context, key + AppConstants.URL_SUFFIX);
    }

}
