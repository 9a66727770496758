/*
 * Turns byte counts from OKHttpFileRequestBody into progress for responseClient. With a known
 * total it sends a percentage, so 512 of 2048 bytes gives 25. With a total of -1 it sends the raw
 * byte count instead.
 */
package com.elvalio.api.fileApi

import timber.log.Timber

internal class BillingFileUploadProgressListener(private val responseClient: InternalResponseClient) : OKHttpFileRequestBody.ProgressListener {

    override fun transferred(num: Long, total: Long) {
        try {
            var progress = 0
            if (total != -1L) {
                progress = (num * 100 / total).toInt()
                responseClient.onProgress(progress)
            } else {
                responseClient.onProgress(num.toInt())
            }
            if (FileApi.DEBUG)
                Timber.tag("OKHttpRequest").d("Total: %s Uploaded: %s Progress: %s", total,num,progress)
        } catch (e: Exception) {
            Timber.tag("OKHttpRequest").e(e, "Exception")
        }
    }

}
