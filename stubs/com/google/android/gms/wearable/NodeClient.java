package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play services' Wearable NodeClient (Play services and a watch are not available
 * here): the watches connected with {@link Wearable#connectWatch}.
 */
public class NodeClient {
  public Task<List<Node>> getConnectedNodes() {
    List<Node> nodes = new ArrayList<>();
    for (String id : Wearable.connectedNodeIds()) {
      nodes.add(new Node(id));
    }
    return Tasks.forResult(nodes);
  }
}
