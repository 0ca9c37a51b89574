package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Google Fit's history (not served; the service is gone): an in-memory history that
 * the Fit service's player fills with addDataPoint. A read gives, for each requested type, the
 * points whose time interval overlaps the request's [start, end).
 */
public class HistoryClient {
  private static final List<DataPoint> sHistory = new ArrayList<>();

  /**
   * The Fit service player's hook. value: heart rate bpm (a Number; an instant, start == end), step
   * count (an Integer), activity name (a String, e.g. "walking") or sleep stage (an Integer).
   */
  public static void addDataPoint(DataType type, long startMillis, long endMillis, Object value) {
    synchronized (sHistory) {
      sHistory.add(new DataPoint(type, startMillis, endMillis, value));
    }
  }

  public Task<DataReadResponse> readData(DataReadRequest request) {
    long start = request.getStartTime(TimeUnit.MILLISECONDS);
    long end = request.getEndTime(TimeUnit.MILLISECONDS);
    Map<DataType, DataSet> dataSets = new HashMap<>();
    synchronized (sHistory) {
      for (DataType type : request.getDataTypes()) {
        List<DataPoint> points = new ArrayList<>();
        for (DataPoint point : sHistory) {
          if (point.getDataType() == type && point.getStartTime(TimeUnit.MILLISECONDS) < end
              && point.getEndTime(TimeUnit.MILLISECONDS) >= start) {
            points.add(point);
          }
        }
        dataSets.put(type, new DataSet(points));
      }
    }
    return Tasks.forResult(new DataReadResponse(dataSets));
  }
}
