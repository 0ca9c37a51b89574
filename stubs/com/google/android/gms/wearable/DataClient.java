package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Play services' Wearable DataClient (Play services and a watch are not available
 * here): puts data items on the in-memory layer of {@link Wearable}; live listeners added here get
 * every data item put by the phone or a watch, on the main looper, until removed.
 */
public class DataClient {
  public interface OnDataChangedListener {
    void onDataChanged(DataEventBuffer dataEvents);
  }

  public Task<DataItem> putDataItem(PutDataRequest request) {
    return Wearable.putDataItem(Wearable.LOCAL_NODE_ID, request.mPath, request.mData);
  }

  public Task<Void> addListener(OnDataChangedListener listener) {
    Wearable.sListeners.add(listener);
    return Tasks.forResult(null);
  }

  public Task<Boolean> removeListener(OnDataChangedListener listener) {
    return Tasks.forResult(Wearable.sListeners.remove(listener));
  }
}
