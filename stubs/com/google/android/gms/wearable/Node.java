package com.google.android.gms.wearable;

/**
 * Stand-in for Play services' Wearable Node (Play services and a watch are not available here):
 * a connected watch, known by its id.
 */
public class Node {
  private final String mId;

  Node(String id) {
    mId = id;
  }

  public String getId() {
    return mId;
  }
}
