// Stand-in for WorkManager's androidx.work.JobListenableFuture (the real library is an AAR):
// the future a CoroutineWorker hands out, completed through its underlying SettableFuture.
package androidx.work

import androidx.work.impl.utils.futures.SettableFuture

class JobListenableFuture<R>(val underlying: SettableFuture<R> = SettableFuture.create())
