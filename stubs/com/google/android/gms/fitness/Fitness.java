package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

/**
 * Stand-in for Google Fit (not served; the service is gone): the scopes and the history client
 * over the in-memory history that the Fit service's player fills (HistoryClient.addDataPoint).
 */
public class Fitness {
  public static final Scope SCOPE_ACTIVITY_READ = new Scope("https://www.googleapis.com/auth/fitness.activity.read");
  public static final Scope SCOPE_BODY_READ = new Scope("https://www.googleapis.com/auth/fitness.body.read");
  static final Scope SCOPE_SLEEP_READ = new Scope("https://www.googleapis.com/auth/fitness.sleep.read");

  public static HistoryClient getHistoryClient(Context context, GoogleSignInAccount account) {
    return new HistoryClient();
  }
}
