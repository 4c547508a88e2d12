/*
 * A crash listener that keeps every CrashManagerListener default.
 */
package flipboard.service;

import net.hockeyapp.android.CrashManagerListener;

public class CrashReportListener extends CrashManagerListener {
}
