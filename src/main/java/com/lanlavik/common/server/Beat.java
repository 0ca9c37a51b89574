package com.lanlavik.common.server;

import com.google.android.gms.wearable.DataMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One heart-rate reading: when (ms since the epoch) and the rate in beats per minute. The same
 * keys name its DataMap entries and its JSON fields.
 */
public class Beat {
  private static final String TIMESTAMP = "timestamp";
  private static final String HEART_RATE = "heartRate";

  public final long mTimestamp;
  public final double mHeartRate;

  public Beat(long timestamp, double heartRate) {
    mTimestamp = timestamp;
    mHeartRate = heartRate;
  }

  public static Beat fromDataMap(DataMap dataMap) {
    return new Beat(dataMap.getLong(TIMESTAMP), dataMap.getDouble(HEART_RATE));
  }

  public static Beat fromByteArray(byte[] bytes) {
    return fromDataMap(DataMap.fromByteArray(bytes));
  }

  public DataMap toDataMap() {
    DataMap dataMap = new DataMap();
    dataMap.putLong(TIMESTAMP, mTimestamp);
    dataMap.putDouble(HEART_RATE, mHeartRate);
    return dataMap;
  }

  public JSONObject toJson() throws JSONException {
    JSONObject json = new JSONObject();
    json.put(TIMESTAMP, mTimestamp);
    json.put(HEART_RATE, mHeartRate);
    return json;
  }
}
