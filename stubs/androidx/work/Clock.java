// Stand-in for WorkManager's androidx.work.Clock (the real library is an AAR).
package androidx.work;

public interface Clock {
    long currentTimeMillis();
}
