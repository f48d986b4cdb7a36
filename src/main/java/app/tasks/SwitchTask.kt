/*
 * Stores three untyped values and an integer selector. When run, it casts the values by position
 * to the parameters of the helper the selector picks.
 */
package app.tasks

import android.content.Context
import com.bellaren.sdk.support.networking.SupportNetworkClient
import com.bellaren.sdk.survey.SurveyManager
import com.bellaren.sdk.survey.model.SurveyResponse
import com.bellaren.sdk.survey.networking.SurveyNetworkClient
import com.bellaren.sdk.util.SingularLinkPopulator
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

// Runs one of several deferred actions, selected by [mode], on three captured values.
class SwitchTask(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val mode: Int,
) : Runnable {

    override fun run() {
        // Modes outside 4 through 7 all go to the survey response submission, so an unknown
        // selector is never rejected.
        when (mode) {
            // Modes 4, 5 and 6 take the same client and String and differ only in the callback
            // type the third value must have.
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
            else -> SurveyNetworkClient.runSubmitResponseTask(
                first as SurveyNetworkClient?, second as SurveyResponse?,
                third as SurveyManager.ResponseCallback?
            )
        }
    }

    private fun populateLink() {
        // The cast to the generic AtomicReference is unchecked, so only the AtomicReference class
        // is verified here; a non-String content would fail only when read.
        val reference = second as AtomicReference<String?>?
        val latch = third as CountDownLatch?
        SingularLinkPopulator.populate(first as Context?, reference, latch)
    }
}
