/*
 * Keeps heart-rate beats and typed time segments in two plain SQLite tables until they are
 * uploaded. The single helper creates the schema when the file is first opened. Callers open the
 * database from it and pass that SQLiteDatabase into each insert, read and delete, so connection
 * handling stays with them. Beats are read oldest first and removed by matching values. Segments
 * are read in insertion order and cleared all together.
 */
package com.lanlavik.common.server;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * The store of beats and segments waiting to be uploaded. One instance per process; every call
 * takes the database the caller opened from it.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
  private static final String DATABASE_NAME = "heart.db";
  private static final int DATABASE_VERSION = 1;

  private static final String BEATS = "beats";
  private static final String TIMESTAMP = "timestamp";
  private static final String HEART_RATE = "heart_rate";
  private static final String SEGMENTS = "segments";
  private static final String START_TIME = "start_time";
  private static final String END_TIME = "end_time";
  private static final String TYPE = "type";

  private static DatabaseHelper sInstance;

  /**
   * Synchronized, so two threads can't each build a helper over the same file.
   */
  public static synchronized DatabaseHelper getInstance(Context context) {
    if (sInstance == null) {
      sInstance = new DatabaseHelper(context.getApplicationContext());
    }
    return sInstance;
  }

  private DatabaseHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // Neither table has a key, so rows are told apart only by their values. Two identical beats
    // are indistinguishable, and removeBeats deletes every row that matches a given beat.
    db.execSQL("CREATE TABLE " + BEATS + " (" + TIMESTAMP + " INTEGER NOT NULL, "
        + HEART_RATE + " REAL NOT NULL)");
    db.execSQL("CREATE TABLE " + SEGMENTS + " (" + START_TIME + " INTEGER NOT NULL, "
        + END_TIME + " INTEGER NOT NULL, " + TYPE + " TEXT)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Only version 1 exists.
  }

  public void insertBeat(SQLiteDatabase db, Beat beat) {
    ContentValues values = new ContentValues();
    values.put(TIMESTAMP, beat.mTimestamp);
    values.put(HEART_RATE, beat.mHeartRate);
    // insertOrThrow raises SQLException on failure, where insert would return -1.
    db.insertOrThrow(BEATS, null, values);
  }

  /** All stored beats, oldest first. */
  public List<Beat> getAllBeats(SQLiteDatabase db) {
    List<Beat> beats = new ArrayList<>();
    // The projection fixes the column order, so index 0 is the timestamp and index 1 the rate. The
    // last argument sorts the rows by timestamp.
    try (Cursor cursor = db.query(BEATS, new String[] {TIMESTAMP, HEART_RATE}, null, null, null,
        null, TIMESTAMP)) {
      while (cursor.moveToNext()) {
        beats.add(new Beat(cursor.getLong(0), cursor.getDouble(1)));
      }
    }
    return beats;
  }

  /** Deletes the stored beats equal (timestamp and rate) to the given ones, in one transaction. */
  public void removeBeats(SQLiteDatabase db, List<Beat> beats) {
    // The statement is compiled once and rebound for each beat. The one transaction makes all the
    // deletes commit together rather than one by one.
    SQLiteStatement delete = db.compileStatement(
        "DELETE FROM " + BEATS + " WHERE " + TIMESTAMP + " = ? AND " + HEART_RATE + " = ?");
    db.beginTransaction();
    try {
      for (Beat beat : beats) {
        delete.bindLong(1, beat.mTimestamp);
        delete.bindDouble(2, beat.mHeartRate);
        delete.executeUpdateDelete();
      }
      db.setTransactionSuccessful();
    } finally {
      // endTransaction rolls back unless setTransactionSuccessful ran, for example when a delete
      // throws midway. The statement is closed on both paths.
      db.endTransaction();
      delete.close();
    }
  }

  public void insertSegment(SQLiteDatabase db, Segment segment) {
    ContentValues values = new ContentValues();
    values.put(START_TIME, segment.mStartTime);
    values.put(END_TIME, segment.mEndTime);
    values.put(TYPE, segment.mType);
    db.insertOrThrow(SEGMENTS, null, values);
  }

  /** All stored segments, in the order they were stored. */
  public List<Segment> getAllSegments(SQLiteDatabase db) {
    List<Segment> segments = new ArrayList<>();
    // Rows are only ever appended, and removeAllSegments clears them all at once, so ordering by
    // the implicit rowid gives insertion order.
    try (Cursor cursor = db.query(SEGMENTS, new String[] {START_TIME, END_TIME, TYPE}, null, null,
        null, null, "rowid")) {
      while (cursor.moveToNext()) {
        // A NULL type column comes back as null, just as a Segment with a null type was stored.
        segments.add(new Segment(cursor.getLong(0), cursor.getLong(1), cursor.getString(2)));
      }
    }
    return segments;
  }

  public void removeAllSegments(SQLiteDatabase db) {
    // A null where clause deletes every row.
    db.delete(SEGMENTS, null, null);
  }
}
