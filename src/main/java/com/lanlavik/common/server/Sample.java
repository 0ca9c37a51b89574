/*
 * Holds one step-count reading and renders it as the JSON object the server expects. The JSON
 * always carries type "steps" and source "googlefit".
 */
package com.lanlavik.common.server;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Steps counted over [startTime, endTime], as posted by postSamples.
 */
public class Sample {
  private static final String VALUE =  "value";
  private static final String START =  "start";
  private static final String END =    "end";
  private static final String TYPE =   "type";
  private static final String SOURCE = "source";

  private final long startTime;
  private final long endTime;
  private final long steps;

  public Sample(long startTime, long endTime, long steps) {
    this.startTime = startTime;
    this.endTime = endTime;
    this.steps = steps;
  }

  /**
   * For example, Sample(1000, 61000, 42) gives start 1000, end 61000, value 42, type "steps" and
   * source "googlefit". Only the three numbers vary from sample to sample.
   */
  public JSONObject toJson() throws JSONException {
    final JSONObject json = new JSONObject();
    json.put(START,  startTime);
    json.put(END,    endTime);
    json.put(VALUE,  steps);
    json.put(TYPE,   "steps");
    json.put(SOURCE, "googlefit");
    return json;
  }
}
