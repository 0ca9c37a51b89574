/*
 * Holds a timestamped weight and renders it as a JSON object whose "timestamp" and "weight" fields
 * carry the two values unchanged.
 */
package com.lanlavik.common.server;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One weight measurement, in kilograms, as posted by postWeights.
 */
public class Weight {
  private final long timestamp;
  private final float weight;

  public Weight(long timestamp, float weight) {
    this.timestamp = timestamp;
    this.weight = weight;
  }

  public JSONObject toJson() throws JSONException {
    JSONObject json = new JSONObject();
    json.put("timestamp", timestamp);
    json.put("weight", weight);
    return json;
  }
}
