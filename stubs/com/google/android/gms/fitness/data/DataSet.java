package com.google.android.gms.fitness.data;

import java.util.List;

/**
 * Stand-in for Google Fit's DataSet (not served; the service is gone): the points of one type that
 * a history read found. Made by HistoryClient.
 */
public final class DataSet {
  private final List<DataPoint> mDataPoints;

  public DataSet(List<DataPoint> dataPoints) {
    mDataPoints = dataPoints;
  }

  public List<DataPoint> getDataPoints() {
    return mDataPoints;
  }
}
