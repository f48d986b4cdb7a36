/*
 * Fetches survey definitions from a JSON-over-POST endpoint and submits completed responses to the
 * same endpoint. The public calls only queue work on a thread pool. The work there builds the
 * request body, calls makePostRequest, parses the reply into Survey, Section, Question and Option
 * objects, and posts the result to a main-looper Handler. A submission that fails in transport is
 * stored in an optional SurveyResponseQueue. That queue is drained after a later successful
 * submit, or whenever flushQueuedResponses is called. The endpoint is static, so a setBaseUrl call
 * reaches every instance's next request.
 */
package com.bellaren.sdk.survey.networking;

import app.tasks.DispatchTask;
import app.tasks.SwitchTask;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bellaren.sdk.survey.SurveyError;
import com.bellaren.sdk.survey.SurveyManager;
import com.bellaren.sdk.survey.model.Option;
import com.bellaren.sdk.survey.model.Question;
import com.bellaren.sdk.survey.model.Section;
import com.bellaren.sdk.survey.model.Survey;
import com.bellaren.sdk.survey.model.SurveyResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SurveyNetworkClient
 *
 * Handles all network communication with the survey API.
 * Uses a single-type request pattern: {"type": "get"} and {"type": "submit_response"}
 *
 * Network operations run on a background thread pool.
 * Callbacks are always delivered on the main thread via a Handler.
 */
public class SurveyNetworkClient {

    private static final String TAG = "SurveyNetworkClient";
    private static final String BASE_URL = "https://reporting-backend.surveys.example/dashboard/surveys";

    /**
     * The endpoint in use; setBaseUrl points it elsewhere, and null restores BASE_URL.
     */
    private static volatile String baseUrl = BASE_URL;

    /**
     * Used for both the connect timeout and the read timeout, so each phase of a request may wait
     * this long on its own.
     */
    private static final int TIMEOUT_MS = 30_000; // 30 seconds

    /**
     * Bound to the main looper, so every runnable posted here, whether a success or an error, runs
     * on the main thread rather than on an executor thread.
     */
    private final Handler mainHandler;
    /**
     * A cached pool adds threads on demand, so fetches, submits and flushes from one client can
     * run in parallel. Only the flush task is serialized, by its synchronized modifier.
     */
    private final ExecutorService executor;
    /**
     * Sent only in the survey fetch body. Submissions send the token carried inside each
     * SurveyResponse instead.
     */
    private final String apiToken;
    // Nullable: null when constructed without a Context; responses are then not queued.
    private final SurveyResponseQueue responseQueue;

    // ─────────────────────────────────────────────
    //  Callbacks
    // ─────────────────────────────────────────────

    public interface SurveyNetworkCallback {
        /**
         * fetchSurveyTask posts exactly one result per getSurvey call, either a success sink or an
         * error sink.
         */
        void onError(SurveyError error);
        void onSuccess(Survey survey);
    }

    // SurveyManager.ResponseCallback is used for submission callbacks

    // ─────────────────────────────────────────────
    //  Constructor
    // ─────────────────────────────────────────────

    /** Convenience constructor without persistent queueing. */
    public SurveyNetworkClient(String apiToken) {
        // With a null context, responseQueue stays null. Failed submissions are then reported but
        // not stored, and flushQueuedResponses returns at once.
        this(/* context= */ null, apiToken);
    }

    public SurveyNetworkClient(Context context, String apiToken) {
        this.apiToken = apiToken;
        this.executor = Executors.newCachedThreadPool();
        this.mainHandler = new Handler(Looper.getMainLooper());
        // The queue persists through SharedPreferences of the application context. Clients built
        // with any Context of the same app therefore share one stored queue.
        this.responseQueue = (context != null) ? new SurveyResponseQueue(context) : null;
    }

    public static void setBaseUrl(final String url) {
        // Later makePostRequest calls read this field fresh, so the change applies to requests
        // started afterwards on all clients. A request already in flight keeps its URL.
        baseUrl = url != null ? url : BASE_URL;
    }

    // ─────────────────────────────────────────────
    //  Get Survey
    // ─────────────────────────────────────────────

    /**
     * Fetch a survey definition by external key (single-type API)
     */
    public void getSurvey(String externalKey, SurveyNetworkCallback callback) {
        // A null language means the request body carries no language field at all.
        getSurvey(externalKey, null, callback);
    }

    /**
     * Fetch a survey definition by external key, optionally in a specific language.
     * When {@code language} is non-empty it's sent trimmed and lowercased as the
     * {@code language} body field.
     */
    public void getSurvey(String externalKey, String language, SurveyNetworkCallback callback) {
        // Returns immediately. The network work and the callback both happen later, the callback
        // on the main thread.
        executor.execute(new DispatchTask(this, externalKey, language, callback, 9));
    }

    private static void onFetchFailure(final SurveyNetworkCallback callback, final SurveyError error) {
        callback.onError(error);
    }

    /**
     * Runs on an executor thread. Every outcome is posted back rather than returned: a server
     * "success" gives a parsed Survey, a server refusal gives a mapped error code, and any
     * exception becomes NETWORK_ERROR.
     */
    private void fetchSurveyTask(String externalKey, String language, SurveyNetworkCallback callback) {
        try {
            Log.d(TAG, "Fetching survey externalKey=" + externalKey + " language=" + language);

            // Build request with type "get" and external key (single-type API)
            JSONObject requestBody = new JSONObject();
            requestBody.put("type", "get");
            requestBody.put("externalKey", externalKey);
            // A blank or null language is left out. For example, "  EN " is sent as "en".
            // Locale.ROOT keeps the lowercasing independent of the device locale.
            if (language != null && !language.trim().isEmpty()) {
                requestBody.put("language", language.trim().toLowerCase(java.util.Locale.ROOT));
            }
            requestBody.put("apitoken", apiToken);
            requestBody.put("sdk_version", "1.0.81");
            requestBody.put("sdk_version_number", 131);
            requestBody.put("platform", "android");

            // The token is masked only in this log copy. The body actually sent still carries the
            // real token.
            Log.d(TAG, "Request body: " + redactToken(requestBody.toString()));

            String responseBody = makePostRequest(requestBody.toString());
            Log.d(TAG, "API Response: " + responseBody);

            // A non-JSON reply, such as an HTML error page, throws JSONException here. The catch
            // below then reports it as NETWORK_ERROR.
            JSONObject response = new JSONObject(responseBody);
            // A reply without a boolean "success" field counts as a failure.
            boolean success = response.optBoolean("success", false);

            if (success) {
                // getJSONObject throws if "survey" is missing or is not an object. That also lands
                // in the catch block as NETWORK_ERROR.
                JSONObject surveyJson = response.getJSONObject("survey");
                Survey survey = parseSurveyFromFluidDataJson(surveyJson);
                Log.i(TAG, "Successfully parsed survey: " + survey.title);
                mainHandler.post(new SuccessSink(17, callback, survey));
            } else {
                // Error from server
                String reason = response.optString("reason", "UNKNOWN");
                String errorMessage = response.optString("error", "Unknown error occurred");

                Log.w(TAG, "Survey fetch failed - Reason: " + reason + ", Error: " + errorMessage);

                // For example, {"success":false,"reason":"SURVEY_INACTIVE","error":"Closed"}
                // yields SURVEY_EXPIRED with the message "Closed". A reply with no reason maps to
                // UNKNOWN.
                SurveyError.Code errorCode = mapFluidDataErrorCode(reason);
                SurveyError error = new SurveyError(errorCode, errorMessage);

                mainHandler.post(new FetchErrorSink(callback, error, 0));
            }
        } catch (Exception e) {
            Log.e(TAG, "Error fetching survey: " + e.getMessage(), e);
            SurveyError error = new SurveyError(
                    SurveyError.Code.NETWORK_ERROR,
                    "Failed to fetch survey: " + e.getMessage(),
                    e
            );
            mainHandler.post(new FetchErrorSink(callback, error, 1));
        }
    }

    // ─────────────────────────────────────────────
    //  Submit Response
    // ─────────────────────────────────────────────

    /**
     * Submit survey responses to the server (single-type API)
     */
    public void submitResponse(SurveyResponse response, SurveyManager.ResponseCallback callback) {
        // Only schedules the submission. Queuing and the callback follow from submitResponseTask.
        executor.execute(new SwitchTask(this, response, callback, 10));
    }

    private static void onSubmitBuildError(SurveyManager.ResponseCallback callback, SurveyError error) {
        callback.onError(error);
    }

    private static void onSubmitSuccess(SurveyManager.ResponseCallback callback, String responseId) {
        callback.onSuccess(responseId);
    }

    /**
     * Split into two try blocks so that a failure while building the payload is never queued,
     * since nothing was sent. Only a failure after building stores the body for retry.
     */
    private void submitResponseTask(SurveyResponse surveyResponse, SurveyManager.ResponseCallback callback) {
        // Built up-front so the retry queue stores the exact payload that was sent.
        String requestBody;
        try {
            Log.d(TAG, "Submitting survey response for survey: " + surveyResponse.responseData.surveyExternalKey);

            JSONObject requestJson = new JSONObject();
            requestJson.put("type", "submit_response");
            requestJson.put("apitoken", surveyResponse.apitoken);
            requestJson.put("sdk_version", "1.0.81");
            requestJson.put("sdk_version_number", 131);
            requestJson.put("platform", "android");
            requestJson.put("responseData", convertResponseDataToFluidDataJson(surveyResponse.responseData));
            requestBody = requestJson.toString();
        } catch (Exception e) {
            Log.e(TAG, "Error building survey response payload: " + e.getMessage(), e);
            SurveyError error = new SurveyError(
                    SurveyError.Code.SUBMISSION_FAILED,
                    "Failed to build response: " + e.getMessage(),
                    e
            );
            // The return is needed because requestBody is unassigned on this path and must not
            // reach the send step.
            mainHandler.post(new SubmitErrorSink(callback, error, 0));
            return;
        }

        try {
            Log.d(TAG, "Submit request body: " + redactToken(requestBody));

            // Uses the same endpoint and timeouts as fetches. An IOException here is the usual way
            // into the queuing catch block below.
            String responseBody = makePostRequest(requestBody);

            Log.d(TAG, "Submit response: " + responseBody);

            JSONObject response = new JSONObject(responseBody);
            // As with fetches, a missing "success" field counts as a rejection.
            boolean success = response.optBoolean("success", false);

            if (success) {
                String responseId = response.optString("responseId", "unknown");
                Log.i(TAG, "Survey response submitted successfully. Response ID: " + responseId);
                // The response id falls back to "unknown" when the server omits it. After posting
                // success, a flush of earlier failed submissions is scheduled, because a delivery
                // has just gone through.
                mainHandler.post(new SuccessSink(responseId, 16, callback));
                // Best-effort: send any previously-failed responses now that we're back online.
                flushQueuedResponses();
            } else {
                String reason = response.optString("reason", "SUBMISSION_FAILED");
                String errorMessage = response.optString("error", "Failed to submit response");

                Log.w(TAG, "Response submission rejected - Reason: " + reason + ", Error: " + errorMessage);

                SurveyError.Code errorCode = mapFluidDataErrorCode(reason);
                SurveyError error = new SurveyError(errorCode, errorMessage);

                // A parseable refusal is not queued. The server answered, so resending the same
                // body would not change the result.
                mainHandler.post(new SubmitErrorSink(callback, error, 1));
            }
        } catch (Exception e) {
            // Network/server problem — keep the response and retry on the next flush.
            Log.e(TAG, "Error submitting response, queuing for retry: " + e.getMessage(), e);
            // Reached on transport errors and on unparseable replies. The body stored is the exact
            // string built above, including its apitoken. The queue keeps at most its newest 50
            // entries.
            if (responseQueue != null) responseQueue.enqueue(requestBody);
            SurveyError error = new SurveyError(
                    SurveyError.Code.SUBMISSION_FAILED,
                    "Failed to submit response: " + e.getMessage(),
                    e
            );
            mainHandler.post(new SubmitErrorSink(callback, error, 2));
        }
    }

    /** Copy of a request body with the API token masked, for logging. */
    private static String redactToken(String body) {
        // Parses a copy and replaces only a top-level "apitoken". Bodies that fail to parse are
        // logged as a placeholder rather than raw.
        try {
            JSONObject copy = new JSONObject(body);
            if (copy.has("apitoken")) {
                copy.put("apitoken", "***");
            }
            return copy.toString();
        } catch (JSONException e) {
            return "<unparseable>";
        }
    }

    // ─────────────────────────────────────────────
    //  HTTP POST Request
    // ─────────────────────────────────────────────

    private String makePostRequest(String jsonBody) throws IOException {
        // Reads the volatile baseUrl once per call, so a concurrent setBaseUrl affects only later
        // requests.
        URL url = new URL(baseUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            // Enables the request body. getOutputStream below then opens the connection and writes
            // it.
            connection.setDoOutput(true);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);

            // Write request body
            try (OutputStream os = connection.getOutputStream()) {
                // Encoded as UTF-8 explicitly, so non-ASCII answer text does not depend on the
                // platform default charset.
                byte[] input = jsonBody.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }

            // Completes the exchange and reads the status line. Connection or timeout failures
            // throw IOException to the caller.
            int responseCode = connection.getResponseCode();

            Log.d(TAG, "HTTP Response Code: " + responseCode);

            // Read response from InputStream on 2xx, otherwise from ErrorStream
            BufferedReader reader;
            // Only statuses 200 to 299 are read from the input stream. Others, such as 404 or 500,
            // are read from the error stream, so the server's JSON error body still reaches the
            // caller.
            if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_MULT_CHOICE) {
                reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
            } else {
                reader = new BufferedReader(
                        new InputStreamReader(connection.getErrorStream()));
            }

            StringBuilder response = new StringBuilder();
            String line;
            // readLine strips line terminators, so a multi-line body is joined into one line. The
            // result is still valid JSON.
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();

            return response.toString();
        } finally {
            // Runs on every path, including exceptions from writing or reading, so the connection
            // is always released.
            connection.disconnect();
        }
    }

    // ─────────────────────────────────────────────
    //  Error Code Mapping
    // ─────────────────────────────────────────────

    private SurveyError.Code mapFluidDataErrorCode(String reason) {
        // Matching uses String.equals, so it is case-sensitive. For example, "unauthorized" falls
        // through to UNKNOWN, while "UNAUTHORIZED" gives INVALID_AUTH_TOKEN.
        switch (reason) {
            case "SERVER_ERROR":
                return SurveyError.Code.NETWORK_ERROR;
            case "INVALID_REQUEST":
                return SurveyError.Code.JSON_PARSING_FAILED;
            case "UNAUTHORIZED":
                return SurveyError.Code.INVALID_AUTH_TOKEN;
            case "SUBMISSION_FAILED":
                return SurveyError.Code.SUBMISSION_FAILED;
            case "SURVEY_NOT_FOUND":
                return SurveyError.Code.SURVEY_NOT_FOUND;
            case "SURVEY_INACTIVE":
                return SurveyError.Code.SURVEY_EXPIRED;
            case "INVALID_RESPONSE_DATA":
                return SurveyError.Code.JSON_PARSING_FAILED;
            default:
                return SurveyError.Code.UNKNOWN;
        }
    }

    // ─────────────────────────────────────────────
    //  JSON Parsing
    // ─────────────────────────────────────────────

    private Survey parseSurveyFromFluidDataJson(JSONObject json) throws JSONException {
        // Missing scalar fields take fixed defaults, such as title "Survey", status "active" and
        // version 1. An empty object therefore still yields a usable Survey.
        Survey survey = new Survey();
        survey.id = json.optInt("id", 0);
        survey.externalKey = json.optString("external_key", "");
        survey.title = json.optString("title", "Survey");
        survey.description = json.optString("description", "");
        survey.status = json.optString("status", "active");
        survey.rewardPoints = json.optInt("reward_points", 0);
        survey.version = json.optInt("version", 1);

        // Localisation fields (optional); served_language falls back to the legacy "language" field.
        String legacy = json.has("language") ? json.optString("language", null) : null;
        // For example, {"language":"fr"} gives servedLanguage "fr".
        // {"served_language":"de","language":"fr"} gives "de".
        survey.servedLanguage = json.has("served_language") ? json.optString("served_language", null) : legacy;
        // languageCode prefers served_language, falls back to the legacy "language" field.
        survey.languageCode = (survey.servedLanguage != null) ? survey.servedLanguage : legacy;
        // Null unless the server echoes the language it was asked for.
        survey.requestedLanguage = json.has("requested_language") ? json.optString("requested_language", null) : null;

        // Optional custom close-confirmation message; null when absent.
        survey.closeConfirmationMessage =
                json.has("closeConfirmationMessage")
                        ? json.optString("closeConfirmationMessage", null)
                        : null;

        // Parse sections
        survey.sections = new ArrayList<>();
        // Both lists are always non-null, even when the JSON has neither key, so callers can
        // iterate without null checks.
        survey.questions = new ArrayList<>();

        if (json.has("sections")) {
            // A "sections" value that is present but not an array throws JSONException, which
            // fails the whole fetch.
            JSONArray sectionsArray = json.getJSONArray("sections");
            for (int i = 0; i < sectionsArray.length(); i++) {
                JSONObject sectionJson = sectionsArray.getJSONObject(i);
                Section section = parseSectionFromFluidDataJson(sectionJson);
                survey.sections.add(section);
            }
        }

        // Parse top-level questions
        if (json.has("questions")) {
            // Top-level questions keep their own section_id from the JSON, or 0 when it is absent.
            JSONArray questionsArray = json.getJSONArray("questions");
            for (int i = 0; i < questionsArray.length(); i++) {
                JSONObject questionJson = questionsArray.getJSONObject(i);
                Question question = parseQuestionFromFluidDataJson(questionJson);
                survey.questions.add(question);
            }
        }

        Log.i(TAG, "Parsed survey: " + survey.toString());
        return survey;
    }

    /**
     * Questions are kept in array order. sort_order is stored but nothing here sorts by it.
     */
    private Section parseSectionFromFluidDataJson(JSONObject json) throws JSONException {
        Section section = new Section();
        section.id = json.optInt("id", 0);
        section.title = json.optString("title", "");
        section.description = json.optString("description", "");
        section.sortOrder = json.optInt("sort_order", 0);

        // Parse section questions
        section.questions = new ArrayList<>();
        if (json.has("questions")) {
            JSONArray questionsArray = json.getJSONArray("questions");
            for (int i = 0; i < questionsArray.length(); i++) {
                JSONObject questionJson = questionsArray.getJSONObject(i);
                Question question = parseQuestionFromFluidDataJson(questionJson);
                // Overrides any section_id the question JSON carried, so nested questions always
                // point at their enclosing section.
                question.sectionId = section.id;
                section.questions.add(question);
            }
        }

        return section;
    }

    /**
     * type defaults to "text" and isRequired to false when those keys are missing.
     */
    private Question parseQuestionFromFluidDataJson(JSONObject json) throws JSONException {
        Question question = new Question();
        question.id = json.optInt("id", 0);
        question.code = json.optString("code", "");
        question.body = json.optString("body", "");
        question.type = json.optString("type", "text");
        question.isRequired = json.optBoolean("is_required", false);
        question.sortOrder = json.optInt("sort_order", 0);
        question.sectionId = json.optInt("section_id", 0);

        // Numeric range: scale_start/scale_end, or min_value/max_value when those are absent.
        if (json.has("scale_start")) question.scaleStart = json.getInt("scale_start");
        else if (json.has("min_value")) question.minValue = json.getInt("min_value");
        // Each end is filled from exactly one pair. For example, {"min_value":1,"scale_end":5}
        // sets minValue 1 and scaleEnd 5, leaving scaleStart and maxValue unset. getInt throws if
        // a present value is not numeric.
        if (json.has("scale_end")) question.scaleEnd = json.getInt("scale_end");
        else if (json.has("max_value")) question.maxValue = json.getInt("max_value");

        // Parse options
        question.options = new ArrayList<>();
        if (json.has("options")) {
            JSONArray optionsArray = json.getJSONArray("options");
            for (int i = 0; i < optionsArray.length(); i++) {
                JSONObject optionJson = optionsArray.getJSONObject(i);
                Option option = parseOptionFromFluidDataJson(optionJson, question.id);
                question.options.add(option);
            }
        }

        return question;
    }

    /**
     * questionId comes from the parent question. An option inside a question without an "id"
     * therefore gets 0.
     */
    private Option parseOptionFromFluidDataJson(JSONObject json, int questionId) {
        Option option = new Option();
        option.id = json.optInt("id", 0);
        option.questionId = questionId;  // Option doesn't have question_id in JSON, use passed value
        option.label = json.optString("label", "");
        option.value = json.optString("value", "");
        option.sortOrder = json.optInt("sort_order", 0);
        return option;
    }

    /**
     * Drain the on-disk response queue, re-attempting delivery of previously-failed
     * responses in order. Runs on the background executor. Safe to call any time; does
     * nothing when the queue is empty or no queue is configured. Stops at the first
     * failure (still offline); that entry stays queued.
     */
    public void flushQueuedResponses() {
        // Checking here avoids scheduling a task when there is nothing to send.
        if (responseQueue == null || responseQueue.isEmpty()) return;
        // The flush runs on an executor thread, so calling this from the main thread, or from
        // inside a submit task, never blocks.
        executor.execute(new FlushQueuedResponsesTask(this, 22));
    }

    /**
     * synchronized on the client instance makes two scheduled flushes run one after the other. It
     * does not order them against submit tasks.
     */
    private synchronized void flushQueuedResponsesTask() {
        // A copy, so entries added while flushing wait for the next flush. One flush runs at a
        // time, so the next one sees what this one removed.
        List<String> pending = responseQueue.snapshot();
        Log.i(TAG, "Flushing " + pending.size() + " queued survey response(s)");
        for (String body : pending) {
            try {
                // Resends the stored body unchanged, with its original token and fields.
                String responseBody = makePostRequest(body);
                // Treat a reachable, parseable response as delivered, whether accepted or rejected.
                new JSONObject(responseBody);
                // Removes one matching entry. If the same body was queued twice, each successful
                // resend removes one copy.
                responseQueue.remove(body);
                Log.i(TAG, "Flushed a queued survey response");
            } catch (Exception e) {
                // Still unreachable — keep it (it stays in place, in order) and stop.
                Log.d(TAG, "Flush stopped (still offline): " + e.getMessage());
                // Stopping at the first failure keeps later entries behind it, preserving
                // oldest-first order for the next flush.
                break;
            }
        }
    }

    // ─────────────────────────────────────────────
    //  Entry points for the posted runnables
    // ─────────────────────────────────────────────

    public static void deliverSubmitRejected(SurveyManager.ResponseCallback callback, SurveyError error) {
        onSubmitRejected(callback, error);
    }

    /**
     * Runs the submit work on the calling thread. It is meant to be called from the task handed to
     * the executor.
     */
    public static void runSubmitResponseTask(SurveyNetworkClient client, SurveyResponse response,
                                             SurveyManager.ResponseCallback callback) {
        client.submitResponseTask(response, callback);
    }

    public static void deliverSubmitBuildError(SurveyManager.ResponseCallback callback, SurveyError error) {
        onSubmitBuildError(callback, error);
    }

    public static void deliverSubmitFailure(SurveyManager.ResponseCallback callback, SurveyError error) {
        onSubmitFailure(callback, error);
    }

    /**
     * Runs the flush on the calling thread and holds the client's lock until every pending body is
     * tried or one fails.
     */
    public static void runFlushQueuedResponsesTask(SurveyNetworkClient client) {
        client.flushQueuedResponsesTask();
    }

    public static void deliverFetchFailure(SurveyNetworkCallback callback, SurveyError error) {
        onFetchFailure(callback, error);
    }

    public static void deliverFetchSuccess(SurveyNetworkCallback callback, Survey survey) {
        onFetchSuccess(callback, survey);
    }

    public static void deliverSubmitSuccess(SurveyManager.ResponseCallback callback, String responseId) {
        onSubmitSuccess(callback, responseId);
    }

    public static void deliverFetchRejected(SurveyNetworkCallback callback, SurveyError error) {
        onFetchRejected(callback, error);
    }

    /**
     * Runs the fetch on the calling thread. Results still arrive through posts to the main
     * handler.
     */
    public static void runFetchSurveyTask(SurveyNetworkClient client, String externalKey, String language,
                                          SurveyNetworkCallback callback) {
        client.fetchSurveyTask(externalKey, language, callback);
    }

    private static void onSubmitRejected(SurveyManager.ResponseCallback callback, SurveyError error) {
        callback.onError(error);
    }

    private static void onSubmitFailure(SurveyManager.ResponseCallback callback, SurveyError error) {
        callback.onError(error);
    }

    private static void onFetchRejected(SurveyNetworkCallback callback, SurveyError error) {
        callback.onError(error);
    }

    private static void onFetchSuccess(SurveyNetworkCallback callback, Survey survey) {
        callback.onSuccess(survey);
    }

    /**
     * Maps the response fields to the API's camelCase names, renaming startTime to "startedAt" and
     * each answer's timestamp to "answeredAt". With org.json, a null field value is left out of
     * the object rather than written as JSON null.
     */
    private JSONObject convertResponseDataToFluidDataJson(SurveyResponse.ResponseData data) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("surveyId", data.surveyId);

        json.put("surveyExternalKey", data.surveyExternalKey);
        json.put("surveyTitle", data.surveyTitle);
        json.put("surveyVersion", data.surveyVersion);
        json.put("appId", data.appId);
        json.put("userId", data.userId);
        json.put("sessionId", data.sessionId);
        json.put("ipAddress", data.ipAddress);
        json.put("userAgent", data.userAgent);
        json.put("startedAt", data.startTime);
        json.put("completionStatus", data.completionStatus);
        json.put("totalTimeSeconds", data.totalTimeSeconds);
        json.put("deviceType", data.deviceType);

        // Convert answers to the API's format
        JSONArray answersArray = new JSONArray();
        // Null answers still produce an empty "answers" array, so the key is always present.
        if (data.answers != null) {
            for (SurveyResponse.Answer answer : data.answers) {
                JSONObject answerJson = new JSONObject();
                answerJson.put("questionId", answer.questionId);
                answerJson.put("questionCode", answer.questionCode);
                answerJson.put("questionType", answer.questionType);
                answerJson.put("questionText", answer.questionText);
                answerJson.put("sortOrder", answer.sortOrder);
                answerJson.put("isRequired", answer.isRequired);
                // A multi-choice list goes out as a JSON array, not as its toString text.
                answerJson.put("value", answer.answerValue instanceof List
                        ? new JSONArray((List<?>) answer.answerValue) : answer.answerValue);
                // For example, an answerValue of the list ["a","b"] is sent as the JSON array
                // ["a","b"], while a String or number is sent as-is.
                answerJson.put("skipped", answer.skipped);
                answerJson.put("sectionId", answer.sectionId);
                answerJson.put("sectionTitle", answer.sectionTitle);
                answerJson.put("timeSpentSeconds", answer.timeSpentSeconds);
                answerJson.put("answeredAt", answer.timestamp);
                answersArray.put(answerJson);
            }
        }
        json.put("answers", answersArray);

        return json;
    }
}
