package com.google.android.gms.fitness.data;

/**
 * Stand-in for Google Fit's DataType (not served; the service is gone): the four types the app
 * reads, each with its one field.
 */
public final class DataType {
  public static final DataType TYPE_HEART_RATE_BPM = new DataType(Field.FIELD_BPM);
  public static final DataType TYPE_STEP_COUNT_DELTA = new DataType(Field.FIELD_STEPS);
  public static final DataType TYPE_ACTIVITY_SEGMENT = new DataType(Field.FIELD_ACTIVITY);
  public static final DataType TYPE_SLEEP_SEGMENT = new DataType(Field.FIELD_SLEEP_SEGMENT_TYPE);

  final Field mField;

  private DataType(Field field) {
    mField = field;
  }
}
