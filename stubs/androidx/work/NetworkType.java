// Stand-in for WorkManager's androidx.work.NetworkType (the real library is an AAR).
package androidx.work;

public enum NetworkType {
    NOT_REQUIRED, CONNECTED, UNMETERED
}
