/*
 * Reports upload progress to the response client: a percentage when the total is known, otherwise
 * the raw byte count, and any exception is logged instead of thrown.
 */
package com.elvalio.api.fileApi

import timber.log.Timber

internal class SynchronizedBillingUploadProgressListener(private val responseClient: InternalResponseClient) : OKHttpFileRequestBody.ProgressListener {

    override fun transferred(num: Long, total: Long) {
        try {
            var progress = 0
            if (total != -1L) {
                // Multiplying before dividing keeps the integer result exact, so 50 of 200 bytes
                // gives 5000 / 200 = 25.
                progress = (100 * num / total).toInt()
                responseClient.onProgress(progress)
            } else {
                responseClient.onProgress(num.toInt())
            }

            if (FileApi.DEBUG) {
                Timber.tag("OKHttpRequest").d("Total: $total Uploaded: $num Progress: $progress")
            }

        } catch (e: Exception) {
            Timber.tag("OKHttpRequest").e(e, "Exception")
        }

    }

}
