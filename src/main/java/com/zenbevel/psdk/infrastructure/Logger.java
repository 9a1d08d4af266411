package com.zenbevel.psdk.infrastructure;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * All logging should be done through this class.
 * The logger will actually log to both the Android log and a persistent file.
 * Note that if the platform tries to react to errors that it logs, it will likely
 * be in an infinite loop!
 */
public class Logger {

    /*-----------------------------------------------------------------------*
    |-- constants --------------------------------------------------------- |
    *-----------------------------------------------------------------------*/

    /** The maximum size of a log file, in bytes. */
    private static final int MAX_LOG_FILE_SIZE = 1024 * 1024;
    /** The number of log files to retain. Some of them will be empty, but that's okay. */
    private static final int NUM_LOG_FILES = 5;
    /** The number of writes to perform between checking to see if the log file has exceeded its maximum size. This will reduce disk I/O slightly. */
    private static final int NUM_WRITES_PER_BATCH = 100;
    /** The root folder where all the log files will be stored. */
    private static final String LOGS_FOLDER = "logs";
    /** The password that will be used to ZIP up the logs. */
    private static final String ZIP_FILE_PASSWORD = "ZIP_PASSWORD_PLACEHOLDER";

    /*-----------------------------------------------------------------------*
    |-- singleton interface ----------------------------------------------- |
    *-----------------------------------------------------------------------*/

    private static Logger instance;

    /**
     * The only instance is created by initialize, so write and getLogsAsZipAttachment fail with a
     * null instance until initialize has run.
     */
    private Logger() {

    }

    /**
     * Initialize the logger for use.
     * @param activityContext               the activity context with which the logger can be initialized.
     */
    public static void initialize(Context activityContext) {
        // Each call replaces the previous instance, so the discovered log number and write counter
        // start over.
        instance = new Logger();
        instance.context = activityContext;
        // Finds or creates the current log file before the first write; without it writeToLogFile
        // drops every message because currentLogFile is null.
        instance.updateCurrentLogFile();
    }

    /*-----------------------------------------------------------------------*
    |-- properties -------------------------------------------------------- |
    *-----------------------------------------------------------------------*/

    /** The Context object in which the Activity lives. */
    private Context context;
    /** The current log file number being used. */
    private int currentLogNumber = -1;
    /** The current log file filename being used. Will always have a value (once the logger is initialized properly). */
    private String currentLogFile = null;
    /** The number of times we will write before we get a notification to check the log size. */
    private int writesUntilRollover = -1;

    /*-----------------------------------------------------------------------*
    |-- private methods --------------------------------------------------- |
    *-----------------------------------------------------------------------*/

    /**
     * Get the filename for the given log number.
     * @param logNumber                     the log number.
     * @return                              the filename for the log number.
     */
    private String getLogFileName (int logNumber) {
        return "platform_log_" + logNumber + ".txt";
    }

    /**
     * Get the full path to where the file shall be located.
     * @param logFileName                   the logfile name.
     * @return                              the full path to where it should be located on the filesystem.
     */
    private static String pathTo ( String logFileName ) {
        return LOGS_FOLDER + File.separator + logFileName;
    }

    /**
     * Update the current log file to the correct file if there is a new one.
     */
    private void updateCurrentLogFile()
    {
        synchronized ( this ) {
            //find the latest log file
            if (currentLogFile == null) {
                // Discovery stops at the first missing number and only checks 1 to NUM_LOG_FILES -
                // 1, so with files 1 to 5 present it resumes at 4, and a gap such as 1, 2, 4
                // resumes at 2.
                for (int i = 1; i < NUM_LOG_FILES; i++) {
                    String thisLogFile = getLogFileName(i);
                    String thisLogFilePath = pathTo(thisLogFile);
                    AppFilesystem.PathContentsType type = AppFilesystem.getInstance().getContentsOfPathInExternalStorage(thisLogFilePath);
                    // A missing file ends the scan, so later numbers are never considered even if
                    // they exist.
                    if (type == AppFilesystem.PathContentsType.DOES_NOT_EXIST) break;

                    //if we got here, then the loop should continue and we should note this current file number
                    currentLogNumber = i;
                    currentLogFile = thisLogFile;
                }
            }

            //if we couldn't find the log file, then we must not have any log files
            if ( null == currentLogFile ) {
                //create the first file
                currentLogNumber = 1;
                currentLogFile = getLogFileName(currentLogNumber);
                // After opening the first file the method returns here, so writesUntilRollover is
                // left at its previous value; from the initial -1 the first write drives it to -2
                // and triggers another check.
                AppFilesystem.getInstance().openFilePersistentlyForWritingInExternalStorage(pathTo(currentLogFile));
                return;
            }
            //see if our log file is too big
            else if (AppFilesystem.getInstance().getFileSizeInExternalStorage(pathTo(currentLogFile)) > MAX_LOG_FILE_SIZE) {
                // The file is closed before any delete or rename so that the renamed or removed
                // file is not held open.
                AppFilesystem.getInstance().closeFileInExternalStorage(pathTo(currentLogFile));
                currentLogNumber += 1;

                //if we reached the end of the number of the log files being retained...
                if (currentLogNumber > NUM_LOG_FILES) {
                    //delete the first one
                    String oldestLogFile = getLogFileName(1);
                    // Deleting file 1 first frees its name, so renaming 2 to 1, then 3 to 2, and
                    // so on never overwrites a remaining log.
                    AppFilesystem.getInstance().deleteFromExternalStorage(pathTo(oldestLogFile));

                    //rename all the files to one number less
                    for (int i = 2; i <= NUM_LOG_FILES; i++) {
                        String oldName = getLogFileName(i);
                        String newName = getLogFileName(i - 1);
                        AppFilesystem.getInstance().renameFileInExternalStorage(pathTo(oldName), pathTo(newName));
                    }

                    //recalculate what the new log number is
                    currentLogNumber -= 1;
                }

                currentLogFile = getLogFileName(currentLogNumber);
                AppFilesystem.getInstance().openFilePersistentlyForWritingInExternalStorage(pathTo(currentLogFile));
            }

            //reset the number of writes until the next rollover
            writesUntilRollover = NUM_WRITES_PER_BATCH;
        }
    }

    /**
     * Get the log tag from the name of the calling class.
     * @return      the tag to log with.
     */
    private static String getLogTag() {
        // The stack holds this thread's frames, so the first frame from the package that is not
        // Logger is taken as the caller.
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        for (StackTraceElement element : elements) {
            // Any class name ending in "Logger" is skipped, not only this class.
            if (element.getClassName().startsWith("com.zenbevel") && !element.getClassName().endsWith("Logger")) {
                String tag = element.getClassName();
                int dotIndex = tag.lastIndexOf(".");
                // Keeps only the simple class name: "com.zenbevel.psdk.Foo" becomes
                // "Java:Foo".
                if (dotIndex > -1 && dotIndex < tag.length()) tag = tag.substring(dotIndex + 1);
                tag = "Java:" + tag;
                return tag;
            }
        }

        return "Java:Unknown";
    }

    /*-----------------------------------------------------------------------*
    |-- public methods ---------------------------------------------------- |
    *-----------------------------------------------------------------------*/

    /**
     * Write a standard message out to the log file.
     * @param message                   the message to log.
     */
    public static void write ( String message ) {
        Log.d(getLogTag(), message);
        instance.writeToLogFile(message);
    }

    /**
     * Write an exception message out to the log file.
     * @param message                   the message to include in the exception description.
     * @param ex                        the exception that is being logged.
     */
    public static void write ( String message, Throwable ex ) {
        Log.d(getLogTag(), message, ex);
        instance.writeToLogFile(message, ex);
    }

    /**
     * Write the specified object to the current log file.
     * @param message                   the object to log.
     */
    private void writeToLogFile(String message) {
        // This check is outside the lock, so a write racing with initialization can be skipped
        // silently.
        if (null == currentLogFile) return; //don't write to the log file if we don't have a current log file.

        synchronized ( this ) {
            AppFilesystem.getInstance().writeLineToFileInExternalStorage(pathTo(currentLogFile), message);

            writesUntilRollover -= 1;
            // Runs while holding the same lock, which updateCurrentLogFile takes again; Java locks
            // are reentrant so this does not deadlock.
            if (writesUntilRollover <= 0) updateCurrentLogFile();
        }
    }

    private void writeToLogFile(String message, Throwable ex) {
        writeToLogFile(message + "\n" + formatExceptionForLogOutput(ex));
    }

    /**
     * Format an exception for log output.
     * @param ex                    the exception to format.
     * @return                      the log-output-formatted exception.
     */
    public String formatExceptionForLogOutput(Throwable ex) {
        StringBuilder b = new StringBuilder();

        // The chain is capped at five entries, so deeper causes do not appear in the output.
        List<Throwable> exceptions = unrollException(ex);

        for (int i = 0; i < exceptions.size(); i++) {
            Throwable t = exceptions.get(i);
            // Every entry after the first is printed as the cause of the one before it, matching
            // the order built by unrollException.
            if (i != 0) b.append("Caused by:\n");

            b.append(t.getClass().getCanonicalName()).append(": ").append(t.getMessage()).append("\n");
            for (StackTraceElement e : t.getStackTrace()) {
                b.append("   ").append(e.toString()).append("\n");
            }
        }

        return b.toString();
    }

    /**
     * Unroll an exception into a collection.
     * @param t                 the exception to unroll.
     * @return                  a collection of all the nested and root exceptions.
     */
    private List<Throwable> unrollException(Throwable t) {
        List<Throwable> ts = new ArrayList<>();

        // At most five throwables are collected, which also stops cause chains that loop longer
        // than the contains check catches.
        for (int i = 0; i < 5; i++) {
            ts.add(t);

            //unwrap this exception into other possible exceptions
            if (t instanceof InvocationTargetException) {
                InvocationTargetException invocationTargetException = (InvocationTargetException)t;
                // The target of an InvocationTargetException is followed in place of getCause,
                // skipping the wrapper's own cause.
                if (invocationTargetException.getTargetException() != null) {
                    t = invocationTargetException.getTargetException();
                    continue;
                }
            }

            if (t.getCause() == null) break;
            else if (ts.contains(t.getCause())) break;
            else t = t.getCause();
        }

        return ts;
    }

    /**
     * Get a ZIP file of all of the logs and return a URI that can be attached in an email as an attachment.
     * @return      the URI of the ZIP file, or NULL the log archive could not be built.
     */
    public static Uri getLogsAsZipAttachment() {
        // Holding the logger's lock keeps writes and rollover from renaming files while they are
        // collected and zipped.
        synchronized (instance) {
            String zipFilePath = pathTo("platform_log_m1-a.zip");
            // Any earlier archive is removed first so the new archive does not reuse stale
            // contents.
            AppFilesystem.getInstance().deleteFromExternalStorage(zipFilePath);

            List<String> allLogFilesThatShouldExist = new ArrayList<>();
            // Only numbers up to the current log are included, and numbers whose file is missing
            // are skipped.
            for (int i = 1; i <= instance.currentLogNumber; i++) {
                String logFile = instance.getLogFileName(i);
                String logFilePath = pathTo(logFile);
                AppFilesystem.PathContentsType contentsType = AppFilesystem.getInstance().getContentsOfPathInExternalStorage(logFilePath);
                if (contentsType.equals(AppFilesystem.PathContentsType.DOES_NOT_EXIST)) continue;
                allLogFilesThatShouldExist.add(logFilePath);
            }

            File zipFile = AppFilesystem.getInstance().zipUpFilesInExternalStorage(allLogFilesThatShouldExist, zipFilePath, ZIP_FILE_PASSWORD);
            if (null == zipFile) return null;
            else {
                // The authority is the package name plus ".provider" and must match the
                // FileProvider declared for the app, or getUriForFile throws.
                return FileProvider.getUriForFile(instance.context, instance.context.getApplicationContext().getPackageName() + ".provider", zipFile);
            }
        }
    }
}
