/*
 * Handles the result of a general file upload and retries by calling
 * makeSynchronizedFileUploadRequest with retryCount plus one. Before each retry it writes a
 * message into the shared uploadErrorReason. Statuses 106, 109 and 110 also refresh API.lastNonce
 * and API.nonceFetchTime when the reply carries a nonce. Any other numeric status counts as done
 * and goes to responseClient.onResponse. Every exception leads to a retry, and onErrorResponse is
 * never called here.
 */
package com.elvalio.api.fileApi

import com.elvalio.api.fileApi.OKHttpRequest.Companion.encodeResponseToJson
import com.elvalio.api.fileApi.OKHttpRequest.Companion.makeSynchronizedFileUploadRequest
import com.elvalio.api.fileApi.OKHttpRequest.Companion.sanitizeException
import com.elvalio.api.fileApi.OKHttpRequest.Companion.uploadErrorReason
import timber.log.Timber
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

internal class FileUploadCallback(private val internalRequestParams: InternalRequestParams, private val retryCount: Int, private val responseClient: InternalResponseClient) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Timber.tag("OKHttpRequest").e(e, "Upload failed :")
        try {
            Thread.sleep(500)
        } catch (e1: Exception) {
        }

        // A null exception message is stored as the text "null" through toString.
        uploadErrorReason = sanitizeException(e).message.toString()
        makeSynchronizedFileUploadRequest(internalRequestParams, retryCount + 1)
    }

    override fun onResponse(call: Call, response: Response) {

        response.use {

            // A non-2xx reply retries at once, without the 500 ms pause the other paths use.
            if (!response.isSuccessful) {

                uploadErrorReason = "Failed response received."
                makeSynchronizedFileUploadRequest(internalRequestParams, retryCount + 1)
                return
            }


            try {

                response.body?.also {
                    val resp = it.string()
                    Timber.tag("OKHttpRequest").i("File upload response: $resp")

                    val response = encodeResponseToJson(resp)
                    val obj = JSONObject(response)
                    // getInt throws JSONException when status is missing or not numeric, which
                    // sends control to the retry in that catch. For example, "status":"ok"
                    // retries, while "status":200 is treated as success.
                    when (obj.getInt("status")) {

                        // nonce-related statuses: refresh the stored nonce if given and retry
                        106, 109, 110 -> {

                            if(obj.has("nonce")) {
                                // Both values are updated together. Without a nonce key the old
                                // values stay, and the retry still happens.
                                API.lastNonce = obj.getString("nonce")
                                API.nonceFetchTime = System.currentTimeMillis()
                            }

                            try {
                                Thread.sleep(500)
                            } catch (e: Exception) {
                            }

                            Timber.tag("OKHttpRequest").w("Upload with response = %s retrying again", response)
                            uploadErrorReason = "Upload failed with response = $response"
                            makeSynchronizedFileUploadRequest(internalRequestParams, retryCount + 1)
                        }
                        else -> {
                            // Any status other than the three above passes the whole parsed object
                            // on as text.
                            responseClient.onResponse(obj.toString())
                            Timber.tag("OKHttpRequest").i("Uploaded successfully with response = %s", response)
                        }
                    }
                }
            } catch (exception: JSONException) {
                Timber.tag("OKHttpRequest").e(exception, "JSONException ")
                try {
                    Thread.sleep(500)
                } catch (e: Exception) {
                }
                uploadErrorReason = exception.message.toString()
                makeSynchronizedFileUploadRequest(internalRequestParams, retryCount + 1)

            } catch (exception: Exception) {
                // This includes errors while reading the body, which retry rather than being
                // reported.
                Timber.tag("OKHttpRequest").e(exception, "Exception ")
                try {
                    Thread.sleep(500)
                } catch (e: Exception) {
                }
               uploadErrorReason = exception.message.toString()
                makeSynchronizedFileUploadRequest(internalRequestParams, retryCount + 1)
            }
        }
    }
}
