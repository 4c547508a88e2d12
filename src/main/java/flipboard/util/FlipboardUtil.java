package flipboard.util;

public final class FlipboardUtil {

    public enum ErrorSeverity { INFO }

    static final Log log = Log.getLog("error");

    /**
     * Logs the exception: reporting it elsewhere is not part of this code.
     */
    public static void reportException(Throwable e, ErrorSeverity severity, String message) {
        log.warning("%s %s: %s", severity, message, android.util.Log.getStackTraceString(e));
    }
}
