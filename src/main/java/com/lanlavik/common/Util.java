/*
 * Reads the app's version code from the package manager and reads or writes int and boolean values
 * in the default SharedPreferences under keys the caller gives. Each call looks the preferences up
 * again, so the helpers keep no state of their own beyond that store.
 */
package com.lanlavik.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

/**
 * Small helpers over the app's package info and default SharedPreferences.
 */
public class Util {
  /**
   * The app's version code, or 0 when the package can't be read.
   */
  public static int getVersionCode(Context context) {
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      // The app's own package is always installed while it runs, so 0 lets callers skip the
      // checked exception.
      return 0;
    }
  }

  public static int getInt(Context context, String key, int defaultValue) {
    return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultValue);
  }

  public static void saveInt(Context context, String key, int value) {
    // apply() writes to disk in the background, but the new value is readable through getInt at
    // once.
    PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
  }

  public static boolean getBoolean(Context context, String key, boolean defaultValue) {
    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
  }

  public static void saveBoolean(Context context, String key, boolean value) {
    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
  }
}
