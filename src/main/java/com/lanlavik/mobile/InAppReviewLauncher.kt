/*
 * Asks Play for a review flow and, once it is granted, launches it on the given activity. A
 * failure at either step is only logged, so the caller gets no result and nothing is thrown.
 */
package com.lanlavik.mobile

import android.app.Activity
import com.google.android.play.core.review.ReviewManagerFactory
import com.lanlavik.logging.Logger

/** Runs Play's in-app review flow; the store decides whether a dialog shows. */
object InAppReviewLauncher {
    private const val TAG = "InAppReviewLauncher"

    fun launch(activity: Activity) {
        val reviewManager = ReviewManagerFactory.create(activity)
        // Both steps run asynchronously, so launch returns before either of them completes.
        reviewManager.requestReviewFlow()
            .addOnSuccessListener { reviewInfo ->
                reviewManager.launchReviewFlow(activity, reviewInfo)
                    .addOnFailureListener { Logger.exception(TAG, "Launching the review flow failed", it, false) }
            }
            .addOnFailureListener { Logger.exception(TAG, "Requesting the review flow failed", it, false) }
    }
}
