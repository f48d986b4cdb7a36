// Stand-in for WorkManager's androidx.work.ListenableWorker (the real library is an AAR).
package androidx.work;

import android.content.Context;

import java.util.Set;
import java.util.UUID;

public abstract class ListenableWorker {
    private final Context appContext;
    private final WorkerParameters workerParams;

    public ListenableWorker(Context appContext, WorkerParameters workerParams) {
        this.appContext = appContext;
        this.workerParams = workerParams;
    }

    public final Context getApplicationContext() {
        return appContext;
    }

    public final UUID getId() {
        return workerParams.getId();
    }

    public final Data getInputData() {
        return workerParams.getInputData();
    }

    public final Set<String> getTags() {
        return workerParams.getTags();
    }

    public final int getRunAttemptCount() {
        return workerParams.getRunAttemptCount();
    }

    /** Runs the work on the calling thread (the stand-in WorkManager calls it on its own threads). */
    protected abstract Result runWork() throws Exception;

    /**
     * Results carry no output data here; the library's Result also offers success(Data),
     * failure(Data) and getOutputData.
     */
    public abstract static class Result {
        Result() {
        }

        public static Result success() {
            return new Success();
        }

        public static Result retry() {
            return new Retry();
        }

        public static Result failure() {
            return new Failure();
        }

        public static final class Success extends Result {
            public Success() {
            }
        }

        public static final class Retry extends Result {
            public Retry() {
            }
        }

        public static final class Failure extends Result {
            public Failure() {
            }
        }
    }
}
