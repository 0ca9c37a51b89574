/*
 * Uploads heart beats and segments stored on the phone to the server, both from a scheduled job
 * and, through the static methods, from callers that supply their own database helper and Sync.
 * Beats go in batches, each removed from the database only after its batch posts, while segments
 * go in one request inside a transaction. After a beat upload, a progress data item may be posted
 * through Sync for the watch. The job's Sync connection is opened in onCreate and closed in
 * onDestroy.
 */
package com.lanlavik.mobile.network;

import android.database.sqlite.SQLiteDatabase;

import com.lanlavik.common.Sync;
import com.lanlavik.common.server.Beat;
import com.lanlavik.common.server.DatabaseHelper;
import com.lanlavik.common.server.HeartRestApiClient;
import com.lanlavik.common.server.Segment;
import com.lanlavik.logging.Logger;
import com.lanlavik.mobile.MobileApiClient;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.SimpleJobService;
import com.google.android.gms.wearable.DataMap;
import com.google.common.collect.Lists;

import java.util.List;

public class SyncService extends SimpleJobService {
  public static final String JOB_TAG = "CGSyncService_Job_Tag";
  // Same, but for the repeating job
  public static final String REPEATING_JOB_TAG = "CGSyncService_Repeating_Job_Tag";
  private static final String TAG = "CGSyncService";

  private DatabaseHelper mDatabaseHelper;

  private Sync mSync;

  /**
   * Maximum beats per request; 1,200 stored beats become posts of 500, 500 and 200.
   */
  private static final int BATCH_SIZE = 500;

  @Override
  public void onCreate() {
    Logger.INSTANCE.v(TAG, "onCreate started");
    mDatabaseHelper = DatabaseHelper.getInstance(this);

    mSync = new Sync(this, "SyncService", true);
    mSync.connect();
    Logger.INSTANCE.v(TAG, "onCreate finished");
  }

  @Override
  public void onDestroy() {
    mSync.disconnect();
  }

  /**
   * Returns true whenever no exception is thrown, even if every batch fails or there are no beats;
   * returns false only when an exception is caught.
   */
  public static boolean syncBeats(DatabaseHelper databaseHelper, Sync sync, boolean forceSyncForegroundService) {
    SQLiteDatabase db = databaseHelper.getWritableDatabase();
    try {
      final List<Beat> allBeats = databaseHelper.getAllBeats(db);
      final boolean hasBeats = !allBeats.isEmpty();
      if (hasBeats) {
        for (List<Beat> beats : Lists.partition(allBeats, BATCH_SIZE)) {
          // A failed batch is logged and the loop moves on, so its beats stay stored for a later
          // run while other batches can still succeed.
          if (MobileApiClient.INSTANCE.postBeats(beats) == HeartRestApiClient.CallResult.Success) {
            databaseHelper.removeBeats(db, beats);
            // Report sync progress after successfully posting.
            forceSyncForegroundService = true;
          } else {
            Logger.INSTANCE.w(TAG, "Posting beats batch failed.");
          }
        }
      }
      if (forceSyncForegroundService) {
        // The progress item carries the first fetched beat's fields, or an empty map when none
        // were stored, plus a HAS_BEATS flag.
        DataMap dataMap = hasBeats ? allBeats.get(0).toDataMap() : new DataMap();
        dataMap.putBoolean("HAS_BEATS", hasBeats);
        // The timestamp suffix gives each update its own path.
        sync.post("/sync-progress-updated/" + System.currentTimeMillis(), dataMap, null);
      }
      return true;
    } catch (IllegalStateException e) {
      Logger.INSTANCE.exception(TAG, "Can't sync beats.", e);
    } catch (Exception e) {
      Logger.INSTANCE.exception(TAG, "Can't sync beats and don't know why.", e);
    }
    return false;
  }

  public static boolean syncSegments(DatabaseHelper databaseHelper) {
    SQLiteDatabase db = databaseHelper.getWritableDatabase();
    db.beginTransaction();
    try {
      final List<Segment> allSegments = databaseHelper.getAllSegments(db);
      // Returns false with nothing to send, which counts as no success in onRunJob.
      if (allSegments.isEmpty()) {
        return false;
      }
      if (MobileApiClient.INSTANCE.postSegments(allSegments) == HeartRestApiClient.CallResult.Success) {
        databaseHelper.removeAllSegments(db);
        return true;
      } else {
        Logger.INSTANCE.w(TAG, "Posting segments batch failed.");
        return false;
      }
    } catch (IllegalStateException e) {
      Logger.INSTANCE.exception(TAG, "Error syncing segments", e);
      return false;
    } finally {
      // Runs on every exit, including the empty, failed-post and exception paths, so any removal
      // done is committed.
      db.setTransactionSuccessful();
      db.endTransaction();
    }
  }

  private boolean internalSyncSegments() {
    return syncSegments(mDatabaseHelper);
  }

  private boolean internalSyncBeats() {
    return syncBeats(mDatabaseHelper, mSync, false);
  }

  @Override
  public int onRunJob(JobParameters job) {
    Logger.INSTANCE.v(TAG, "onRunJob " + this);

    boolean success = false;
    // Using |= still evaluates both calls, so segments sync even when beats succeeded; the job
    // fails without retry only if both return false.
    success |= internalSyncBeats();
    success |= internalSyncSegments();

    return success ? RESULT_SUCCESS : RESULT_FAIL_NORETRY;
  }
}
