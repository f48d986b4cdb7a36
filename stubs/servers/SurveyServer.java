// Local stand-in for the survey backend (SurveyNetworkClient's https://reporting-backend.surveys.example
// /dashboard/surveys): one POST endpoint whose JSON body's "type" picks the operation.
//   "get": the survey with the body's "externalKey" (external key or numeric id) from a data file
//     (stubs/servers/survey-data/surveys.json), in the body's "language" where the file has it, else
//     in the survey's default language; answers SURVEY_NOT_FOUND / SURVEY_INACTIVE otherwise.
//   "submit_response": stores the request and answers a new responseId.
// A request without "apitoken" gets UNAUTHORIZED, an unreadable body or unknown type INVALID_REQUEST.
// Point the SDK at it with SurveyNetworkClient.setBaseUrl(server.baseUrl()).
package servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class SurveyServer {

    public static final String DATA_FILE = "stubs/servers/survey-data/surveys.json";

    private final HttpServer server;
    private final JsonArray surveys;
    private final List<String> responses = new ArrayList<>();

    private SurveyServer(HttpServer server, JsonArray surveys) {
        this.server = server;
        this.surveys = surveys;
    }

    /** Serves the surveys of DATA_FILE (relative to the working directory, the project root). */
    public static SurveyServer start() throws IOException {
        return start(Paths.get(DATA_FILE));
    }

    public static SurveyServer start(Path dataFile) throws IOException {
        String text = new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8);
        JsonArray surveys = JsonParser.parseString(text).getAsJsonObject().getAsJsonArray("surveys");
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        SurveyServer survey = new SurveyServer(http, surveys);
        http.createContext("/", survey::handle);
        http.start();
        return survey;
    }

    /** The endpoint URL to hand to SurveyNetworkClient.setBaseUrl. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/dashboard/surveys";
    }

    public void stop() {
        server.stop(0);
    }

    /** The bodies of the submit_response requests received, oldest first. */
    public synchronized List<String> responses() {
        return new ArrayList<>(responses);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject request;
            try {
                request = JsonParser.parseString(body).getAsJsonObject();
            } catch (RuntimeException e) {
                request = null;
            }
            if (!"POST".equals(exchange.getRequestMethod()) || request == null) {
                reply = error("INVALID_REQUEST", "Expected a JSON POST body");
            } else if (string(request, "apitoken") == null) {
                reply = error("UNAUTHORIZED", "Missing apitoken");
            } else if ("get".equals(string(request, "type"))) {
                reply = getSurvey(string(request, "externalKey"), string(request, "language"));
            } else if ("submit_response".equals(string(request, "type"))) {
                reply = submit(request, body);
            } else {
                reply = error("INVALID_REQUEST", "Unknown type");
            }
        } catch (RuntimeException e) {
            reply = error("SERVER_ERROR", String.valueOf(e.getMessage()));
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.get("success").getAsBoolean() ? 200 : 400, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private JsonObject getSurvey(String key, String language) {
        if (key == null) {
            return error("INVALID_REQUEST", "Missing externalKey");
        }
        for (JsonElement element : surveys) {
            JsonObject entry = element.getAsJsonObject();
            if (!key.equals(string(entry, "external_key")) && !key.equals(string(entry, "id"))) {
                continue;
            }
            String status = string(entry, "status");
            if (!"active".equals(status) && !"published".equals(status)) {
                return error("SURVEY_INACTIVE", "Survey " + key + " is not active");
            }
            JsonObject languages = entry.getAsJsonObject("languages");
            String served = language != null && languages.has(language)
                    ? language : string(entry, "default_language");
            JsonObject survey = new JsonObject();
            for (Map.Entry<String, JsonElement> field : entry.entrySet()) {
                if (!field.getKey().equals("languages") && !field.getKey().equals("default_language")) {
                    survey.add(field.getKey(), field.getValue());
                }
            }
            for (Map.Entry<String, JsonElement> field : languages.getAsJsonObject(served).entrySet()) {
                survey.add(field.getKey(), field.getValue());
            }
            survey.addProperty("served_language", served);
            if (language != null) {
                survey.addProperty("requested_language", language);
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("success", true);
            reply.add("survey", survey);
            return reply;
        }
        return error("SURVEY_NOT_FOUND", "No survey with key " + key);
    }

    private synchronized JsonObject submit(JsonObject request, String body) {
        JsonElement data = request.get("responseData");
        if (data == null || !data.isJsonObject() || !data.getAsJsonObject().has("surveyId")
                || !data.getAsJsonObject().has("answers")) {
            return error("INVALID_RESPONSE_DATA", "responseData needs surveyId and answers");
        }
        responses.add(body);
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        reply.addProperty("responseId", "resp-" + responses.size());
        return reply;
    }

    private static JsonObject error(String reason, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", false);
        reply.addProperty("reason", reason);
        reply.addProperty("error", message);
        return reply;
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        if (value == null || value.isJsonNull()) {
            return null;
        }
        String text = value.getAsString();
        return text.trim().isEmpty() ? null : text;
    }
}
