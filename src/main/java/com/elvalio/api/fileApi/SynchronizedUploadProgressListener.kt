/*
 * Turns upload byte counts into progress for the response client, sending a percentage when the
 * total is known and the raw byte count when total is -1.
 */
package com.elvalio.api.fileApi

import timber.log.Timber

internal class SynchronizedUploadProgressListener(private val responseClient: InternalResponseClient) : OKHttpFileRequestBody.ProgressListener {

    override fun transferred(num: Long, total: Long) {
        try {
            var progress = 0
            if (total != -1L) {
                progress = (100 * num / total).toInt()
                responseClient.onProgress(progress)
            } else {
                // Here progress stays 0, so the debug line logs 0.
                responseClient.onProgress(num.toInt())
            }
            if (FileApi.DEBUG)
                Timber.tag("OKHttpRequest").d("Total: $total Uploaded: $num Progress: $progress")
        } catch (e: Exception) {
            Timber.tag("OKHttpRequest").e(e, "Exception")
        }

    }
}
