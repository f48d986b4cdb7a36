/*
 * Checks JSON messages reported by a playable and returns the parsed object only when it is well
 * formed and is the first for its stage, round and question. Each instance records accepted
 * identities and stops accepting once it holds 40.
 */
package com.bellaren.sdk.playable;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public final class PlayableInteraction {
    private final Set<String> seen = new HashSet<>();

    public JSONObject accept(String message) {
        Set<String> stages = Set.of("question_shown", "answer", "round_end", "replay");
        // Null, messages over 512 characters, and any message after 40 accepted identities are
        // refused before parsing.
        if (message == null || message.length() > 512 || seen.size() >= 40) return null;
        try {
            JSONObject evidence = new JSONObject(message);
            if (!stages.contains(evidence.getString("stage"))
                    || !evidence.has("round") || !evidence.has("question")) {
                return null;
            }
            // Any key other than stage, round, question, score, response_ms, correct or timeout
            // gets max -1 and rejects the whole message.
            for (String key : (Iterable<String>) evidence::keys) {
                Object value = evidence.get(key);
                if (key.equals("stage")) continue;
                if (key.equals("correct") || key.equals("timeout")) {
                    if (!(value instanceof Boolean)) return null;
                    continue;
                }
                int min = 0;
                int max = switch (key) {
                    // round must be 1 to 10; question and score 0 to 20; response_ms 0 to 120000.
                    case "round" -> { min = 1; yield 10; }
                    case "question", "score" -> 20;
                    case "response_ms" -> 120000;
                    default -> -1;
                };
                if (!(value instanceof Number)
                        || min < 0 || max < 0) {
                    return null;
                }
                double number = ((Number) value).doubleValue();
                // Values must be finite whole numbers, so 2.0 passes for round and 2.5 fails.
                if (Double.isNaN(number) || Double.isInfinite(number)
                        || number != Math.floor(number)
                        || number < min
                        || number > max) {
                    return null;
                }
            }
            // {"stage":"answer","round":2,"question":5,"correct":true} gives "answer:2:5"; sending
            // it again returns null because add reports a duplicate.
            String identity = evidence.getString("stage") + ":"
                    + evidence.getInt("round") + ":"
                    + evidence.getInt("question");
            return seen.add(identity) ? evidence : null;
        } catch (Exception exception) {
            // Malformed JSON, or a stage, round or question of the wrong type, ends up here and is
            // refused.
            return null;
        }
    }
}
