// Stand-in for WorkManager's androidx.work.Worker (the real library is an AAR).
package androidx.work;

import android.content.Context;

public abstract class Worker extends ListenableWorker {

    public Worker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public abstract Result doWork();

    @Override
    protected final Result runWork() {
        return doWork();
    }
}
