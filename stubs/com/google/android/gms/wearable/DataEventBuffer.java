package com.google.android.gms.wearable;

import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for Play services' Wearable DataEventBuffer (Play services and a watch are not
 * available here): the events of one delivery, iterable.
 */
public class DataEventBuffer implements Iterable<DataEvent> {
  private final List<DataEvent> mEvents;

  DataEventBuffer(List<DataEvent> events) {
    mEvents = events;
  }

  @Override
  public Iterator<DataEvent> iterator() {
    return mEvents.iterator();
  }
}
