package com.bellaren.sdk.telemetry

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Uploads one stream's batches to the collector, each stream with its own endpoint
 * and its own envelope:
 *
 * <ul>
 *   <li><b>events → /logEvent</b>: {@code {app,os:"android",uid,resource,clientfinger,
 *       logsession,build?,username,&lt;stored extras&gt;,events:[…]}}.</li>
 *   <li><b>ads → /logAds</b>: {@code {app,os:"android",uid,resource,clientfinger,
 *       logsession,build?,ads:[…]}}.</li>
 *   <li><b>clientlog → /logClient</b>:
 *       {@code {type:"debugnew",app,log,logseq,loguid,resource,clientfinger,
 *       logsession,build?}}, where {@code log} is every line followed by a newline.
 *       Any 2xx response counts as delivered; the body is not checked.</li>
 *   <li><b>ui → /logUi</b>: envelope built by {@code UiTrail}; the sampling decision
 *       is re-checked first, and a batch with nothing to send is deleted unsent.</li>
 * </ul>
 *
 * <p>A delivered batch is deleted; otherwise it is kept and the work is retried.
 */
open class TelemetryUploadWorker(
    context: Context,
    params: WorkerParameters,
) : Worker(context, params) {

    override fun doWork(): Result {
        // Without a stream name no retry could succeed, so the work fails outright.
        val stream = inputData.getString(KEY_STREAM) ?: return Result.failure()
        val prefs = applicationContext.getSharedPreferences(
            "bellaren_telemetry", Context.MODE_PRIVATE
        )
        // Nothing can be uploaded before telemetry has been configured.
        val app = prefs.getString("app", null)
        // Failure rather than retry. Stored batches stay on disk and are picked up by a later run
        // once app is set.
        if (app.isNullOrEmpty()) {
            Log.w(TAG, "upload skipped: telemetry never configured")
            return Result.failure()
        }

        // UI stream: re-check the sampling decision before sending.
        if ("ui" == stream && !uiStillIn(prefs, app)) return Result.success()

        for (file in TelemetryStore.listBatches(applicationContext, stream)) {
            val lines = TelemetryStore.readLines(file)
            // A null or empty batch has nothing to send, so it is removed rather than left to
            // block later runs.
            if (lines.isNullOrEmpty()) { file.delete(); continue }

            // Session the batch belongs to; when null the stored one is used.
            val session = TelemetryStore.sessionOfBatch(file)
            // A JSONException while building any envelope, whether from a bad stored line or bad
            // extras, drops only this batch and moves on.
            val posted = try {
                when (stream) {
                    "events" ->
                        post(prefs, "/logEvent", eventsEnvelope(prefs, lines, session), true)

                    "ads" ->
                        post(prefs, "/logAds", adsEnvelope(prefs, lines, session), true)

                    "clientlog" ->
                        // Any 2xx response counts; the body is not checked.
                        post(prefs, "/logClient", clientLogEnvelope(prefs, lines, session), false)

                    "ui" -> {
                        val body = uiEnvelope(prefs, lines, session)
                        if (body == null) {
                            // nothing sendable inside
                            file.delete()
                            continue
                        }
                        post(prefs, "/logUi", body, true)
                    }
                    else -> return Result.failure() // unknown stream
                }
            } catch (e: JSONException) {
                // Corrupt batch: drop it.
                Log.w(TAG, "corrupt batch ${file.name}, dropping: ${e.message}")
                file.delete()
                continue
            }

            // The first undelivered batch stops the run. Earlier batches were already deleted, so
            // the retry resends only this one and the ones after it.
            if (!posted) return Result.retry() // keep file for the retry
            // The file is deleted only after delivery, so a crash before this line means the batch
            // is sent again.
            file.delete()
        }
        return Result.success()
    }

    companion object {
        const val KEY_STREAM = "stream"

        private const val TAG = "DonkeyTelemetry"
        private val JSON = "application/json; charset=utf-8".toMediaType()
        /**
         * This client is built once per process and shared by every upload. Its read and write
         * timeouts are longer than its connect timeout.
         */
        private val CLIENT = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

        // Posts the envelope to the configured base URL plus path; true when delivered.
        private fun post(
            prefs: SharedPreferences,
            path: String,
            json: String,
            parseSuccess: Boolean,
        ): Boolean {
            val baseUrl = prefs.getString("baseUrl", "https://collector.example")
            val request = Request.Builder()
                .url(baseUrl + path)
                .header("User-Agent", "ExampleSdk-Telemetry-Android")
                .post(json.toRequestBody(JSON))
                .build()
            // Any exception from the call, such as a network or I/O error, reports the batch as
            // undelivered, so it is retried.
            return try {
                CLIENT.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        Log.w(TAG, "$path -> HTTP ${response.code}")
                        return@use false
                    }
                    // Without parsing, any 2xx counts as delivered.
                    if (!parseSuccess) return@use true
                    // Delivered only on {"success":true}.
                    val body = response.body?.string().orEmpty()
                    try {
                        // A missing or non-boolean "success" field counts as not delivered.
                        JSONObject(body).optBoolean("success", false)
                    } catch (_: JSONException) {
                        // A 2xx response whose body is not JSON is treated as a failed delivery.
                        Log.w(TAG, "$path unparseable response: $body")
                        false
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "$path failed: ${e.message}")
                false
            }
        }

        // -- envelopes (one per endpoint) --

        // {app,os,uid,resource,clientfinger,logsession,build?}: fields shared by the
        // events and ads envelopes.
        private fun envelopeBase(prefs: SharedPreferences, sessionId: String?): JSONObject =
            JSONObject().apply {
                put("app", prefs.getString("app", ""))
                put("os", "android")
                // A missing uid is sent as "0".
                put("uid", prefs.getString("uid", "0"))
                put("resource", prefs.getString("resource", ""))
                put("clientfinger", prefs.getString("fingerprint", ""))
                // The batch's own session wins over the stored one, so a batch written in an
                // earlier session keeps that session id.
                put(
                    "logsession",
                    sessionId ?: prefs.getString("logsession", "")
                )
                // build is left out entirely when it is unset or empty.
                prefs.getString("build", null)
                    ?.takeIf { it.isNotEmpty() }?.let { put("build", it) }
            }

        // events → /logEvent: base + username + stored extras + events:[…].
        private fun eventsEnvelope(
            prefs: SharedPreferences,
            lines: List<String>,
            sessionId: String?,
        ): String {
            val body = envelopeBase(prefs, sessionId)
            body.put("username", prefs.getString("username", ""))
            // Extras must hold a JSON object. Otherwise JSONObject throws and the whole batch is
            // dropped.
            prefs.getString("extras", null)?.let { extras ->
                val extrasJson = JSONObject(extras)
                // Extras are copied after username, so an extras key such as "app" or "username"
                // overwrites that base field. An "events" key is replaced on the next step.
                for (key in extrasJson.keys()) body.put(key, extrasJson.get(key))
            }
            val entries = JSONArray()
            // Every line must be a JSON object. One malformed line throws and drops the batch.
            for (line in lines) entries.put(JSONObject(line))
            body.put("events", entries)
            return body.toString()
        }

        // ads → /logAds: base + ads:[…].
        private fun adsEnvelope(
            prefs: SharedPreferences,
            lines: List<String>,
            sessionId: String?,
        ): String {
            val body = envelopeBase(prefs, sessionId)
            val entries = JSONArray()
            for (line in lines) entries.put(JSONObject(line))
            body.put("ads", entries)
            return body.toString()
        }

        // clientlog → /logClient: {type:"debugnew",app,log,logseq,loguid,resource,
        // clientfinger,logsession,build?}. `log` is every line followed by "\n".
        private fun clientLogEnvelope(
            prefs: SharedPreferences,
            lines: List<String>,
            sessionId: String?,
        ): String {
            val body = JSONObject().apply {
                put("type", "debugnew")
                put("app", prefs.getString("app", ""))
                // For example, lines ["a","b"] give "a\nb\n", ending in a trailing newline.
                put("log", lines.joinToString(separator = "") { "$it\n" })
            }
            body.put("logseq", prefs.getInt("logseq", 0))
            // loguid carries the same stored uid that the other envelopes send as uid.
            body.put("loguid", prefs.getString("uid", "0"))
            body.put("resource", prefs.getString("resource", ""))
            body.put("clientfinger", prefs.getString("fingerprint", ""))
            body.put("logsession", sessionId ?: prefs.getString("logsession", ""))
            prefs.getString("build", null)
                ?.takeIf { it.isNotEmpty() }?.let { body.put("build", it) }
            return body.toString()
        }

        // ui → /logUi: envelope built by UiTrail around the batch; null when nothing
        // in the batch can be sent.
        private fun uiEnvelope(
            prefs: SharedPreferences,
            lines: List<String>,
            sessionId: String?,
        ): String? {
            val envelope = UiTrail.envelope(
                prefs.getString("app", ""),
                prefs.getString("fingerprint", ""),
                sessionId ?: prefs.getString("logsession", ""),
                prefs.getString("build", null),
                "1.0.81",
                DonkeyTelemetry.persistedUiSampleRate(prefs),
                lines,
            )
            // A null envelope returns null here, and doWork then deletes the batch without posting
            // it.
            return envelope?.toString()
        }

        // True while UiTrail still decides "in" for this app, uid and sample rate.
        private fun uiStillIn(prefs: SharedPreferences, app: String): Boolean =
            "in" == UiTrail.decide(
                app,
                prefs.getString("uid", null),
                DonkeyTelemetry.persistedUiSampleRate(prefs),
            )
    }
}
