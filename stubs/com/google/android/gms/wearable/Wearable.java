package com.google.android.gms.wearable;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for Play services' Wearable Data Layer and a paired watch (a device and a service not
 * available here). The layer is in memory and process-wide. A data item put by the phone
 * (DataClient) or a watch (putDataItemAsWatch) is delivered as a one-event DataEventBuffer to each
 * live DataClient listener and each created WearableListenerService, posted to the main looper
 * (as Play services calls listeners on the main thread): under Robolectric it arrives when the main
 * looper runs (e.g. shadowOf(getMainLooper()).idle()). The put's Task is complete at once.
 *
 * <p>The watch player's hooks: {@link #connectWatch}, {@link #messagesReceived},
 * {@link #putDataItemAsWatch} and {@link #reset}.
 */
public class Wearable {
  static final String LOCAL_NODE_ID = "phone";
  private static final int TARGET_NODE_NOT_CONNECTED = 4000;

  static final Set<DataClient.OnDataChangedListener> sListeners = new CopyOnWriteArraySet<>();
  static final Set<WearableListenerService> sServices = new CopyOnWriteArraySet<>();
  // Connected watch node id -> paths of the messages it received, in order.
  private static final Map<String, List<String>> sNodes = new LinkedHashMap<>();
  private static int sLastRequestId;

  public static DataClient getDataClient(Context context) {
    return new DataClient();
  }

  public static NodeClient getNodeClient(Context context) {
    return new NodeClient();
  }

  public static MessageClient getMessageClient(Context context) {
    return new MessageClient();
  }

  static Task<DataItem> putDataItem(String nodeId, String path, byte[] data) {
    DataItem item = new DataItem(Uri.parse("wear://" + nodeId + path), data);
    DataEventBuffer events = new DataEventBuffer(Collections.singletonList(new DataEvent(item)));
    new Handler(Looper.getMainLooper()).post(() -> {
      for (DataClient.OnDataChangedListener listener : sListeners) {
        listener.onDataChanged(events);
      }
      for (WearableListenerService service : sServices) {
        service.onDataChanged(events);
      }
    });
    return Tasks.forResult(item);
  }

  static synchronized List<String> connectedNodeIds() {
    return new ArrayList<>(sNodes.keySet());
  }

  static synchronized Task<Integer> sendMessage(String nodeId, String path) {
    List<String> received = sNodes.get(nodeId);
    if (received == null) {
      return Tasks.forException(new ApiException(new Status(TARGET_NODE_NOT_CONNECTED)));
    }
    received.add(path);
    return Tasks.forResult(++sLastRequestId);
  }

  /** Player's hook: a watch with this node id connects to the phone. */
  public static synchronized void connectWatch(String nodeId) {
    sNodes.putIfAbsent(nodeId, new ArrayList<>());
  }

  /** Player's hook: the paths of the messages the watch received, oldest first. */
  public static synchronized List<String> messagesReceived(String nodeId) {
    return new ArrayList<>(sNodes.getOrDefault(nodeId, Collections.emptyList()));
  }

  /** Player's hook: the watch puts a data item (e.g. a beat's DataMap under "/heartrate/<n>"). */
  public static Task<DataItem> putDataItemAsWatch(String nodeId, String path, DataMap dataMap) {
    return putDataItem(nodeId, path, dataMap.toByteArray());
  }

  /** Player's hook: forgets watches, listeners and services, e.g. between tests. */
  public static synchronized void reset() {
    sNodes.clear();
    sListeners.clear();
    sServices.clear();
  }
}
