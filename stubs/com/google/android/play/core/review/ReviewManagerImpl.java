// Stand-in for Play In-App Review's ReviewManager implementation (no public name; this one is the
// stand-in's own), what
// ReviewManagerFactory.create(context) returns. Without the Play Store the request fails, as the real
// one does when the review service can't be bound. The launch completes at once without showing a
// sheet (the real flow does the same when the review quota is used up).
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class ReviewManagerImpl implements ReviewManager {

    private final ReviewServiceClient client;

    public ReviewManagerImpl(ReviewServiceClient client) {
        this.client = client;
    }

    @Override
    public Task<ReviewInfo> requestReviewFlow() {
        TaskCompletionSource<ReviewInfo> source = new TaskCompletionSource<>();
        if (client.isServiceAvailable()) {
            source.setResult(new ReviewInfo(client.getPackageName()));
        } else {
            source.setException(new IllegalStateException("Review service unavailable: Play Store not installed"));
        }
        return source.getTask();
    }

    @Override
    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (activity == null || reviewInfo == null) {
            source.setException(new IllegalArgumentException("activity and reviewInfo are required"));
        } else {
            source.setResult(null);
        }
        return source.getTask();
    }
}
