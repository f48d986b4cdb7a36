// Stand-in for Google Play services' com.google.android.gms.tasks.Task (play-services-tasks is an AAR).
// Only the members the tree calls. Listeners run on the main thread, as the library's default does.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {

    public abstract boolean isSuccessful();

    /** Throws IllegalStateException before completion and RuntimeExecutionException after a failure. */
    public abstract TResult getResult();

    public abstract Exception getException();

    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);

    public abstract Task<TResult> addOnFailureListener(OnFailureListener listener);

    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);
}
