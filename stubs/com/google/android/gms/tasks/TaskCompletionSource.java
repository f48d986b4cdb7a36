// Stand-in for Google Play services' com.google.android.gms.tasks.TaskCompletionSource: the producer
// side of a Task. Completes once; listeners added before or after completion run on the main looper.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Finishes its one SourceTask at most once under the task's lock: listeners added before
 * completion wait in pending and are posted to the main looper once it completes, later ones are
 * posted at once. There is no cancellation here, unlike the library, whose tasks can also end
 * canceled and then count as not successful.
 */
public class TaskCompletionSource<TResult> {

    private final SourceTask task = new SourceTask();

    public Task<TResult> getTask() {
        return task;
    }

    public void setResult(TResult result) {
        if (!trySetResult(result)) throw new IllegalStateException("Task is already complete");
    }

    public void setException(Exception e) {
        if (!trySetException(e)) throw new IllegalStateException("Task is already complete");
    }

    public boolean trySetResult(TResult result) {
        return task.complete(result, null);
    }

    public boolean trySetException(Exception e) {
        if (e == null) throw new NullPointerException("Exception must not be null");
        return task.complete(null, e);
    }

    private final class SourceTask extends Task<TResult> {
        private final List<Runnable> pending = new ArrayList<>();
        private boolean complete;
        private TResult result;
        private Exception exception;

        boolean complete(TResult value, Exception failure) {
            List<Runnable> run;
            synchronized (this) {
                if (complete) return false;
                complete = true;
                result = value;
                exception = failure;
                run = new ArrayList<>(pending);
                pending.clear();
            }
            for (Runnable r : run) post(r);
            return true;
        }

        private void whenComplete(Runnable r) {
            synchronized (this) {
                if (!complete) {
                    pending.add(r);
                    return;
                }
            }
            post(r);
        }

        private void post(Runnable r) {
            Looper main = Looper.getMainLooper();
            if (main == null) {
                r.run();
            } else {
                new Handler(main).post(r);
            }
        }

        @Override
        public synchronized boolean isSuccessful() {
            return complete && exception == null;
        }

        @Override
        public synchronized TResult getResult() {
            if (!complete) throw new IllegalStateException("Task is not yet complete");
            if (exception != null) throw new RuntimeExecutionException(exception);
            return result;
        }

        @Override
        public synchronized Exception getException() {
            return exception;
        }

        @Override
        public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
            whenComplete(() -> {
                if (isSuccessful()) listener.onSuccess(result);
            });
            return this;
        }

        @Override
        public Task<TResult> addOnFailureListener(OnFailureListener listener) {
            whenComplete(() -> {
                if (exception != null) listener.onFailure(exception);
            });
            return this;
        }

        @Override
        public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
            whenComplete(() -> listener.onComplete(this));
            return this;
        }
    }
}
