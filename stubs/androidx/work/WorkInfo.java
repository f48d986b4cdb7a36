// Stand-in for WorkManager's androidx.work.WorkInfo (the real library is an AAR): the state of
// one request the stand-in WorkManager was given.
package androidx.work;

import java.util.Set;
import java.util.UUID;

public final class WorkInfo {
    public enum State {
        ENQUEUED, RUNNING, SUCCEEDED, FAILED, BLOCKED, CANCELLED;

        public boolean isFinished() {
            return this == SUCCEEDED || this == FAILED || this == CANCELLED;
        }
    }

    /**
     * Output data and progress are not kept here; the library's WorkInfo reports both.
     */
    private final UUID id;
    private final State state;
    private final Set<String> tags;
    private final int runAttemptCount;

    WorkInfo(UUID id, State state, Set<String> tags, int runAttemptCount) {
        this.id = id;
        this.state = state;
        this.tags = tags;
        this.runAttemptCount = runAttemptCount;
    }

    public UUID getId() {
        return id;
    }

    public State getState() {
        return state;
    }

    public Set<String> getTags() {
        return tags;
    }

    public int getRunAttemptCount() {
        return runAttemptCount;
    }

    @Override
    public String toString() {
        return "WorkInfo{" + id + ", " + state + ", " + tags + ", attempts=" + runAttemptCount + "}";
    }
}
