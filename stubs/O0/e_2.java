// Stand-in for Play In-App Review's ReviewManager implementation (obfuscated O0.e_2), what
// ReviewManagerFactory.create(context) returns. Without the Play Store the request fails, as the real
// one does when the review service can't be bound. The launch completes at once without showing a
// sheet (the real flow does the same when the review quota is used up).
package O0;

import android.app.Activity;

import M2.b_2;
import M2.c_2;
import M2.h;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class e_2 implements c_2 {

    private final h client;

    public e_2(h client) {
        this.client = client;
    }

    @Override
    public Task<b_2> p() {
        TaskCompletionSource<b_2> source = new TaskCompletionSource<>();
        if (client.isServiceAvailable()) {
            source.setResult(new b_2(client.getPackageName()));
        } else {
            source.setException(new IllegalStateException("Review service unavailable: Play Store not installed"));
        }
        return source.getTask();
    }

    @Override
    public Task<Void> h(Activity activity, b_2 reviewInfo) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (activity == null || reviewInfo == null) {
            source.setException(new IllegalArgumentException("activity and reviewInfo are required"));
        } else {
            source.setResult(null);
        }
        return source.getTask();
    }
}
