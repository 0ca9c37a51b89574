/*
 * Runs on the phone as a wearable listener: data items arriving from the watch are handed to a
 * Sync instance, which routes them by path prefix to three inner listeners. Heart beats and
 * segments are decoded from the item bytes and written to the shared database, and an open request
 * launches the mobile activity. For the earliest beats ever received, each stored beat also
 * triggers an immediate upload, with the count kept in preferences so it survives restarts.
 * Listeners are registered before connect is called, and the database helper and counter are set
 * in onCreate.
 */
package com.lanlavik.mobile;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.lanlavik.common.Sync;
import com.lanlavik.common.Util;
import com.lanlavik.common.server.Beat;
import com.lanlavik.common.server.DatabaseHelper;
import com.lanlavik.common.server.Segment;
import com.lanlavik.logging.Logger;
import com.lanlavik.mobile.network.SyncService;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.WearableListenerService;

public class MobileService extends WearableListenerService {
  private static final String TAG = "CGMobileService";

  /**
   * Threshold for the forced-sync counter; because the check uses <=, a counter starting at 0
   * forces a sync on six beats, going from 0 to 6.
   */
  private static final int NUM_FIRST_BEATS_TO_FORCE_SYNC = 5;

  private Sync mSync;

  private DatabaseHelper mDatabaseHelper;
  /**
   * Persisted count of beats that forced an upload; loaded in onCreate and saved after each
   * increment.
   */
  private int mNumFirstBeatsEverRecorded;

  @Override
  public void onCreate() {
    super.onCreate();
    Logger.INSTANCE.v(TAG, "MobileService create " + this);

    mSync = new Sync(this, "MobileService", true);
    mSync.listen("/heartrate/", new OnNewBeat());
    mSync.listen("/segment/", new OnNewSegment());
    mSync.listen("/open-mobile/", new OnOpenMobileActivity());
    mSync.connect();
    mDatabaseHelper = DatabaseHelper.getInstance(this);

    mNumFirstBeatsEverRecorded = Util.getInt(this, "KEY_NUM_FIRST_BEATS_EVER_RECORDED", 0);
  }

  @Override
  public void onDestroy() {
    Logger.INSTANCE.v(TAG, "MobileService destroy " + this);
    mSync.disconnect();
    super.onDestroy();
  }

  @Override
  public void onDataChanged(DataEventBuffer dataEvents) {
    // Every data event is forwarded to Sync, which dispatches it to the listener whose path it
    // matches.
    mSync.onDataChanged(dataEvents);
  }

  private void openMobileActivity() {
    // A service has no task of its own, so the activity starts in a new one.
    startActivity(new Intent(this, MobileActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
  }

  private class OnNewBeat implements Sync.Listener {
    @Override
    public void handle(DataEvent event) {
      byte[] beatBytes = event.getDataItem().getData();
      // An item with no payload is skipped rather than decoded.
      if (beatBytes == null) {
        return;
      }
      Beat newBeat = Beat.fromByteArray(beatBytes);
      SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
      mDatabaseHelper.insertBeat(db, newBeat);

      // Once the stored value reaches 6 or more, beats are only stored and no forced sync happens.
      if (mNumFirstBeatsEverRecorded <= NUM_FIRST_BEATS_TO_FORCE_SYNC) {
        mNumFirstBeatsEverRecorded++;
        Logger.INSTANCE.v(TAG, "Synced first ever beats!! " + mNumFirstBeatsEverRecorded);
        // The counter is saved before the upload starts, so this beat counts even if syncing
        // fails.
        Util.saveInt(MobileService.this, "KEY_NUM_FIRST_BEATS_EVER_RECORDED", mNumFirstBeatsEverRecorded);
        // Passing true makes syncBeats post a progress update to the watch even if no batch
        // uploads.
        SyncService.syncBeats(mDatabaseHelper, mSync, true);
      }
    }
  }

  private class OnOpenMobileActivity implements Sync.Listener {
    @Override
    public void handle(DataEvent event) {
      openMobileActivity();
    }
  }

  private class OnNewSegment implements Sync.Listener {
    @Override
    public void handle(DataEvent event) {
      byte[] segmentBytes = event.getDataItem().getData();
      if (segmentBytes == null) {
        return;
      }
      Segment newSegment = Segment.fromByteArray(segmentBytes);
      SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
      mDatabaseHelper.insertSegment(db, newSegment);
    }
  }
}
