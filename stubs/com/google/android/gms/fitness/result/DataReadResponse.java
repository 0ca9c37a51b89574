package com.google.android.gms.fitness.result;

import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;

import java.util.Map;

/**
 * Stand-in for Google Fit's DataReadResponse (not served; the service is gone): the data set read
 * for each requested type. Made by HistoryClient.
 */
public final class DataReadResponse {
  private final Map<DataType, DataSet> mDataSets;

  public DataReadResponse(Map<DataType, DataSet> dataSets) {
    mDataSets = dataSets;
  }

  public DataSet getDataSet(DataType type) {
    return mDataSets.get(type);
  }
}
