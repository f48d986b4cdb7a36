/*
 * Routes push-permission changes and Play services task callbacks to static handlers in
 * DCActivity. onSuccess casts its result to String, so it must be attached only to tasks whose
 * result is a String, otherwise a ClassCastException is thrown.
 */
package com.galmemex.dcnative;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public final class PushRegistrationListener implements
    PushPermissionState.Receiver,
    OnSuccessListener,
    OnCompleteListener {

    @Override
    public void deliver(boolean granted) {
        DCActivity.deliverPushPermission(granted);
    }

    @Override
    public void onComplete(Task task) {
        DCActivity.handleTaskComplete(task);
    }

    @Override
    public void onSuccess(Object result) {
        DCActivity.handleTaskSuccess((String) result);
    }
}
