/*
 * Routes log messages to two sinks. Each writing method sends a line shaped " Level/Tag: message"
 * to LogWriter.INSTANCE, and the error and warning methods also forward to Android's Log and
 * return its result. Debug and info go only to LogWriter and return -1, while logTraceSilent and
 * logDebugException write nothing and return -1.
 */
package de.norlalin.htd.android.lib.util;

import android.util.Log;

import de.norlalin.htd.android.lib.util.logging.LogWriter;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class LogHelper
{
  public static int logDebug(String clasName, String msg)
  {
    writeLog("Debug", clasName, msg);
    return -1;
  }

  public static int logError(String clasName, String msg)
  {
    writeLog("Error", clasName, msg);
    return Log.e(clasName, msg);
  }

  public static int logInfo(String clasName, String msg)
  {
    writeLog("Info", clasName, msg);
    return -1;
  }

  public static int logWarning(String clasName, String msg)
  {
    writeLog("Warning", clasName, msg);
    return Log.w(clasName, msg);
  }

    public static void writeLog(final String logLevel, final String clasName, final String msg)
    {
        // For logError("XmlHelper", "x") the line is " Error/XmlHelper: x", with a leading space.
        LogWriter.INSTANCE.writeLog(" " + logLevel + "/" + clasName + ": " + msg);
    }

    public static void logExceptionTrace(String clasName, String msg, Throwable exception)
    {
        StringWriter stringWriter = new StringWriter();
        // The full stack trace is appended after " : " to the message as a single Error line.
        exception.printStackTrace( new PrintWriter(stringWriter));
        String stackTrace = stringWriter.toString();
        writeLog("Error", clasName, msg + " : " + stackTrace);
    }

    public static int logErrorException(String clasName, String msg, Throwable exception)
    {
        logExceptionTrace(clasName, msg, exception);
        return Log.e(clasName, msg, exception);
    }

    public static int logDebugException(String clasName, String msg, Throwable exception)
    {
        return -1;
    }

    public static int logTraceSilent(String clasName, String msg)
    {
        return -1;
    }

}
