/*
 * Holds one hydration entry with a value, a time range, a type and a source, and turns it into the
 * JSON object that postHydration sends in its batch array. The key constants are public.
 */
package com.lanlavik.common.server;

import org.json.JSONException;
import org.json.JSONObject;

public class Hydration {
  public static final String NAME =    "name";
  public static final String START =   "start";
  public static final String END =     "end";
  public static final String TYPE =    "type";
  public static final String SOURCE =  "source";
  public static final String VALUE =   "value";

  private final float value;
  private final long start;
  private final long end;
  private final String type;
  private final String source;
  /**
   * Kept only for getTimestamp. toJson does not write it.
   */
  private final long timestamp;

  public Hydration(long start, long end, String type, String source, float value, long timestamp) {
    this.value = value;
    this.start = start;
    this.end = end;
    this.type = type;
    this.source = source;
    this.timestamp = timestamp;
  }

  public float getValue() {
    return value;
  }

  public long getTimestamp() {
    return timestamp;
  }

  /**
   * Writes six keys. NAME is always "Hydration Event", and a null type or source leaves that key
   * out, since a null value removes the key in org.json.
   */
  public JSONObject toJson() throws JSONException {
    JSONObject json = new JSONObject();
    json.put(VALUE,  value);
    json.put(START,  start);
    json.put(SOURCE, source);
    json.put(TYPE,   type);
    json.put(NAME,   "Hydration Event");
    json.put(END,    end);
    return json;
  }
}
