package com.appsflyer.deeplink;

import java.util.Map;

/**
 * Stand-in for AppsFlyer's deep link (ad attribution, a service not available here): the link's
 * parameters (deep_link_value, deep_link_sub1...).
 */
public class DeepLink {
  private final Map<String, String> values;

  public DeepLink(Map<String, String> values) {
    this.values = values;
  }

  public String getDeepLinkValue() {
    return values.get("deep_link_value");
  }

  public String getStringValue(String key) {
    return values.get(key);
  }

  @Override
  public String toString() {
    return values.toString();
  }
}
