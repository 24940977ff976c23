/*
 * Static logging helpers over android.util.Log. The verbose and debug methods are empty, so their
 * messages are dropped. The info, warning and error methods forward to Log, under LOG_TAG unless a
 * tag is passed in.
 */
package ee.almemex.util;

import android.util.Log;

public class AppLog {
  /**
   * Tag used by every method that takes no tag argument.
   */
  public static final String LOG_TAG = "ee.almemex";

  // Verbose and debug logging is disabled.
  public static void logVerbose(String string) {
  }

  public static void logDebug(String string) {
  }

  public static void logDebugWithTag(String tag, String string) {
  }

  public static void logDebugWithException(String string, Exception e) {
  }

  public static void logDebugWithTagAndException(String tag, String string,
      Exception e) {
  }

  public static void logInfo(String string) {
    Log.i(LOG_TAG, string);
  }

  public static void logInfoWithTag(String tag, String string) {
    Log.i(tag, string);
  }

  public static void logWarning(String string) {
    Log.w(LOG_TAG, string);
  }

  public static void logWarningWithException(String string, Exception e) {
    Log.w(LOG_TAG, string, e);
  }

  public static void logErrorWithTag(String tag, String string) {
    Log.e(tag, string);
  }

  public static void logError(String string) {
    Log.e(LOG_TAG, string);
  }
}
