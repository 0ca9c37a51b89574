package com.google.android.gms.fitness.data;

/**
 * Stand-in for Google Fit's Field (not served; the service is gone): the fields of the types the
 * app reads.
 */
public final class Field {
  public static final Field FIELD_BPM = new Field();
  public static final Field FIELD_STEPS = new Field();
  public static final Field FIELD_ACTIVITY = new Field();
  public static final Field FIELD_SLEEP_SEGMENT_TYPE = new Field();

  private Field() {
  }
}
