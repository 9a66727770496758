/*
 * Handles the result of a billing file upload. A transport failure, a non-2xx reply, a reply whose
 * status is not "true", or an unparsable reply each pause 500 ms and then call
 * makeSynchronizedFileUploadRequestKtBilling with the same parameters and retryCount plus one.
 * Only a status of "true", in any letter case, reaches responseClient.onResponse. Only an
 * exception other than JSONException reaches onErrorResponse.
 */
package com.elvalio.api.fileApi

import com.elvalio.api.fileApi.OKHttpRequest.Companion.encodeResponseToJson
import com.elvalio.api.fileApi.OKHttpRequest.Companion.makeSynchronizedFileUploadRequestKtBilling
import com.elvalio.api.fileApi.OKHttpRequest.Companion.sanitizeException
import timber.log.Timber
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * retryCount is never changed here. Each retry passes it on plus one, so the count grows across
 * the chain of callbacks.
 */
internal class BillingFileUploadCallback(private val internalRequestParams: InternalRequestParams, private val retryCount: Int, private val responseClient: InternalResponseClient) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Timber.tag("OKHttpRequest").e(e, "Upload failed :")
        try {
            // The sleep blocks the thread running this callback for 500 ms. An interrupt is
            // swallowed and the retry still happens.
            Thread.sleep(500)
        } catch (e1: Exception) {
        }
        makeSynchronizedFileUploadRequestKtBilling(internalRequestParams, retryCount + 1)
    }

    override fun onResponse(call: Call, response: Response) {

        // use closes the response on every path, including the early return after a retry.
        response.use {

            if (!response.isSuccessful) {
                try {
                    Thread.sleep(500)
                } catch (e1: Exception) {
                }
                makeSynchronizedFileUploadRequestKtBilling(internalRequestParams, retryCount + 1)
                return
            }
            try {


                // With a null body, neither responseClient method is called.
                response.body?.also {
                    val resp = it.string()
                    Timber.tag("OKHttpRequest").i("File upload response: $resp")

                    val response = encodeResponseToJson(resp)
                    val obj = JSONObject(response)
                    // A reply with no status key makes getString throw JSONException, which leads
                    // to the retry in that catch.
                    val status = obj.getString("status")
                    if (status.equals("true", ignoreCase = true)) {
                        responseClient.onResponse(obj.toString())
                        Timber.tag("OKHttpRequest").i("Uploaded successfully with response = %s", response)
                    } else {

                        try {
                            Thread.sleep(500)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        Timber.tag("OKHttpRequest").w("Upload with response = %s retrying again", response)
                        makeSynchronizedFileUploadRequestKtBilling(internalRequestParams, retryCount + 1)
                    }
                }
            } catch (exception: JSONException) {
                Timber.tag("OKHttpRequest").e(exception, "JSONException ")
                try {
                    Thread.sleep(500)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                makeSynchronizedFileUploadRequestKtBilling(internalRequestParams, retryCount + 1)

            } catch (exception: Exception) {
                // This path also covers errors while reading the body, which are reported rather
                // than retried.
                Timber.tag("OKHttpRequest").e(exception, "Exception ")

                responseClient.onErrorResponse(sanitizeException(exception))
            }
        }
    }
}
