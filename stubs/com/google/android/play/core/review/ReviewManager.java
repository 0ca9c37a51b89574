/*
 * Stand-in for Play In-App Review's ReviewManager (the app store is not available here): the flow
 * is granted and completes without showing anything store-side, as the real one does when the
 * store decides not to show the dialog. Each launch is counted; ONLY TESTS CALL the static hook
 * getLaunchedFlowCount.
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

  /** Test hook: how many review flows were launched since the start. */
  public static int getLaunchedFlowCount() {
    return launchedFlows.get();
  }

  public Task<ReviewInfo> requestReviewFlow() {
    return Tasks.forResult(new ReviewInfo());
  }

  public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
    launchedFlows.incrementAndGet();
    return Tasks.forResult(null);
  }
}
