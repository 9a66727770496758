package com.elvalio.api.fileApi

import android.content.Context
import timber.log.Timber
import java.io.File

/**
 * Nothing is cached; every call checks for the directory and creates it if needed.
 */
object FilePathProvider {
    /**
     * Retrieves the `files` directory within the app's internal storage directory.
     * If the directory does not exist, it will be created.
     *
     * This directory is stored in `/data/data/<package-name>/files/app/files`.
     *
     * @param context The application context, or null (will return null if context is null)
     * @return The path to the `files` directory, or null if context is null or directory creation fails
     */
    fun getFilesDirectory(context: Context?): File? {

        //check if context is null
        if (context == null) {
            Timber.tag("FileApi").e("FilePathProvider error: Context must not be null")
            // Callers must handle null; it means no directory is available.
            return null
        }

        // Build the path for the 'app/files' directory
        val directoryName = "app${File.separator}files"
        // Check if the directory exists, if not, create it
        val directory = File(context.filesDir, directoryName)

        if (!directory.exists()) {
            // mkdirs also creates the intermediate "app" folder; a false result returns null.
            if (!directory.mkdirs()) {
                Timber.tag("FileApi").e("FilePathProvider error: Failed to create directory: ${directory.absolutePath}")
                return null
            }
        }

        // Return the path
        return directory
    }
}
