// Stand-in for Play In-App Review's ReviewManager interface (obfuscated M2.c_2).
package M2;

import android.app.Activity;

import com.google.android.gms.tasks.Task;

public interface c_2 {

    /** requestReviewFlow */
    Task<b_2> p();

    /** launchReviewFlow */
    Task<Void> h(Activity activity, b_2 reviewInfo);
}
