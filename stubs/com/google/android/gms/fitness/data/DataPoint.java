package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Google Fit's DataPoint (not served; the service is gone): one value of its type's
 * field over [start, end]; its timestamp is its end. Made by HistoryClient.addDataPoint.
 */
public final class DataPoint {
  private final DataType mType;
  private final long mStartMillis;
  private final long mEndMillis;
  private final Value mValue;

  public DataPoint(DataType type, long startMillis, long endMillis, Object value) {
    mType = type;
    mStartMillis = startMillis;
    mEndMillis = endMillis;
    mValue = new Value(value);
  }

  public DataType getDataType() {
    return mType;
  }

  public long getStartTime(TimeUnit unit) {
    return unit.convert(mStartMillis, TimeUnit.MILLISECONDS);
  }

  public long getEndTime(TimeUnit unit) {
    return unit.convert(mEndMillis, TimeUnit.MILLISECONDS);
  }

  public long getTimestamp(TimeUnit unit) {
    return getEndTime(unit);
  }

  /** The value of the type's one field; null for any other field. */
  public Value getValue(Field field) {
    return field == mType.mField ? mValue : null;
  }
}
