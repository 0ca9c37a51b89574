/*
 * Pulls heart rate, step deltas, and activity and sleep segments from the Google Fit history of
 * the last signed-in account, and posts each kind to the server. Each call to fetchGoogleFitData
 * starts its own thread. The synchronized fetch then runs the three kinds in order, each reading
 * from its own watermark up to one shared now. An exception in one kind is logged and skips the
 * kinds after it for that run. A post that fails only leaves its watermark where it was, so the
 * next run reads the same span again.
 */
package com.lanlavik.mobile;

import com.lanlavik.common.server.Beat;
import com.lanlavik.common.server.HeartRestApiClient;
import com.lanlavik.common.server.Sample;
import com.lanlavik.common.server.Segment;
import com.lanlavik.logging.Logger;
import com.lanlavik.mobile.persistence.FitSPAO;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.HistoryClient;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Uploads what Google Fit recorded since the last upload: heart rate as beats, step deltas as
 * samples, activity and sleep segments as segments. Each of the three has a watermark in FitSPAO,
 * the end time of its newest uploaded point, moved only when its upload succeeds; an unset one
 * reads the last HISTORY_WINDOW_DAYS days. Fetches run one at a time, off the main thread.
 */
public class FetchGoogleFitData {
  private static final String TAG = "FetchGoogleFitData";
  private static final long HISTORY_WINDOW_DAYS = 30;

  private final MobileActivity mActivity;

  public FetchGoogleFitData(MobileActivity activity) {
    mActivity = activity;
  }

  public void fetchGoogleFitData() {
    final GoogleSignInAccount account = MobileGoogleAuth.INSTANCE.getLastSignIn(mActivity);
    // The reads block in Tasks.await, so the work goes to a new thread. The account is looked up
    // first, on the caller's thread.
    new Thread(() -> fetch(Fitness.getHistoryClient(mActivity, account))).start();
  }

  private synchronized void fetch(HistoryClient history) {
    // One now serves all three reads, so each kind's window ends at the same instant.
    long now = System.currentTimeMillis();
    try {
      fetchBeats(history, now);
      fetchSteps(history, now);
      fetchSegments(history, now);
    } catch (Exception e) {
      Logger.INSTANCE.exception(TAG, "Google Fit sync failed", e);
    }
  }

  private void fetchBeats(HistoryClient history, long now) throws Exception {
    DataReadResponse response = read(history, FitSPAO.INSTANCE.getBeatsWatermark(), now,
        DataType.TYPE_HEART_RATE_BPM);
    List<Beat> beats = new ArrayList<>();
    // Stays 0 only when nothing was read, and then the list is empty and the watermark is not
    // written.
    long newest = 0;
    for (DataPoint point : response.getDataSet(DataType.TYPE_HEART_RATE_BPM).getDataPoints()) {
      beats.add(new Beat(point.getTimestamp(TimeUnit.MILLISECONDS), point.getValue(Field.FIELD_BPM).asFloat()));
      // The watermark follows a point's end time, which is the bound the next read starts after.
      newest = Math.max(newest, point.getEndTime(TimeUnit.MILLISECONDS));
    }
    Logger.INSTANCE.d(TAG, "Read " + beats.size() + " beats");
    // An empty read posts nothing and leaves the watermark alone. The next run then starts from
    // the same watermark, or, if none is set, from 30 days before its own now.
    if (!beats.isEmpty()
        && MobileApiClient.INSTANCE.postBeats(beats) == HeartRestApiClient.CallResult.Success) {
      FitSPAO.INSTANCE.setBeatsWatermark(newest);
    }
  }

  private void fetchSteps(HistoryClient history, long now) throws Exception {
    DataReadResponse response = read(history, FitSPAO.INSTANCE.getStepsWatermark(), now,
        DataType.TYPE_STEP_COUNT_DELTA);
    List<Sample> samples = new ArrayList<>();
    long newest = 0;
    for (DataPoint point : response.getDataSet(DataType.TYPE_STEP_COUNT_DELTA).getDataPoints()) {
      long end = point.getEndTime(TimeUnit.MILLISECONDS);
      samples.add(new Sample(point.getStartTime(TimeUnit.MILLISECONDS), end,
          point.getValue(Field.FIELD_STEPS).asInt()));
      newest = Math.max(newest, end);
    }
    Logger.INSTANCE.d(TAG, "Read " + samples.size() + " step samples");
    // postSamples answers with a boolean rather than a CallResult, and true counts as success
    // here.
    if (!samples.isEmpty() && MobileApiClient.INSTANCE.postSamples(samples)) {
      FitSPAO.INSTANCE.setStepsWatermark(newest);
    }
  }

  /**
   * An activity segment's type is its activity's name; every sleep segment is "sleep".
   */
  private void fetchSegments(HistoryClient history, long now) throws Exception {
    DataReadResponse response = read(history, FitSPAO.INSTANCE.getSessionsWatermark(), now,
        DataType.TYPE_ACTIVITY_SEGMENT, DataType.TYPE_SLEEP_SEGMENT);
    List<Segment> segments = new ArrayList<>();
    long newest = 0;
    // Activity and sleep points go out in one post under one shared watermark, so both advance
    // together or not at all.
    for (DataPoint point : response.getDataSet(DataType.TYPE_ACTIVITY_SEGMENT).getDataPoints()) {
      long end = point.getEndTime(TimeUnit.MILLISECONDS);
      segments.add(new Segment(point.getStartTime(TimeUnit.MILLISECONDS), end,
          point.getValue(Field.FIELD_ACTIVITY).asActivity()));
      newest = Math.max(newest, end);
    }
    // The sleep points are read in the same request, so their end times feed the same newest
    // value.
    for (DataPoint point : response.getDataSet(DataType.TYPE_SLEEP_SEGMENT).getDataPoints()) {
      long end = point.getEndTime(TimeUnit.MILLISECONDS);
      segments.add(new Segment(point.getStartTime(TimeUnit.MILLISECONDS), end, "sleep"));
      newest = Math.max(newest, end);
    }
    Logger.INSTANCE.d(TAG, "Read " + segments.size() + " segments");
    if (!segments.isEmpty()
        && MobileApiClient.INSTANCE.postSegments(segments) == HeartRestApiClient.CallResult.Success) {
      FitSPAO.INSTANCE.setSessionsWatermark(newest);
    }
  }

  /**
   * Reads the types from just after the watermark (or from the start of the history window) to now.
   */
  private static DataReadResponse read(HistoryClient history, Long watermark, long now, DataType... types)
      throws Exception {
    // With a watermark of 5000 the read runs from 5001 ms to now. With no watermark it covers the
    // 2,592,000,000 ms (30 days) before now.
    long start = watermark != null ? watermark + 1 : now - TimeUnit.DAYS.toMillis(HISTORY_WINDOW_DAYS);
    DataReadRequest.Builder request = new DataReadRequest.Builder()
        .setTimeRange(start, now, TimeUnit.MILLISECONDS);
    for (DataType type : types) {
      request.read(type);
    }
    // Tasks.await blocks this thread and throws ExecutionException when the read fails, which
    // fetch then catches.
    return Tasks.await(history.readData(request.build()));
  }
}
