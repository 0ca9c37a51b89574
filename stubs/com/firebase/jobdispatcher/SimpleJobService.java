package com.firebase.jobdispatcher;

import android.app.job.JobService;

/**
 * Stand-in for Firebase JobDispatcher's SimpleJobService (library not served), on the framework's
 * JobService: onStartJob runs onRunJob on its own thread, then calls jobFinished, asking for a
 * reschedule only on RESULT_FAIL_RETRY. Needs no onCreate/onDestroy of its own.
 */
public abstract class SimpleJobService extends JobService {
  public static final int RESULT_SUCCESS = 0;
  public static final int RESULT_FAIL_RETRY = 1;
  public static final int RESULT_FAIL_NORETRY = 2;

  public abstract int onRunJob(JobParameters job);

  @Override
  public boolean onStartJob(final android.app.job.JobParameters params) {
    new Thread(() -> {
      int result = onRunJob(new JobParameters(params));
      jobFinished(params, result == RESULT_FAIL_RETRY);
    }, "SimpleJobService").start();
    return true;
  }

  @Override
  public boolean onStopJob(android.app.job.JobParameters params) {
    return false;
  }
}
