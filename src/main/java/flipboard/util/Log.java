package flipboard.util;

/**
 * Writes to android.util.Log under its name; the format is applied only when args are given.
 */
public final class Log {

    final String tag;

    private Log(String tag) {
        this.tag = tag;
    }

    public static Log getLog(String name) {
        return new Log(name);
    }

    public void debug(String format, Object... args) {
        android.util.Log.d(tag, format(format, args));
    }

    public void info(String format, Object... args) {
        android.util.Log.i(tag, format(format, args));
    }

    public void warning(String format, Object... args) {
        android.util.Log.w(tag, format(format, args));
    }

    static String format(String format, Object[] args) {
        return args.length == 0 ? format : String.format(format, args);
    }
}
