package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Google Fit's DataReadRequest (not served; the service is gone): the data types to
 * read over a time range [start, end).
 */
public final class DataReadRequest {
  private final List<DataType> mDataTypes;
  private final long mStartMillis;
  private final long mEndMillis;

  private DataReadRequest(List<DataType> dataTypes, long startMillis, long endMillis) {
    mDataTypes = dataTypes;
    mStartMillis = startMillis;
    mEndMillis = endMillis;
  }

  public List<DataType> getDataTypes() {
    return mDataTypes;
  }

  public long getStartTime(TimeUnit unit) {
    return unit.convert(mStartMillis, TimeUnit.MILLISECONDS);
  }

  public long getEndTime(TimeUnit unit) {
    return unit.convert(mEndMillis, TimeUnit.MILLISECONDS);
  }

  public static class Builder {
    private final List<DataType> mDataTypes = new ArrayList<>();
    private long mStartMillis;
    private long mEndMillis;

    public Builder read(DataType type) {
      mDataTypes.add(type);
      return this;
    }

    public Builder setTimeRange(long start, long end, TimeUnit unit) {
      mStartMillis = unit.toMillis(start);
      mEndMillis = unit.toMillis(end);
      return this;
    }

    /**
     * Google Fit's build throws when no data type or no valid time range was set; this stub builds
     * from whatever was given, even nothing.
     */
    public DataReadRequest build() {
      return new DataReadRequest(new ArrayList<>(mDataTypes), mStartMillis, mEndMillis);
    }
  }
}
