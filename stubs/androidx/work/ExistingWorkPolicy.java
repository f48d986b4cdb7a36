// Stand-in for WorkManager's androidx.work.ExistingWorkPolicy (the real library is an AAR).
package androidx.work;

public enum ExistingWorkPolicy {
    REPLACE, KEEP, APPEND_OR_REPLACE
}
