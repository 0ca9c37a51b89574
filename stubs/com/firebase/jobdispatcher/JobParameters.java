package com.firebase.jobdispatcher;

/**
 * Stand-in for Firebase JobDispatcher's JobParameters (library not served): the framework job's
 * parameters; the tag is the job's extra EXTRA_TAG.
 */
public class JobParameters {
  public static final String EXTRA_TAG = "tag";

  private final android.app.job.JobParameters mParams;

  public JobParameters(android.app.job.JobParameters params) {
    mParams = params;
  }

  public String getTag() {
    return mParams.getExtras().getString(EXTRA_TAG);
  }
}
