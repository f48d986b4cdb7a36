package logging;

import android.util.Log;

/**
 * Shared logging helper of the SDK: writes a failure with its message under the caller's tag and
 * finishes string builders the callers started. Imported as {@code logging.ExceptionLogger}.
 */
public final class ExceptionLogger {

    private ExceptionLogger() {
    }

    public static void logFailure(Throwable e, StringBuilder message, String tag) {
        Log.w(tag, message.append(e.getMessage()).toString(), e);
    }

    public static String appendAndBuild(StringBuilder sb, String a, String b) {
        return sb.append(a).append(b).toString();
    }
}
