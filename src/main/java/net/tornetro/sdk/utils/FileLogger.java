/*
 * Android log sink that formats varargs messages and prints them to logcat under the tag
 * "tornetro" when their level reaches Logger.logLevel. It can also append timestamped lines to a
 * text file in the app's files directory. debug, info, warning and error all go through
 * logMessage, which uses the level to decide whether to print and uses the level or a module match
 * to decide whether to build the returned string. error also passes the message to the
 * ErrorRecorder. writeMessage appends to the file later, on a named background thread.
 */
package net.tornetro.sdk.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.concurrent.Future;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.tornetro.sdk.reports.ErrorRecorder;
import net.tornetro.sdk.utils.threads.ThreadManager;
import net.tornetro.utils.LogSink;
import net.tornetro.utils.TimeFormatter;

@Singleton
public class FileLogger implements LogSink {
  
  public final ErrorRecorder errorWriter;

  public final String archiveFolderPath;
  public final String logFilePath;
  private final ThreadManager threads;
  private final SystemClock clock;
  
  @Inject
  public FileLogger(ThreadManager threads, SystemClock clock, ErrorRecorder errorWriter, Context context) {
    this.threads = threads;
    this.clock = clock;
    this.errorWriter = errorWriter;
    
    this.archiveFolderPath = context.getFilesDir() + "/" + "tornetro_kancho_archive" + "/";
    this.logFilePath = context.getFilesDir() + "/" + "kancho-tornetro" + ".txt"; 
  }

  /**
   * Compares priorities only, so changing the global Logger.logLevel affects every caller at once.
   */
  private boolean isLevelEnabled(Logger.LogLevel requiredLevel) {
    return requiredLevel.getPriority() >= Logger.logLevel.getPriority();
  }

  /**
   * Returns null when the level is inactive and the message is not forced. Otherwise one argument
   * goes through String.valueOf and several are joined with spaces, e.g. ("sent", 3, "bytes")
   * gives "sent 3 bytes".
   */
  public static String formatMessage(boolean levelActive, boolean mustMsg, Object... msg) {
    String message = null;

    if (levelActive || mustMsg) {

      if (msg.length == 0) {
        message = "";

      } else if (msg.length == 1) {
        message = String.valueOf(msg[0]);

      } else {
        message = TextUtils.join(" ", msg);
      }
    }
    return message;
  }

  private String describeThrowable(Throwable throwable) {
    // Host-lookup failures are logged by message only, without the stack trace.
    if (throwable instanceof UnknownHostException) {
      return throwable.getMessage();
    }
    return Log.getStackTraceString(throwable);
  }

  public String appendThrowable(Throwable throwable, String baseMessage) {
    if (throwable == null) {
      return baseMessage;
    }
    return baseMessage + '\n' + describeThrowable(throwable);
  }

  private String logMessage(Logger.LogLevel requiredLevel, Throwable throwable, boolean mustMsg, Object... msg) {
    boolean activeLevel = isLevelEnabled(requiredLevel);
    String message = formatMessage(activeLevel, mustMsg, msg);

    if (activeLevel) {
      Log.println(requiredLevel.getPriority(), "tornetro", appendThrowable(throwable, message));
    }
    return message;
  }

  @Override
  public String debug(long module, Object... msg) {
    // Never forced, so this returns null whenever DEBUG is not enabled.
    return logMessage(Logger.LogLevel.DEBUG, null, false, msg);
  }

  @Override
  public String info(long modules, Object... msg) {
    return logMessage(Logger.LogLevel.INFO, null, Logger.matchesModules(modules), msg);
  }

  public String warning(long modules, Throwable throwable, Object... msg) {
    boolean mustMsg = Logger.matchesModules(modules);
    String message = logMessage(Logger.LogLevel.WARNING, throwable, mustMsg, msg);
    // When a module matched, the throwable text is also added to the returned string.
    if (mustMsg) {
      message = appendThrowable(throwable, message);
    }
    return message;
  }

  public Future<?> reportError(Throwable throwable, String message) {
    return errorWriter.recordError(message, throwable);
  }

  @Override
  public String error(long modules, Throwable throwable, Object... msg) {
    // mustMsg is true, so the text is built at every level and is always handed to the
    // ErrorRecorder, even when logcat skips it.
    String message = logMessage(Logger.LogLevel.ERROR, throwable, true, msg);
    errorWriter.recordError(message, throwable);
    return appendThrowable(throwable, message);
  }

  public String formatError(Throwable throwable, Object... msg) {
    return logMessage(Logger.LogLevel.ERROR, throwable, true, msg);
  }

  /**
   * Opens in append mode and closes in finally on each call, so each line is flushed on its own;
   * I/O failures are logged rather than thrown.
   */
  public void appendLine(String fileName, String text) {
    try {
      FileWriter fw = new FileWriter(fileName, true);
      try {
        fw.write(text + "\n");
        fw.flush();
      } finally {
        fw.close();
      }
    } catch (IOException e) {
      Logger.e(e);
    }
  }

  public String archiveFileName(String uid) {
    return archiveFolderPath + "kancho-tornetro" + uid + ".txt";
  }

  public void ensureArchiveFolder() {
    File ensureArchiveFolder = new File(archiveFolderPath);
    ensureArchiveFolder.mkdirs();
  }

  public int writeMessage(String text) {
    final String filename = logFilePath;
    // The returned length includes the timestamp and tab. It is computed before the background
    // write runs.
    final String message = TimeFormatter.format(clock.currentTimeMillis()) + "\t" + text;

    threads.runOnNamedThread("FILE_LOGGER_THREAD", new Runnable() {

      @Override
      public void run() {
        appendLine(filename, message);
      }
    });

    return message.length();
  }
}
