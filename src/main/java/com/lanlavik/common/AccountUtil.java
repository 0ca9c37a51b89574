package com.lanlavik.common;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The account values that the web page stores with JSAndroid.setStrings. Null when absent or empty.
 */
public class AccountUtil {
  public static String getUserId(Context context) {
    return get(context, "KEY_USER_ID");
  }

  public static String getUserName(Context context) {
    return get(context, "KEY_USER_NAME");
  }

  private static String get(Context context, String key) {
    String value = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
    return (value == null || value.isEmpty()) ? null : value;
  }
}
