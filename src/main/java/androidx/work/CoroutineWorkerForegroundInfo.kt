package androidx.work

/**
 * Completes [future] with the foreground info of [worker]. No foreground info is
 * provided, so this fails with "Not implemented".
 *
 * @param future The future to complete with the foreground info.
 * @param worker The [CoroutineWorker] the foreground info belongs to.
 */
internal suspend fun completeForegroundInfo(
  future: JobListenableFuture<Any>,
  worker: CoroutineWorker
) {
  // The exception propagates to the caller, so this call never completes the future.
  val foregroundInfo: Any = throw IllegalStateException("Not implemented")
  future.underlying.set(foregroundInfo)
}
