/*
 * Holds one interval of move minutes (start, end and a count) and turns it into the JSON object
 * that postMoveMinutes sends in its batch array.
 */
package com.lanlavik.common.server;

import org.json.JSONException;
import org.json.JSONObject;

public class MoveMinutes {
  private static final String VALUE =   "value";
  private static final String START_TIME =   "start";
  private static final String END_TIME =     "end";
  private static final String TYPE =    "type";
  private static final String SOURCE =  "source";

  public static final String NAME =    "name";
  private final long value;
  private final long startTime;
  private final long endTime;

  public MoveMinutes(long startTime, long endTime, long value) {
    this.startTime = startTime;
    this.endTime = endTime;
    this.value = value;
  }

  public long getEndTime() {
    return endTime;
  }

  /**
   * Only the times and the value come from the instance. The source, type and name are fixed
   * strings, so every entry is reported with the same source.
   */
  public JSONObject toJson() throws JSONException {
    final JSONObject json = new JSONObject();
    json.put(START_TIME,  startTime);
    json.put(END_TIME,  endTime);
    json.put(VALUE, value);
    json.put(SOURCE, "fitbit");
    json.put(TYPE,   "move");
    json.put(NAME,   "Move Event");
    return json;
  }
}
