package com.lanlavik.mobile;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.lanlavik.R;

/**
 * The settings screen that the menu's settings item opens.
 */
public class HeartSettings extends PreferenceActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.settings);
  }
}
