package com.ixrevo.MyAppSharer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.util.Map;

/**
 * What the app keeps: the in-app items bought, the use counts of the share targets, and whether
 * in-app billing is supported on this device.
 */
public class Settings {
    private static final String PURCHASES = "purchases";
    private static final String USE_COUNTS = "use_counts";

    private static boolean support = false;

    public static void setSupport(boolean support) {
        Settings.support = support;
    }

    public static boolean isSupport() {
        return support;
    }

    public static boolean isItemPurchased(Context context, String itemId) {
        return context.getSharedPreferences(PURCHASES, Context.MODE_PRIVATE).getBoolean(itemId, false);
    }

    /**
     * Keeps the item's state, then sends it as the message's what (1 bought, 0 not) to each handler
     * given: the result handler tells the user, the notify handler updates the screen.
     */
    public static void notifyItemPurchased(Activity activity, Handler resultHandler, Handler notifyHandler,
                                           String itemId, boolean value) {
        activity.getSharedPreferences(PURCHASES, Context.MODE_PRIVATE).edit().putBoolean(itemId, value).apply();
        if (resultHandler != null) {
            resultHandler.sendEmptyMessage(value ? 1 : 0);
        }
        if (notifyHandler != null) {
            notifyHandler.sendEmptyMessage(value ? 1 : 0);
        }
    }

    /**
     * How often each share target was used, by package name.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Integer> getUseCounts(Context context) {
        return (Map<String, Integer>) context.getSharedPreferences(USE_COUNTS, Context.MODE_PRIVATE).getAll();
    }

    public static void increaseUseCount(Context context, String packageName) {
        SharedPreferences counts = context.getSharedPreferences(USE_COUNTS, Context.MODE_PRIVATE);
        counts.edit().putInt(packageName, counts.getInt(packageName, 0) + 1).apply();
    }
}
