package com.google.android.gms.wearable;

/**
 * Stand-in for Play services' Wearable DataEvent (Play services and a watch are not available
 * here): a changed data item.
 */
public class DataEvent {
  private final DataItem mDataItem;

  DataEvent(DataItem dataItem) {
    mDataItem = dataItem;
  }

  public DataItem getDataItem() {
    return mDataItem;
  }
}
