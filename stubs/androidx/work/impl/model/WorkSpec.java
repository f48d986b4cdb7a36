// Stand-in for WorkManager's androidx.work.impl.model.WorkSpec (the real library is an AAR):
// what one request asks the stand-in WorkManager to run.
package androidx.work.impl.model;

import androidx.work.Constraints;
import androidx.work.Data;

public final class WorkSpec {
    public final String id;
    public final String workerClassName;
    public Data input = Data.EMPTY;
    public Constraints constraints = Constraints.NONE;
    public long initialDelay;

    public WorkSpec(String id, String workerClassName) {
        this.id = id;
        this.workerClassName = workerClassName;
    }
}
