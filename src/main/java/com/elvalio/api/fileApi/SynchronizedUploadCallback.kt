/*
 * Handles the result of an asynchronous upload call, either passing the parsed JSON to the
 * response client or starting another attempt through
 * OKHttpRequest.makeSynchronizedFileUploadRequest with the same parameters and retryCount plus
 * one. Each retry path first stores a message in the shared OKHttpRequest.uploadErrorReason, and
 * most of them wait 500 ms before retrying. Statuses 106, 109 and 110 may also update the shared
 * API.lastNonce and API.nonceFetchTime before the next attempt.
 */
package com.elvalio.api.fileApi

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

internal class SynchronizedUploadCallback(private val internalRequestParams: InternalRequestParams, private val retryCount: Int, private val responseClient: InternalResponseClient) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Timber.tag("OKHttpRequest").e(e, "Upload failed :")
        try {
            Thread.sleep(500)
        } catch (ignored: Exception) {
        }

        // The reason is stored before the retry call, so the next attempt starts with it already
        // set.
        OKHttpRequest.uploadErrorReason = e.message.toString()
        OKHttpRequest.makeSynchronizedFileUploadRequest(internalRequestParams, retryCount + 1)
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the response on every path, including the early return and each retry below.
        response.use {
            // A non-2xx HTTP status retries at once, without the 500 ms pause that the other retry
            // paths take.
            if (!response.isSuccessful) {
                OKHttpRequest.uploadErrorReason = "Failed response received."
                OKHttpRequest.makeSynchronizedFileUploadRequest(internalRequestParams, retryCount + 1)
                return
            }
            try {
                // With a null body nothing more happens: neither the client callback nor a retry
                // is made.
                response.body?.let { body ->
                    val responseString = body.string()
                    Timber.tag("OKHttpRequest").i("File upload response: $responseString")
                    val decodedResponse = OKHttpRequest.encodeResponseToJson(responseString)
                    val responseJson = JSONObject(decodedResponse)
                    // getInt throws JSONException when status is missing or not an integer, and
                    // that case goes to the retry below.
                    when (responseJson.getInt("status")) {
                        // These statuses refresh the nonce if one is sent and retry the upload
                        106, 109, 110 -> {
                            if (responseJson.has("nonce")) {
                                API.lastNonce = responseJson.getString("nonce")
                                API.nonceFetchTime = System.currentTimeMillis()
                            }
                            try {
                                Thread.sleep(500)
                            } catch (ignored: Exception) {
                            }

                            Timber.tag("OKHttpRequest").w("Upload with response = $decodedResponse retrying again")
                            OKHttpRequest.uploadErrorReason = "Upload failed with response = $decodedResponse"
                            OKHttpRequest.makeSynchronizedFileUploadRequest(internalRequestParams, retryCount + 1)
                        }
                        else -> {
                            // Every other status ends the retry chain here, and the client gets
                            // the JSON serialized again from the parsed object.
                            responseClient.onResponse(responseJson.toString())
                            Timber.tag("OKHttpRequest").i("Uploaded successfully with response = $decodedResponse")
                        }
                    }
                }
            } catch (je: JSONException) {
                // Malformed JSON or a missing status is retried in the same way as a network
                // failure.
                Timber.tag("OKHttpRequest").e(je, "JSONException ")
                try {
                    Thread.sleep(500)
                } catch (ignored: Exception) {
                }

                OKHttpRequest.uploadErrorReason = je.message.toString()
                OKHttpRequest.makeSynchronizedFileUploadRequest(internalRequestParams, retryCount + 1)
            } catch (e: Exception) {
                // Any other exception, including one thrown by encodeResponseToJson or by the
                // client callback, also starts a retry.
                Timber.tag("OKHttpRequest").e(e, "Exception ")
                try {
                    Thread.sleep(500)
                } catch (ignored: Exception) {
                }

                OKHttpRequest.uploadErrorReason = e.message.toString()
                OKHttpRequest.makeSynchronizedFileUploadRequest(internalRequestParams, retryCount + 1)
            }
        }
    }
}
