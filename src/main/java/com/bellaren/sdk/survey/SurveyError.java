/*
 * Carries a failure category, a readable message and an optional underlying exception for the
 * survey API; the two-argument constructor leaves the cause null.
 */
package com.bellaren.sdk.survey;

/**
 * Models survey errors returned to the public Survey API.
 */
@SuppressWarnings("unused")
public final class SurveyError {

    public enum Code {
        NETWORK_ERROR,
        INVALID_AUTH_TOKEN,
        SURVEY_NOT_FOUND,
        SURVEY_EXPIRED,
        SUBMISSION_FAILED,
        JSON_PARSING_FAILED,
        NOT_INITIALIZED,
        INVALID_PARAMETERS,
        UNKNOWN
    }

    public final Code code;
    public final String message;
    public final Throwable cause;

    public SurveyError(Code code, String message) {
        this(code, message, null);
    }

    public SurveyError(Code code, String message, Throwable cause) {
        this.code = code;
        this.message = message;
        this.cause = cause;
    }

    /**
     * Only network errors count as recoverable; every other code, including UNKNOWN, returns
     * false.
     */
    public boolean isRecoverable() {
        return code == Code.NETWORK_ERROR;
    }

    @Override
    public String toString() {
        // Shows only the cause's simple class name, not its message, so a java.io.IOException
        // prints as cause=IOException.
        return "SurveyError{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", cause=" + (cause != null ? cause.getClass().getSimpleName() : "null") +
                '}';
    }
}
