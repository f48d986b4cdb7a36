package app.tasks

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import androidx.work.impl.WorkDatabase
import callbacks.SimpleErrorSink
import com.bellaren.sdk.DonkeyAdSdk
import com.bellaren.sdk.model.AdAsset
import com.bellaren.sdk.playable.PlayableView
import com.bellaren.sdk.rating.SwitchRunnable
import com.bellaren.sdk.support.networking.SupportNetworkClient
import com.bellaren.sdk.survey.networking.SurveyNetworkClient
import delivery.DefaultBackend
import events.EventLogger
import events.FeatureExtractor
import events.ViewEventListener
import guard.Guard
import helpers.PredictionTask
import helpers.Predictor
import model.WorkId
import runtime.Destination
import runtime.Event
import scheduling.EventScheduler
import sdk.SdkConfig
import store.EventStore
import utility.AppInfo
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject
import org.qtproject.qt.android.QtAbstractItemModel
import org.qtproject.qt.android.QtModelIndex

// Runs one of several deferred actions, selected by [mode], on four captured values.
class DispatchTask(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val mode: Int,
) : Runnable {

    override fun run() {
        when (mode) {
            0 -> cancelAndSchedule()
            1 -> predictEvent()
            2 -> {
                val dialog = third as ProgressDialog?
                DonkeyAdSdk.handleTimeout(first as AtomicBoolean?, second as String?, dialog, fourth as Activity?)
            }
            3 -> {
                val dialog = third as ProgressDialog?
                DonkeyAdSdk.handleAssetTimeout(first as AtomicBoolean?, second as AdAsset?, dialog, fourth as Activity?)
            }
            4 -> PlayableView.invokeLoadPlayable(
                first as PlayableView?, second as AdAsset?, third as File?, fourth as Context?
            )
            5 -> SupportNetworkClient.searchFaq(
                first as SupportNetworkClient?, second as String?, third as String?,
                fourth as SupportNetworkClient.FaqSearchCallback?
            )
            6 -> SupportNetworkClient.submitRequest(
                first as SupportNetworkClient?, second as String?, third as String?,
                fourth as SupportNetworkClient.SimpleCallback?
            )
            7 -> scheduleEvent()
            8 -> QtAbstractItemModel.a(
                first as QtAbstractItemModel?, second as QtModelIndex?, third as QtModelIndex?, fourth as IntArray?
            )
            else -> SurveyNetworkClient.fetchAsync(
                first as SurveyNetworkClient?, second as String?, third as String?,
                fourth as SurveyNetworkClient.SurveyNetworkCallback?
            )
        }
    }

    private fun cancelAndSchedule() {
        @Suppress("UNCHECKED_CAST")
        val schedulers = first as List<Scheduler>
        for (scheduler in schedulers) {
            scheduler.cancel((second as WorkId).workSpecId)
        }
        Schedulers.schedule(third as androidx.work.a_2?, fourth as WorkDatabase?, schedulers)
    }

    private fun predictEvent() {
        val viewData = first as JSONObject?
        val eventName = fourth as String?
        if (!Guard.isDisabled(ViewEventListener::class.java)) {
            try {
                val buttonText = second as String
                val listener = third as ViewEventListener
                try {
                    val appName = AppInfo.getAppName(SdkConfig.getContext()) as String
                    val appNameLower = appName.lowercase(Locale.getDefault())
                    val features = FeatureExtractor.extractFeatures(appNameLower, viewData)
                    val text = FeatureExtractor.buildText(buttonText, listener.screenName, appNameLower)
                    if (features != null) {
                        val predictor = Predictor.INSTANCE
                        val labels = Predictor.predict(
                            PredictionTask.MTML_APP_EVENT_PREDICTION, arrayOf(features), arrayOf(text)
                        )
                        if (labels != null) {
                            val label = labels[0]
                            EventLogger.log(eventName, label)
                            if (label != "other") {
                                val processed = ViewEventListener.processed
                                FeatureExtractor.savePrediction(label, buttonText, features)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // prediction is best effort
                }
            } catch (e: Throwable) {
                Guard.report(e, ViewEventListener::class.java)
            }
        }
    }

    private fun scheduleEvent() {
        val destination = second as Destination
        val backendName = destination.backendName
        val callback = third as SimpleErrorSink
        val event = fourth as Event?
        val scheduler = first as EventScheduler
        val logger = EventScheduler.LOGGER
        try {
            val backend = scheduler.backendRegistry.get(backendName)
            if (backend == null) {
                val message = "Transport backend '$backendName' is not registered"
                logger.warning(message)
                callback.accept(IllegalArgumentException(message))
            } else {
                val decorated = (backend as DefaultBackend).decorate(event)
                val guard = scheduler.guard
                val task = SwitchRunnable(scheduler, destination, decorated, 4)
                (guard as EventStore).runInTransaction(task)
                callback.accept(null)
            }
        } catch (e: Exception) {
            logger.warning("Error scheduling event " + e.message)
            callback.accept(e)
        }
    }
}
