package com.google.android.gms.wearable;

import android.net.Uri;

/**
 * Stand-in for Play services' Wearable DataItem (Play services and a watch are not available
 * here): the item's uri (wear://<source node id><path>) and its bytes.
 */
public class DataItem {
  private final Uri mUri;
  private final byte[] mData;

  DataItem(Uri uri, byte[] data) {
    mUri = uri;
    mData = data;
  }

  public Uri getUri() {
    return mUri;
  }

  public byte[] getData() {
    return mData;
  }
}
