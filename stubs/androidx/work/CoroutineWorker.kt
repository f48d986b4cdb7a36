// Stand-in for WorkManager's androidx.work.CoroutineWorker (the real library is an AAR): a worker
// whose doWork suspends; the stand-in WorkManager runs it to completion on its own thread.
package androidx.work

import android.content.Context
import androidx.work.impl.utils.futures.SettableFuture
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

abstract class CoroutineWorker(appContext: Context, params: WorkerParameters) :
    ListenableWorker(appContext, params) {

    val future: SettableFuture<Result> = SettableFuture.create()

    abstract suspend fun doWork(): Result

    override fun runWork(): Result {
        val body: suspend () -> Result = { doWork() }
        body.startCoroutine(Continuation(EmptyCoroutineContext) { outcome ->
            outcome.fold({ future.set(it) }, { future.setException(it) })
        })
        return future.get()
    }
}
