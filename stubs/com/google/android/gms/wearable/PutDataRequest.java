package com.google.android.gms.wearable;

/**
 * Stand-in for Play services' Wearable PutDataRequest (Play services and a watch are not available
 * here): the path and bytes of a data item to put.
 */
public class PutDataRequest {
  final String mPath;
  byte[] mData;

  private PutDataRequest(String path) {
    mPath = path;
  }

  public static PutDataRequest create(String path) {
    return new PutDataRequest(path);
  }

  public PutDataRequest setData(byte[] data) {
    mData = data;
    return this;
  }
}
