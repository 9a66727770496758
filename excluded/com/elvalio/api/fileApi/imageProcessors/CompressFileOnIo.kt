/*
 * Runs compressVideoInBackground on Dispatchers.IO and suspends the caller until that call
 * returns.
 */
package com.elvalio.api.fileApi.imageProcessors

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun compressFileOnIo(
    uploadingFile: File,
    compressionCompleteListener: CompressionCompleteListener,
    tempFileDirectory: File
) {
    // The caller's own dispatcher is never used for the compression work.
    withContext(Dispatchers.IO) {
        compressVideoInBackground(uploadingFile, compressionCompleteListener, tempFileDirectory)
    }
}
