/*
 * Normalises the parts of a beta feedback ticket before they are sent: it trims and caps the
 * comment, filters the context map and the reason tags, and picks the event name. The comment and
 * tag sanitizers never return null, so their results can go straight into eventFor, which calls
 * isEmpty on both. Context is the exception and comes back null when nothing survives. All limits
 * count UTF-16 chars, not code points.
 */
package com.bellaren.sdk.rating;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Pure wire-model rules for the Beta Feedback Ticket request. Keeps the truncation / allowlist /
 * event-selection logic in one place.
 */
final class BetaFeedbackWire {

    /** Fixed {@code gate} for the beta-feedback flow. */
    static final String GATE = "beta";

    static final int MAX_COMMENT_CHARS = 4000;
    static final int MAX_CONTEXT_KEYS = 20;
    static final int MAX_CONTEXT_KEY_CHARS = 64;
    static final int MAX_CONTEXT_VALUE_CHARS = 200;
    static final int MAX_TAGS = 8;

    // Known reason-chip tags.
    static final String TAG_BUGS = "bugs";
    static final String TAG_TOO_HARD = "too-hard";
    static final String TAG_TOO_EASY = "too-easy";
    static final String TAG_CONFUSING = "confusing";
    static final String TAG_SLOW = "slow";
    static final String TAG_LOVE_IT = "love-it";

    /**
     * Each of these matches TAG_PATTERN, so a selected chip passes sanitizeTags unchanged.
     */
    static final String[] TAGS = {
            TAG_BUGS, TAG_TOO_HARD, TAG_TOO_EASY, TAG_CONFUSING, TAG_SLOW, TAG_LOVE_IT
    };

    /** Tag wire shape: 1–32 chars of {@code [a-z0-9-]}. */
    private static final Pattern TAG_PATTERN = Pattern.compile("[a-z0-9-]{1,32}");

    private BetaFeedbackWire() {
    }

    /**
     * Truncate (by char count) to {@code max}. If a cut would split a UTF-16 surrogate pair, the
     * dangling high surrogate is dropped too — never inserts a replacement char.
     */
    private static String truncate(final String value, final int max) {
        if (value.length() <= max) {
            return value;
        }
        // max must be at least 1. For example, with max 4000 and a high surrogate at index 3999
        // the result is 3999 chars, which leaves out both halves of the pair instead of keeping
        // only one.
        final int cut = Character.isHighSurrogate(value.charAt(max - 1)) ? max - 1 : max;
        return value.substring(0, cut);
    }

    /**
     * A non-empty comment or selected tags mark free-text feedback; otherwise a numeric-only beta
     * submit is reported as rated, and nothing at all yields {@code null}.
     */
    public static String eventFor(final int stars, final List<String> tags, final String comment) {
        // tags and comment must be non-null. Examples: 4 stars with no tags and an empty comment
        // gives rated; 0 stars with one tag gives feedback; 0 stars and nothing else gives null.
        final boolean hasDetail = !tags.isEmpty() || !comment.isEmpty();
        if (hasDetail) {
            return RatingEventReporter.EVENT_FEEDBACK;
        }
        return stars > 0 ? RatingEventReporter.EVENT_RATED : null;
    }

    /** Truncate the beta comment to {@value #MAX_COMMENT_CHARS} characters (trimmed). */
    public static String sanitizeComment(final String comment) {
        if (comment == null) {
            return "";
        }
        // Trimming happens before the cut, so leading and trailing whitespace never uses up the
        // limit.
        return truncate(comment.trim(), MAX_COMMENT_CHARS);
    }

    /** Free-form context: keys≤64, values≤200, at most {@value #MAX_CONTEXT_KEYS} (first wins). */
    public static Map<String, String> sanitizeContext(final Map<String, String> context) {
        if (context == null || context.isEmpty()) {
            return null;
        }
        final Map<String, String> out = new LinkedHashMap<String, String>();
        for (final Map.Entry<String, String> entry : context.entrySet()) {
            final String key = entry.getKey();
            final String value = entry.getValue();
            // Keys over 64 chars are dropped rather than shortened, and blank or null keys and
            // null values are skipped; a kept key is stored untrimmed.
            if (key == null || key.trim().isEmpty() || key.length() > MAX_CONTEXT_KEY_CHARS || value == null) {
                continue;
            }
            out.put(key, truncate(value, MAX_CONTEXT_VALUE_CHARS));
            // Only kept entries count toward the 20, so skipped ones don't use up slots; which
            // entries are kept first follows the input map's iteration order.
            if (out.size() == MAX_CONTEXT_KEYS) {
                break;
            }
        }
        return out.isEmpty() ? null : out;
    }

    /**
     * Dedupe in first-seen order, drop any tag that is not {@code [a-z0-9-]{1,32}}, retain at most
     * {@value #MAX_TAGS}. Returns an empty list (never {@code null}) when nothing survives.
     */
    public static List<String> sanitizeTags(final List<String> tags) {
        if (tags == null || tags.isEmpty()) {
            return Collections.emptyList();
        }
        final LinkedHashSet<String> seen = new LinkedHashSet<String>();
        for (final String tag : tags) {
            // The pattern is lowercase only, so Bugs is dropped rather than lowered; a repeated
            // tag leaves the set unchanged and does not count toward the 8.
            if (tag == null || !TAG_PATTERN.matcher(tag).matches()) {
                continue;
            }
            seen.add(tag);
            if (seen.size() == MAX_TAGS) {
                break;
            }
        }
        return new ArrayList<String>(seen);
    }

}
