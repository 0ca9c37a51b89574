package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Play services' WearableListenerService (Play services and a watch are not available
 * here): while created (onCreate to onDestroy) it gets, on the main looper, every data item put on
 * the in-memory layer of {@link Wearable} by the phone or a watch. Subclasses overriding onCreate
 * or onDestroy call super.
 */
public abstract class WearableListenerService extends Service {
  @Override
  public void onCreate() {
    super.onCreate();
    Wearable.sServices.add(this);
  }

  @Override
  public void onDestroy() {
    Wearable.sServices.remove(this);
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  public void onDataChanged(DataEventBuffer dataEvents) {
  }
}
