package androidx.work

/**
 * Calls [CoroutineWorker.doWork] and sets the result on the [CoroutineWorker.future].
 *
 * @param worker The [CoroutineWorker] to call [CoroutineWorker.doWork] on.
 */
internal suspend fun runDoWork(worker: CoroutineWorker) {
  // Any Throwable from doWork, cancellation included, completes the future exceptionally instead
  // of escaping to the caller.
  try {
    val result = worker.doWork()
    worker.future.set(result)
  } catch (throwable: Throwable) {
    worker.future.setException(throwable)
  }
}
