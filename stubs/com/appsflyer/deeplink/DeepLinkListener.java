package com.appsflyer.deeplink;

/** Stand-in for AppsFlyer's deep link listener (ad attribution, a service not available here). */
public interface DeepLinkListener {
  void onDeepLinking(DeepLinkResult result);
}
