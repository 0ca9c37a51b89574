package com.appsflyer;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.appsflyer.deeplink.DeepLink;
import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for AppsFlyer (ad attribution, a service not available here). After start(activity)
 * it answers the subscribed listener on the main thread from the launching link's own query
 * parameters: FOUND with those parameters when deep_link_value is among them, else NOT_FOUND.
 */
public class AppsFlyerLib {
  private static final AppsFlyerLib instance = new AppsFlyerLib();

  private DeepLinkListener deepLinkListener;
  private String customerUserId;

  public static AppsFlyerLib getInstance() {
    return instance;
  }

  public void subscribeForDeepLink(DeepLinkListener listener) {
    deepLinkListener = listener;
  }

  public void setCustomerUserId(String userId) {
    customerUserId = userId;
  }

  public void start(Context context) {
    Log.i("AppsFlyer", "Session started for user " + customerUserId);
    Uri link = context instanceof Activity ? ((Activity) context).getIntent().getData() : null;
    Map<String, String> values = new HashMap<>();
    if (link != null) {
      for (String name : link.getQueryParameterNames()) {
        values.put(name, link.getQueryParameter(name));
      }
    }
    DeepLinkResult result =
        new DeepLinkResult(values.containsKey("deep_link_value") ? new DeepLink(values) : null, null);
    DeepLinkListener listener = deepLinkListener;
    if (listener != null) {
      new Handler(Looper.getMainLooper()).post(() -> listener.onDeepLinking(result));
    }
  }
}
