package android.support.wearable.phone;

import android.content.Context;

/**
 * Stand-in for the Wearable Support library's PhoneDeviceType (library not served): the phone
 * this app runs on is an Android phone.
 */
public class PhoneDeviceType {
  public static final int DEVICE_TYPE_ANDROID = 1;

  public static int getPhoneDeviceType(Context context) {
    return DEVICE_TYPE_ANDROID;
  }
}
