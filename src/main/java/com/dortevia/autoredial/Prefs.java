/*
 * Static helpers around one SharedPreferences file named "pref", opened in private mode (0), plus
 * a few device and package queries. saveSettings writes the redial settings together, and each one
 * is read back by key with a fixed default. A service counter, a first-run flag, a last-use date
 * and a daily rewarded count are stored alongside them. Some writers commit synchronously and
 * others use apply, which updates memory at once and writes to disk in the background.
 */
package com.dortevia.autoredial;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.util.Random;

public class Prefs {

    private static final String PREF_KEY_LAST_USING_DATE = "PREF_KEY_LAST_USING_DATE";
    private static final String PREF_KEY_TODAY_REWARDED_COUNT = "PREF_KEY_TODAY_REWARDED_COUNT";


    public static String getLastUsingDate(Context context) {
        SharedPreferences pref = context.getSharedPreferences("pref", 0);
        // Until a date is stored, this returns the literal pattern text yyyy-MM-dd rather than a
        // real date.
        return pref.getString(PREF_KEY_LAST_USING_DATE, "yyyy-MM-dd");
    }
    public static void setLastUsingDate(Context context, String date) {
        SharedPreferences pref = context.getSharedPreferences("pref", 0);
        pref.edit().putString(PREF_KEY_LAST_USING_DATE, date).apply();
    }
    public static void setTodayRewardedCount(Context context, int count) {
        SharedPreferences pref = context.getSharedPreferences("pref", 0);
        pref.edit().putInt(PREF_KEY_TODAY_REWARDED_COUNT, count).apply();
    }

    /**
     * Each value gets its own edit and synchronous commit, so the eight keys are written to disk
     * one after another rather than as one batch.
     */
    public static void saveSettings(Context context, int repeat, int minimum, int interval, boolean speaker, boolean alarm, boolean keepCall, int intervalUnit, int minimumUnit) {
        SharedPreferences pref = context.getSharedPreferences("pref", 0);
        pref.edit().putInt("repeat", repeat).commit();
        pref.edit().putInt("minimum", minimum).commit();
        pref.edit().putInt("interval", interval).commit();
        pref.edit().putBoolean("speaker", speaker).commit();
        pref.edit().putBoolean("alarm", alarm).commit();
        pref.edit().putBoolean("keepcall", keepCall).commit();
        pref.edit().putInt("intervalUnit", intervalUnit).commit();
        pref.edit().putInt("minimumUnit", minimumUnit).commit();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start an activity from a non-activity context; if no app
     * handles ACTION_SEND, startActivity throws ActivityNotFoundException.
     */
    public static void sendEmail(Context context, String[] to, String subject, String context_msg) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("plain/text");
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, context_msg);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Returns true with a probability of (100 - chance) in 100. Values above 100 are clamped, so
     * 100 or more never passes and 0 or less always passes; with 60, it passes when nextInt gives
     * 60 to 99, about 40% of calls.
     */
    public static boolean rollChance(int chance) {

        if (chance > 100) {
            chance = 100;
        }

        return (new Random()).nextInt(100) >= chance;
    }

    public static int getTodayRewardedCount(Context context) {
        SharedPreferences pref = context.getSharedPreferences("pref", 0);
        return pref.getInt(PREF_KEY_TODAY_REWARDED_COUNT, 0);
    }

    /**
     * Reads, adds and writes without locking: with 3 stored and a value of 2, it commits 5 and
     * returns 5, and negative values subtract.
     */
    public static int addServiceCount(Context context, int value) {
        int total = Prefs.getServiceCount(context);
        total += value;
        SharedPreferences pref = context.getSharedPreferences("pref", 0);
        pref.edit().putInt("serviceCount", total).commit();
        return total;
    }

    public static int getServiceCount(Context context) {
        SharedPreferences pref = context.getSharedPreferences("pref", 0);
        return pref.getInt("serviceCount", 0);
    }

    public static void setServiceCount(Context context, int value) {
        SharedPreferences pref = context.getSharedPreferences("pref", 0);
        pref.edit().putInt("serviceCount", value).commit();
    }

    /**
     * Defaults apply only while a key is absent: repeat 10, minimum and interval 20, both unit
     * values 0, and the three switches false.
     */
    public static int getRepeat(Context context) {
        SharedPreferences pref = context.getSharedPreferences("pref", 0);
        return pref.getInt("repeat", 10);
    }

    public static int getMinimum(Context context) {
        SharedPreferences pref = context.getSharedPreferences("pref", 0);
        return pref.getInt("minimum", 20);
    }

    public static int getInterval(Context context) {
        SharedPreferences pref = context.getSharedPreferences("pref", 0);
        return pref.getInt("interval", 20);
    }

    public static boolean isSpeakerEnabled(Context context) {
        SharedPreferences pref = context.getSharedPreferences("pref", 0);
        return pref.getBoolean("speaker", false);
    }

    public static boolean isAlarmEnabled(Context context) {
        SharedPreferences pref = context.getSharedPreferences("pref", 0);
        return pref.getBoolean("alarm", false);
    }

    public static boolean isKeepCallEnabled(Context context) {
        SharedPreferences pref = context.getSharedPreferences("pref", 0);
        return pref.getBoolean("keepcall", false);
    }

    public static int getIntervalUnit(Context context) {
        SharedPreferences pref = context.getSharedPreferences("pref", 0);
        return pref.getInt("intervalUnit", 0);
    }

    public static int getMinimumUnit(Context context) {
        SharedPreferences pref = context.getSharedPreferences("pref", 0);
        return pref.getInt("minimumUnit", 0);
    }

    /**
     * True until setFirstRunDone writes false, which is committed before that method returns.
     */
    public static boolean isFirstRun(Context context) {
        SharedPreferences pref = context.getSharedPreferences("pref", 0);
        return pref.getBoolean("first", true);
    }

    public static void setFirstRunDone(Context context) {
        SharedPreferences pref = context.getSharedPreferences("pref", 0);
        pref.edit().putBoolean("first", false).commit();
    }

    @TargetApi(17)
    public static boolean isAirplaneModeOn(Context context) {
        // Below API 17 the same setting name is read from Settings.System; in both cases a missing
        // value counts as 0, meaning off.
        if (Build.VERSION.SDK_INT < 17) {
            return Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        }
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Falls back to the initial value when the package lookup fails, after logging the exception.
     */
    public static String getVersionName(Context context) {
        String version = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(e.toString());
        }
        return version;
    }

    public static boolean isDebuggable(Context context) {
        boolean debuggable = false;

        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo appinfo = pm.getApplicationInfo(context.getPackageName(), 0);
            // Tests the FLAG_DEBUGGABLE bit in the app's ApplicationInfo flags.
            debuggable = (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (PackageManager.NameNotFoundException e) {
            /* debuggable variable will remain false */
        }

        return debuggable;
    }
}
