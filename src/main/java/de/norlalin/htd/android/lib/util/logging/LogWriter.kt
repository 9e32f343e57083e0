package de.norlalin.htd.android.lib.util.logging

import de.norlalin.htd.android.lib.config.AppConfig
import de.norlalin.htd.android.lib.util.AppContextHolder
import de.norlalin.htd.android.lib.util.AppSettings
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.util.Date

object LogWriter {

    private var enabledInConfig: Boolean
    private var loggingEnabled: Boolean
    private var logFolderPath: String
    /**
     * One file per process. Its name is the Date's text at first use, so every writeLog in this
     * run appends to the same file.
     */
    private var logFilePath: String

    /**
     * Runs once, on first use. The config flag is read only here, so later config changes are not
     * seen.
     */
    init {
        // get the app context
        val appContext = AppContextHolder.getContext()
        enabledInConfig = AppConfig.getInstance(appContext).isSaveLogsEnabled
        loggingEnabled = AppSettings.isLogToFile()
        // initialize the log folder path
        logFolderPath = appContext.cacheDir.absolutePath + File.separator + "Logs"
        // initialize the log file path with current time and date
        logFilePath = logFolderPath + File.separator + "${Date()}.log"
        // create the log folder for initialization
        val folder = File(logFolderPath)
        if (!folder.exists()) {
            folder.mkdirs()
        }
    }

    fun setLoggingEnabled(enabled: Boolean) {
        loggingEnabled = enabled
    }

    fun isLoggingEnabled(): Boolean {
        // Both the user switch and the config flag must allow logging.
        return loggingEnabled && enabledInConfig
    }

    // function that writes a given String to the log file if logging is enabled
    fun writeLog(data: String) {

        if (isLoggingEnabled()) {
            try {
                val file = File(logFilePath)
                // Opened in append mode, so each call adds one line and creates the file if it is
                // absent. I/O errors are printed, not thrown, so the caller never fails.
                val stream = FileOutputStream(file, true)
                val writer = OutputStreamWriter(stream)
                writer.use {
                    writer.write("${Date()} $data \n")
                    writer.flush()
                }
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * List all saved log files
     */
    fun listLogFiles(): ArrayList<File> {
        val folder = File(logFolderPath)
        // The files are copied into a new ArrayList, so callers can remove entries from it. A
        // folder the system has removed lists no files.
        return ArrayList(folder.listFiles()?.asList() ?: emptyList())
    }

}
