/*
 * Stand-in for the LightCompressor library's video compressor, which no registry here serves.
 * It does not transcode: it copies the source video to destPath and reports onStart, then
 * onSuccess, or onFailure with the reason when the copy fails.
 */
package com.abedelazizshe.lightcompressorlibrary

import android.content.Context
import android.net.Uri
import java.io.File

/**
 * Mimics the compressor's callbacks with a plain file copy, unlike the library, which transcodes
 * using the quality; here quality and both flags are ignored and onProgress is never called.
 */
enum class VideoQuality {
    MEDIUM
}

interface CompressionListener {
    fun onStart()
    fun onSuccess()
    fun onFailure(failureMessage: String)
    fun onProgress(percent: Float)
    fun onCancelled()
}

object VideoCompressor {
    @JvmStatic
    fun start(
        context: Context?,
        srcUri: Uri?,
        srcPath: String?,
        destPath: String,
        listener: CompressionListener,
        quality: VideoQuality,
        isMinBitRateEnabled: Boolean,
        keepOriginalResolution: Boolean
    ) {
        listener.onStart()
        try {
            File(srcPath ?: srcUri?.path ?: "").copyTo(File(destPath), overwrite = true)
        } catch (e: Exception) {
            listener.onFailure(e.message ?: e.toString())
            return
        }
        listener.onSuccess()
    }
}
