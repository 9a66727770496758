/*
 * Starts a VideoCompressor job that reads newUploadingFile through a file Uri and writes to
 * compressedFile's absolute path, with the outcome routed through compressVideoListener to
 * compressionCompleteListener.
 */
package com.elvalio.api.fileApi.imageProcessors

import android.content.Context
import android.net.Uri

import com.abedelazizshe.lightcompressorlibrary.VideoCompressor

import java.io.File

internal fun compressFileWithVideoCompressor(
    applicationContext: Context, newUploadingFile: File,
    filePath: String, compressedFile: File,
    compressionCompleteListener: CompressionCompleteListener, uploadingFile: File
) {
    // Quality comes from ImageVideoCompressUtilKt.videoQuality, while the two trailing booleans
    // are passed to VideoCompressor.start as fixed values.
    VideoCompressor.start(
        applicationContext,
        Uri.fromFile(newUploadingFile), filePath, compressedFile.absolutePath,
        compressVideoListener(
            newUploadingFile,
            compressionCompleteListener,
            uploadingFile,
            compressedFile
        ), ImageVideoCompressUtilKt.videoQuality,
        true, false
    )
}
