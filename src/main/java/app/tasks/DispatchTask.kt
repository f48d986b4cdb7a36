/*
 * Bundles four untyped arguments and an integer selector into a Runnable, so one class can serve
 * several deferred calls. When it runs, the selector picks a static helper, and each argument is
 * cast by position to the type that helper expects.
 */
package app.tasks

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import com.bellaren.sdk.DonkeyAdSdk
import com.bellaren.sdk.model.AdAsset
import com.bellaren.sdk.playable.PlayableView
import com.bellaren.sdk.support.networking.SupportNetworkClient
import com.bellaren.sdk.survey.networking.SurveyNetworkClient
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

// Runs one of several deferred actions, selected by [mode], on four captured values.
class DispatchTask(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val mode: Int,
) : Runnable {

    override fun run() {
        // Any mode other than 2 through 6, including 0 or negative values, falls through to the
        // survey fetch.
        when (mode) {
            // Modes 2 and 3 differ only in whether the second argument is read as a String or an
            // AdAsset.
            2 -> {
                val dialog = third as ProgressDialog?
                DonkeyAdSdk.handleTimeout(first as AtomicBoolean?, second as String?, dialog, fourth as Activity?)
            }
            3 -> {
                val dialog = third as ProgressDialog?
                DonkeyAdSdk.handleAssetTimeout(first as AtomicBoolean?, second as AdAsset?, dialog, fourth as Activity?)
            }
            // The nullable casts let a null argument through unchanged, but a non-null value of
            // the wrong type throws ClassCastException when the task runs.
            4 -> PlayableView.invokeLoadPlayable(
                first as PlayableView?, second as AdAsset?, third as File?, fourth as Context?
            )
            5 -> SupportNetworkClient.searchFaq(
                first as SupportNetworkClient?, second as String?, third as String?,
                fourth as SupportNetworkClient.FaqSearchCallback?
            )
            6 -> SupportNetworkClient.unregisterPushToken(
                first as SupportNetworkClient?, second as String?, third as String?,
                fourth as SupportNetworkClient.SimpleCallback?
            )
            else -> SurveyNetworkClient.runFetchSurveyTask(
                first as SurveyNetworkClient?, second as String?, third as String?,
                fourth as SurveyNetworkClient.SurveyNetworkCallback?
            )
        }
    }
}
