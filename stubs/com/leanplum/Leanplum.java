package com.leanplum;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.leanplum.callbacks.VariablesChangedCallback;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for Leanplum (a marketing service not available here). The app defines variables with
 * their defaults; the values the service sets (changeVariable, the player's hook) reach the app at
 * start and at each content update. The app inbox holds what the player delivers
 * (deliverInboxMessage, the player's hook). User ids, attributes and tracked events are logged.
 */
public class Leanplum {
  private static final String TAG = "Leanplum";

  private static final LeanplumInbox inbox = new LeanplumInbox();
  // Values the marketing service holds, and the app's current values of its defined variables.
  private static final Map<String, Object> serviceValues = new HashMap<>();
  private static final Map<String, Object> values = new HashMap<>();

  public static LeanplumInbox getInbox() {
    return inbox;
  }

  public static void setUserId(String userId) {
    Log.i(TAG, "User id: " + userId);
  }

  public static void setUserAttributes(Map<String, ?> attributes) {
    Log.i(TAG, "User attributes: " + attributes);
  }

  public static void track(String event, double value, String info) {
    track(event, value, info, null);
  }

  public static void track(String event, double value, String info, Map<String, ?> params) {
    Log.i(TAG, "Tracked " + event + " value " + value + " info " + info + " params " + params);
  }

  /** Defines a variable with its default value; a variable already defined keeps its value. */
  public static synchronized void defineVariable(String name, Object defaultValue) {
    if (!values.containsKey(name)) {
      values.put(name, defaultValue);
    }
  }

  public static synchronized Object variableValue(String name) {
    return values.get(name);
  }

  /** Starts the session: the inbox is loaded and the variables updated, then onStarted runs. */
  public static void start(Context context, VariablesChangedCallback onStarted) {
    Log.i(TAG, "Started for " + context.getPackageName());
    inbox.changed();
    forceContentUpdate(onStarted);
  }

  public static void forceContentUpdate() {
    updateContent();
  }

  public static void forceContentUpdate(VariablesChangedCallback callback) {
    updateContent();
    new Handler(Looper.getMainLooper()).post(callback::variablesChanged);
  }

  private static synchronized void updateContent() {
    for (Map.Entry<String, Object> entry : values.entrySet()) {
      if (serviceValues.containsKey(entry.getKey())) {
        entry.setValue(serviceValues.get(entry.getKey()));
      }
    }
  }

  /** The player's hook: the marketing service sets a variable's value for the next update. */
  public static synchronized void changeVariable(String name, Object value) {
    serviceValues.put(name, value);
  }

  /** The player's hook: the marketing service delivers a message to the app inbox. */
  public static void deliverInboxMessage(String messageId, String title, String subtitle,
                                         Date deliveryTimestamp, JSONObject data) {
    inbox.add(new LeanplumInboxMessage(messageId, title, subtitle, deliveryTimestamp, data));
  }
}
