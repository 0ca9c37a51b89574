/*
 * Stand-in for Play In-App Review's ReviewManager (the app store is not available here): the flow
 * is granted and completes without showing anything store-side, as the real one does when the
 * store decides not to show the dialog. Each launch is counted; ONLY TESTS CALL the static hooks
 * getLaunchedFlowCount and resetLaunchedFlowCount.
 */
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.atomic.AtomicInteger;

public final class ReviewManager {
  private static final AtomicInteger launchedFlows = new AtomicInteger();

  ReviewManager() {
  }

  /** Test hook: how many review flows were launched since the start or the last reset. */
  public static int getLaunchedFlowCount() {
    return launchedFlows.get();
  }

  /** Test hook. */
  public static void resetLaunchedFlowCount() {
    launchedFlows.set(0);
  }

  public Task<ReviewInfo> requestReviewFlow() {
    return Tasks.forResult(new ReviewInfo());
  }

  public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
    launchedFlows.incrementAndGet();
    return Tasks.forResult(null);
  }
}
