package com.bellaren.sdk.support;

/**
 * Error reported by the Support SDK.
 */
public final class SupportError {

    /** Categories of support SDK failure. */
    public enum Code {
        /** A network failure. */
        NETWORK_ERROR,
        /** The auth token is invalid. */
        INVALID_AUTH_TOKEN,
        /** The referenced ticket does not exist. */
        TICKET_NOT_FOUND,
        /** The request failed. */
        REQUEST_FAILED,
        /** The JSON could not be parsed. */
        JSON_PARSING_FAILED,
        /** The SDK was not initialized yet. */
        NOT_INITIALIZED,
        /** A required input was missing or invalid. */
        INVALID_PARAMETERS,
        /** Support contact is disabled. */
        CONTACT_DISABLED,
        /** An unexpected failure with no more specific category. */
        UNKNOWN
    }

    /** The failure category. */
    public final Code code;
    /** The human-readable failure message. */
    public final String message;
    /** The underlying throwable, or {@code null}. */
    public final Throwable cause;

    /**
     * Leaves cause null; use the three-argument form to keep the underlying throwable.
     */
    public SupportError(Code code, String message) {
        this(code, message, null);
    }

    public SupportError(Code code, String message, Throwable cause) {
        this.code = code;
        this.message = message;
        this.cause = cause;
    }

    /**
     * {@code true} for transient failures where retrying the same call may
     * succeed — only {@link Code#NETWORK_ERROR}.
     */
    public boolean isRecoverable() {
        // Every other code, UNKNOWN and REQUEST_FAILED included, reports false.
        return code == Code.NETWORK_ERROR;
    }

    @Override
    public String toString() {
        // Only the cause's simple class name is printed, not its message or stack trace; a null
        // cause prints "null".
        return "SupportError{"
                + "code=" + code
                + ", message='" + message + '\''
                + ", cause=" + (cause == null ? "null" : cause.getClass().getSimpleName())
                + '}';
    }
}
