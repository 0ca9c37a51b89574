package com.lanlavik.common.server;

import com.google.android.gms.wearable.DataMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A span of time of one type (e.g. an activity), start and end in ms since the epoch. The same
 * keys name its DataMap entries and its JSON fields.
 */
public class Segment {
  private static final String START = "start";
  private static final String END = "end";
  private static final String TYPE = "type";

  public final long mStartTime;
  public final long mEndTime;
  public final String mType;

  public Segment(long startTime, long endTime, String type) {
    mStartTime = startTime;
    mEndTime = endTime;
    mType = type;
  }

  public static Segment fromByteArray(byte[] bytes) {
    DataMap dataMap = DataMap.fromByteArray(bytes);
    return new Segment(dataMap.getLong(START), dataMap.getLong(END), dataMap.getString(TYPE));
  }

  public DataMap toDataMap() {
    DataMap dataMap = new DataMap();
    dataMap.putLong(START, mStartTime);
    dataMap.putLong(END, mEndTime);
    dataMap.putString(TYPE, mType);
    return dataMap;
  }

  public JSONObject toJson() throws JSONException {
    JSONObject json = new JSONObject();
    json.put(START, mStartTime);
    json.put(END, mEndTime);
    json.put(TYPE, mType);
    return json;
  }
}
