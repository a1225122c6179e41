/*
 * Static logging facade that forwards messages to an injected FileLogger. For modules enabled by a
 * bit-mask filter, it also appends the formatted text to the current kancho file until a size cap
 * is reached. Module constants are single bits that callers can OR together, and matchesModules
 * tests them against the requested filter. The written size is a static counter guarded by
 * logFileLock; kickFileLogging resyncs it from disk. Archiving moves the active file into a folder
 * while that folder has fewer than three files; archived files can then be streamed oldest first
 * and deleted. The static d, i, w and e methods catch any Throwable.
 */
package net.tornetro.sdk.utils;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import net.tornetro.sdk.config.DisableableGate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Future;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Static wrapper for log & debug messages.<br/>
 * The following features are supported:
 * - Module filtering: modules can be allowed by using setLogFilter method<br/>
 * - Writing filtered logs to a size-limited kancho file, which can be archived and collected for transmission
 */
@Singleton
public class Logger {
    /**
     * Each module is one bit, so modules combine with '|'. LOG_NONE has no bits and matches
     * nothing.
     */
    public static final long LOG_NONE = 0;
    public static final long LOG_GENERAL = 1;
    public static final long LOG_CACHE = 1L << 1;
    public static final long LOG_PREFETCH = 1L << 2;
    public static final long LOG_FETCH = 1L << 3;
    public static final long LOG_CATALOG = 1L << 4;
    public static final long LOG_POST = 1L << 5;
    public static final long LOG_USER_ACTIVITY = 1L << 6;
    public static final long LOG_GCM = 1L << 7;
    public static final long LOG_PROXY = 1L << 8;
    public static final long LOG_DATA_USAGE = 1L << 9;
    public static final long LOG_NETWORK_ACTIVITY = 1L << 10;
    /**
     * Every bit except the sign bit. When used as a module, it matches any filter that has one of
     * those bits set.
     */
    public static final long LOG_ALL = 0x7fffffffffffffffL;

    public static LogLevel logLevel = LogLevel.NONE;
    /**
     * Zero disables file logging, as getLogFileEnabled reports.
     */
    private static long requestedFilter = LOG_NONE;

    /**
     * Static field injection: it must be set before any logging call. Until then, the static
     * logging methods fail inside their try blocks and the failure is swallowed.
     */
    @Inject protected static FileLogger instance;
    @Inject SystemClock clock;

    public static FileLogger getInstance() {
        return instance;
    }

    public enum LogLevel {
        DEBUG(Log.DEBUG),
        INFO(Log.INFO),
        WARNING(Log.WARN),
        ERROR(Log.ERROR),
        /**
         * 8 is above every android.util.Log priority, up to ASSERT (7).
         */
        NONE(8),
        ;

        private final int priority;
        LogLevel(int priority) {
            this.priority = priority;
        }

        public int getPriority() {
            return priority;
        }
    }

    @Inject
    public Logger() { }

    private String getKanchoFileName() {
        return instance.logFilePath;
    }

    private static final int MAX_NUMBER_OF_ARCHIVED_KANCHO_FILES = 3;

    /**
     * Bytes written so far, accumulated from writeMessage's return values. It stays 0 until
     * kickFileLogging reads the file's length.
     */
    private static long kanchoFileSize;

    /**
     * While this is 0, logToFile writes nothing, because no size is below the cap.
     */
    private static long maxLogFileSize;

    private static final Object logFileLock = new Object();

    public void kickFileLogging()
    {
        // Update current kancho log file size based on how much data we actually have.
        File kanchoFile = new File(getKanchoFileName());
        // File.length() is 0 for a missing file, which keeps logToActiveFile from writing until
        // the file has content.
        kanchoFileSize = kanchoFile.length();
    }

    public void setLogFilter(long newFilter) {
        String message = "Changing logging filter from " + Long.toHexString(requestedFilter) + "to:" + Long.toHexString(newFilter);

        requestedFilter = newFilter;

        // The change is written only when the file already has content, and it ignores the module
        // filter.
        logToActiveFile(message);
    }

    public static boolean getLogFileEnabled () {
        return requestedFilter != LOG_NONE;
    }

    public void setMaxLogFileSize(long maxSize)
    {
        maxLogFileSize = maxSize;
    }

    //Returns a list of file names appended with a blank space, i.e, A.txt B.txt C.txt
    //The user is responsible to extract the list from the string if needed.
    public String getArchivedKanchoConcatFilesNameToTransmit() {
        File folder = new File(instance.archiveFolderPath);
        String[] archivedFiles = folder.list();
        return archivedFiles == null ? "" : TextUtils.join(" ", archivedFiles); // no folder yet: no files
    }

    private void createArchivedKanchoDirectory () {
        instance.ensureArchiveFolder();
    }

    private File getArchivedKanchoDirectory () {
        instance.ensureArchiveFolder();
        return new File(getArchivedKanchoFolderName());
    }

    private String getArchivedKanchoFolderName() {
        return instance.archiveFolderPath;
    }

    public String generateKanchoFileNameForArchive() {
        return instance.archiveFileName(UUID.randomUUID().toString());
    }

    public static boolean matchesModules(long logModule) {
        // Example: a filter of LOG_CACHE|LOG_FETCH (0xA) with module LOG_FETCH (8) gives 8, so it
        // matches; LOG_GENERAL gives 0, so it does not.
        return (requestedFilter & logModule) != LOG_NONE;
    }

    // Exceptions thrown while logging are swallowed here.
    public static void logInnerException(Throwable t, Object... msg) {
    }

    public static void d(Object... msgParts) {
        try {
            // Debug messages pass LOG_NONE and are never written to the file.
            instance.debug(LOG_NONE, msgParts);
        } catch (Throwable rabbitHoleException) {
            Logger.logInnerException(rabbitHoleException, msgParts);
        }
    }

    public static void i(long module, Object... msgParts) {
        try {
            // The message always goes to the instance; it is written to the file only when the
            // module matches the filter.
            String message = instance.info(module,msgParts);
            if (matchesModules(module))
                logToFile(message);
        } catch (Throwable rabbitHoleException) {
            Logger.logInnerException(rabbitHoleException, msgParts);
        }
    }

    public static void w(long module, Throwable t, Object... msgParts) {
        try {
            String message = instance.warning(module, t, msgParts);
            if (matchesModules(module))
                logToFile(message);
        } catch (Throwable rabbitHoleException) {
            Logger.logInnerException(t, msgParts);
        }
    }

    public static void w(long module, Object... msgParts) {
        w(module, null, msgParts);
    }

    public static void w(long module, Throwable t) {
        w(module, t, new Object[] {""});
    }

    public static void e(Throwable t, Object... msgParts) {
        try {
            // Errors use LOG_ALL and skip the filter check, so they reach the file whenever the
            // size cap allows.
            String message = instance.error(LOG_ALL, t, msgParts);
            logToFile(message);
        } catch (Throwable rabbitHoleException) {
            Logger.logInnerException(t, msgParts);
        }
    }

    /**
     * Writes the message with the throwable appended and returns the Future from reportError. If
     * anything throws, it returns null.
     */
    public static Future<?> eWithReturn(Throwable t, Object... msgParts) {
        try {
            String m = instance.formatError(t, msgParts);

            logToFile(instance.appendThrowable(t, m));

            return instance.reportError(t, m);
        } catch (Throwable rabbitHoleException) {
            return null;
        }
    }

    public static void e(Object... msgParts) {
        e(null, msgParts);
    }

    public static void e(Throwable t) {
        e(t, new Object[] {""});
    }

    public static void reportTopLevelUncaughtException(Throwable e, String stack) {
        try {
            String errorMessage = "Top level uncaught exception in " + stack;

            // The gate is disabled before the error is logged. If either step throws,
            // android.util.Log is used as a fallback.
            DisableableGate.disable(errorMessage + " Exception: " + e.getMessage());

            e(e, errorMessage);
        } catch (Throwable evenWorseError) {
            Log.w("Nimbral","Uncaught exception: " + e.getMessage(), evenWorseError);
        }
    }

    private static void logToActiveFile(String message) {
        synchronized (logFileLock) {
            if (kanchoFileSize > 0) {
                logToFile(message);
            }
        }
    }

    private static void logToFile(String message) {
        synchronized (logFileLock) {
            //Update the logging file as long as we didn't reach the current max value
            if (kanchoFileSize < maxLogFileSize) {
                kanchoFileSize += instance.writeMessage(message);
                if (kanchoFileSize >= maxLogFileSize) {
                    String endMessage = "*** Kancho file size limit - will not update file anymore ***, " +
                            "current size:" + kanchoFileSize + "Latest filter: " + requestedFilter;
                    kanchoFileSize += instance.writeMessage(endMessage);
                }
            }
        }
    }

    private void deleteFileIfExists(File file) throws IOException {
        if (file.exists()) {
            if(!file.delete()){
                // A failed delete becomes an IOException, so the caller does not rename onto a
                // leftover file.
                throw new IOException();
            }
        }
    }

    /**
     * Orders files by lastModified, oldest first.
     */
    class ModifiedFileEntry implements Comparable {
        public File file;
        public long lastModified;
        public ModifiedFileEntry(File file) {
            this.file = file;
            lastModified = file.lastModified();
        }

        @Override
        public int compareTo(@NonNull Object other) {
            long otherLastModified = ((ModifiedFileEntry) other).lastModified;
            return (lastModified < otherLastModified) ? -1 : ((lastModified == otherLastModified) ? 0 : 1);
        }
    }

    /**
     * Returns the directory's files oldest first. listFiles() is null for a non-directory, so
     * callers check isDirectory first.
     */
    private File[] sort(File directory) {

        File[] files = directory.listFiles();

        ModifiedFileEntry[] pairs = new ModifiedFileEntry[files.length];
        for (int i = 0; i < files.length; ++i) {
            pairs[i] = new ModifiedFileEntry(files[i]);
        }
        Arrays.sort(pairs);
        for (int i = 0; i < files.length; ++i) {
            files[i] = pairs[i].file;
        }

        return files;
    }

    // Moves the current kancho file into the archive folder, unless the archive is already full,
    // then resets the tracked file size and keeps logging.
    public void prepareArchivedKanchoFilesForTransmission() {
        createArchivedKanchoDirectory();
        String kanchoFileName = getKanchoFileName();
        File kanchoFile = new File(kanchoFileName);
        String fileNameAfterArchive = generateKanchoFileNameForArchive();
        File fileAfterArchive = new File(fileNameAfterArchive);
        File kanchoArchiveDirectory = getArchivedKanchoDirectory();
        // Archiving happens only while the folder holds fewer than three files; otherwise the
        // active file keeps growing up to the cap.
        if (kanchoArchiveDirectory.isDirectory() &&
            (kanchoArchiveDirectory.listFiles().length < MAX_NUMBER_OF_ARCHIVED_KANCHO_FILES)) {
            // Holding the lock keeps logToFile from writing while the file is moved.
            synchronized (logFileLock)
            {
                if (kanchoFile.exists()) {
                    try {
                        deleteFileIfExists(fileAfterArchive);
                        kanchoFile.renameTo(fileAfterArchive);
                    } catch(IOException e) {
                        e(e, "Can't delete or rename kancho log file");
                    }
                    // Once the file has moved, its length reads as 0, so the size cap starts again
                    // from zero.
                    kickFileLogging();
                    // Long.MAX_VALUE equals LOG_ALL and matches any non-zero filter. Because
                    // synchronized is reentrant, logToFile can take the lock that is already held
                    // here.
                    i(Long.MAX_VALUE, "Logging to kancho file with filter:", Long.toHexString(requestedFilter));
                }
            }
        }
    }

    /**
     * Returns null when the folder is missing or no file could be opened. The caller must close
     * the returned stream.
     */
    public InputStream getUnifiedStreamOfArchivedKanchoFiles() {
        InputStream inputStream = null;
        File archivedKanchoDirectory = getArchivedKanchoDirectory();
        if (archivedKanchoDirectory.isDirectory()) {
            sort(archivedKanchoDirectory);
            File[] archivedKanchoFilesArray = sort(archivedKanchoDirectory);
            for (File archivedKancho: archivedKanchoFilesArray) {
                try {
                    if (inputStream == null) {
                        inputStream = new FileInputStream(archivedKancho);
                    }
                    else {
                        // Each wrap appends the next file after the chain built so far, so reading
                        // yields the files in age order.
                        inputStream = new SequenceInputStream(inputStream, new FileInputStream(archivedKancho));
                    }
                } catch (FileNotFoundException e) {
                    // A file that cannot be opened is skipped, and the remaining files are still
                    // chained.
                    w(LOG_POST, "Failed to prepare kancho log ", archivedKancho.getName(), "for transmission");
                }
            }
        }
        return inputStream;
    }

    public void deleteTransmittedArchivedKanchoFiles() {
        File archivedKanchoDirectory = getArchivedKanchoDirectory();
        String[] archivedKanchoFilesArray = archivedKanchoDirectory.list();
        for (String archivedKanchoFileName: archivedKanchoFilesArray) {
            // The path is built by direct concatenation, so the folder name must end with a
            // separator.
            File archivedKanchoFile = new File(getArchivedKanchoFolderName() + archivedKanchoFileName);
            if (!archivedKanchoFile.delete()) {
                w(LOG_POST, "Failed to delete", archivedKanchoFile.getName());
            }
        }
    }
}
