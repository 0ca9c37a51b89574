package com.lanlavik.common;

import android.content.Context;

import com.lanlavik.logging.Logger;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's channel on the Wearable data layer. Listeners are keyed by path prefix; each event goes
 * to the listeners whose prefix starts its item's path. A service (service true) gets its events
 * through its WearableListenerService.onDataChanged; otherwise connect() listens live on the
 * DataClient until disconnect().
 */
public class Sync implements DataClient.OnDataChangedListener {
  private static final String TAG = "CGSync";

  public interface Listener {
    void handle(DataEvent event);
  }

  private final Context mContext;
  private final String mName;
  private final boolean mService;
  private final Map<String, Listener> mListeners = new LinkedHashMap<>();

  public Sync(Context context, String name, boolean service) {
    mContext = context;
    mName = name;
    mService = service;
  }

  public void listen(String pathPrefix, Listener listener) {
    mListeners.put(pathPrefix, listener);
  }

  public void connect() {
    if (!mService) {
      Wearable.getDataClient(mContext).addListener(this);
    }
  }

  public void disconnect() {
    if (!mService) {
      Wearable.getDataClient(mContext).removeListener(this);
    }
  }

  @Override
  public void onDataChanged(DataEventBuffer dataEvents) {
    for (DataEvent event : dataEvents) {
      String path = event.getDataItem().getUri().getPath();
      for (Map.Entry<String, Listener> entry : mListeners.entrySet()) {
        if (path.startsWith(entry.getKey())) {
          entry.getValue().handle(event);
        }
      }
    }
  }

  /**
   * Puts the data map as a data item at path; callback, when not null, gets the item once it is
   * put.
   */
  public void post(String path, DataMap dataMap, OnSuccessListener<DataItem> callback) {
    Logger.INSTANCE.v(TAG, mName + " posts " + path);
    Task<DataItem> task = Wearable.getDataClient(mContext)
        .putDataItem(PutDataRequest.create(path).setData(dataMap.toByteArray()));
    if (callback != null) {
      task.addOnSuccessListener(callback);
    }
  }
}
