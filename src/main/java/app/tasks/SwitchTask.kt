package app.tasks

import android.content.Context
import android.os.Bundle
import com.bellaren.sdk.support.networking.SupportNetworkClient
import com.bellaren.sdk.survey.SurveyManager
import com.bellaren.sdk.survey.model.SurveyResponse
import com.bellaren.sdk.survey.networking.SurveyNetworkClient
import com.bellaren.sdk.util.SingularLinkPopulator
import com.google.android.gms.common.util.BiConsumer
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.crashlytics.internal.common.Utils
import com.google.firebase.remoteconfig.internal.ConfigContainer
import com.google.firebase.remoteconfig.internal.ConfigGetParameterHandler
import futures.ResultFuture
import handlers.ReportingHandler
import handlers.Request
import handlers.RequestHandler
import helpers.FontConfigFactory
import model.ExecutionListener
import sdk.ServiceException
import util.FutureHolder
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicReference

// Runs one of several deferred actions, selected by [mode], on three captured values.
class SwitchTask(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val mode: Int,
) : Runnable {

    override fun run() {
        when (mode) {
            0 -> onWorkExecuted()
            1 -> completeRequest()
            2 -> reportRequest()
            3 -> loadFontConfig()
            4 -> SupportNetworkClient.loadUnreadCount(
                first as SupportNetworkClient?, second as String?,
                third as SupportNetworkClient.UnreadCountCallback?
            )
            5 -> SupportNetworkClient.loadFaqSections(
                first as SupportNetworkClient?, second as String?,
                third as SupportNetworkClient.FaqSectionsCallback?
            )
            6 -> SupportNetworkClient.loadTickets(
                first as SupportNetworkClient?, second as String?,
                third as SupportNetworkClient.TicketListCallback?
            )
            7 -> populateLink()
            8 -> callTask()
            9 -> getParameter()
            else -> SurveyNetworkClient.postResponse(
                first as SurveyNetworkClient?, second as SurveyResponse?,
                third as SurveyManager.ResponseCallback?
            )
        }
    }

    private fun onWorkExecuted() {
        val scheduler = first as WorkScheduler
        val resultFuture = second as ResultFuture
        val executionCallback = third as ExecutionCallback
        var isSuccessful = true
        try {
            isSuccessful = resultFuture.get() as Boolean
        } catch (e: InterruptedException) {
            // reschedule stays true
        } catch (e: ExecutionException) {
            // reschedule stays true
        }
        synchronized(scheduler.lock) {
            val workId = FutureHolder.toWorkId(executionCallback.spec)
            val workSpecId = workId.workSpecId
            if (scheduler.findCallback(workSpecId) === executionCallback) {
                scheduler.removeCallback(workSpecId)
            }
            androidx.work.r_2.d().a(
                WorkScheduler.TAG,
                WorkScheduler::class.java.simpleName + " " + workSpecId + " executed; reschedule = " + isSuccessful
            )
            val listeners = scheduler.listeners
            val size = listeners.size
            var i = 0
            while (i < size) {
                val listener = listeners[i]
                i++
                (listener as ExecutedListener).onExecuted(workId, isSuccessful)
            }
        }
    }

    private fun completeRequest() {
        val handler = first as RequestHandler
        val request = second as Request?
        val bundle = third as Bundle?
        try {
            handler.process(request, bundle)
            handler.complete(request, bundle, null)
        } catch (e: sdk.ClientTwoArgTask) {
            handler.complete(request, null, e)
        }
    }

    private fun reportRequest() {
        val handler = first as ReportingHandler
        val request = second as Request?
        val bundle = third as Bundle?
        try {
            handler.process(request, bundle)
            handler.onSuccess(request, bundle)
        } catch (e: ServiceException) {
            val error = e.error
            handler.onFailure(request, error.errorType, error.describe(), "${error.errorCode}")
        } catch (e: sdk.ClientTwoArgTask) {
            handler.onFailure(request, null, e.message, null)
        }
    }

    private fun loadFontConfig() {
        val loader = first as runtime.ClientTwoArgTask
        val result = second as ExecutionListener?
        val executor = third as ThreadPoolExecutor?
        try {
            val config = FontConfigFactory.create(loader.context)
                ?: throw RuntimeException("EmojiCompat font provider not available on this device.")
            val provider = config.b as androidx.emoji2.text.o
            synchronized(provider.g) {
                provider.i = executor
            }
            (config.b as androidx.emoji2.text.h).a(androidx.emoji2.text.j_2(result, executor))
        } catch (e: Throwable) {
            result!!.fail(e)
            executor!!.shutdown()
        }
    }

    private fun populateLink() {
        val reference = second as AtomicReference<String?>?
        val latch = third as CountDownLatch?
        SingularLinkPopulator.populate(first as Context?, reference, latch)
    }

    @Suppress("UNCHECKED_CAST")
    private fun callTask() {
        val completionSource = third as TaskCompletionSource<Any?>?
        Utils.e(first as Callable<Task<Any?>>?, second as Executor?, completionSource)
    }

    @Suppress("UNCHECKED_CAST")
    private fun getParameter() {
        val container = third as ConfigContainer?
        ConfigGetParameterHandler.a(first as BiConsumer<String, ConfigContainer>?, second as String?, container)
    }
}
