/*
 * Static helpers over the default SharedPreferences: string and boolean setters, a notification
 * flag that reads false when unset, and a string set under "shown_confirmations_list" that records
 * which one-time confirmations were shown. Every write uses apply, which updates memory at once
 * and writes to disk in the background.
 */
package app.backup.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

public class PreferenceHelper {

    public static boolean isNotificationActionsEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("notification_actions_enabled", false);
    }

    /**
     * A missing set means nothing has been recorded yet, so every key reads false.
     */
    public static boolean isConfirmationShown(Context context, String key) {
        Set<String> shownKeys = PreferenceManager.getDefaultSharedPreferences(context)
                .getStringSet("shown_confirmations_list", null);
        if (shownKeys == null) return false;
        return shownKeys.contains(key);
    }

    public static void putStringPref(Context context, String key, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void putBooleanPref(Context context, String key, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Builds a new HashSet instead of adding to the returned one, because SharedPreferences does
     * not allow changes to the set it hands out. A key that is already present is kept only once.
     */
    public static void markConfirmationShown(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> shownKeys = prefs.getStringSet("shown_confirmations_list", null);
        if (shownKeys == null) shownKeys = new HashSet<>();
        Set<String> copy = new HashSet<>();
        copy.add(key);
        copy.addAll(shownKeys);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("shown_confirmations_list", copy);
        editor.apply();
    }

}
