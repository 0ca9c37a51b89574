package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Play services' Wearable MessageClient (Play services and a watch are not available
 * here): a message to a connected watch is recorded by path (see
 * {@link Wearable#messagesReceived}); to any other node it fails with TARGET_NODE_NOT_CONNECTED
 * (4000).
 */
public class MessageClient {
  public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
    return Wearable.sendMessage(nodeId, path);
  }
}
