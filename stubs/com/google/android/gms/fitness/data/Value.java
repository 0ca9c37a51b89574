package com.google.android.gms.fitness.data;

/**
 * Stand-in for Google Fit's Value (not served; the service is gone): a field's value as the Fit
 * service's player gave it.
 */
public final class Value {
  private final Object mValue;

  Value(Object value) {
    mValue = value;
  }

  public float asFloat() {
    return ((Number) mValue).floatValue();
  }

  public int asInt() {
    return ((Number) mValue).intValue();
  }

  public String asActivity() {
    return (String) mValue;
  }
}
