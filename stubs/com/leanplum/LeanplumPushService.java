package com.leanplum;

/** Stand-in for Leanplum's push service (a marketing service not available here). */
public class LeanplumPushService {
  static LeanplumPushNotificationCustomizer customizer;

  public static void setCustomizer(LeanplumPushNotificationCustomizer customizer) {
    LeanplumPushService.customizer = customizer;
  }
}
