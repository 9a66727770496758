/*
 * Handles the OkHttp result of a file upload, retrying through
 * OKHttpRequest.makeSynchronizedFileUploadRequest with retryCount plus one. The body's numeric
 * "status" field decides the outcome. Codes 106, 109 and 110 wait 500 ms and retry, and every
 * other code is delivered to responseClient.onResponse. A non-2xx HTTP status retries at once
 * without the delay. An unparseable body retries after the delay, and other exceptions go to
 * onErrorResponse.
 */
package com.elvalio.api.fileApi

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

class UploadResponseCallback internal constructor(
    private val responseClient: InternalResponseClient,
    private val internalRequestParams: InternalRequestParams,
    private val retryCount: Int
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        responseClient.onErrorResponse(e)
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            if (!response.isSuccessful) {
                // Retry upload request again
                OKHttpRequest.makeSynchronizedFileUploadRequest(internalRequestParams, retryCount + 1)
            } else {
                // With a null body no listener is called.
                try {
                    val body = response.body
                    if (body != null) {
                        val resp = body.string()
                        Timber.tag("OKHttpRequest").i("File upload response: $resp")
                        val stringRes = OKHttpRequest.encodeResponseToJson(resp)
                        val jsonObject = JSONObject(stringRes)
                        // getInt throws JSONException when "status" is missing or not numeric, and
                        // org.json coerces a numeric string such as "106".
                        val responseCode = jsonObject.getInt("status")
                        // For example, status 109 retries, while 0, 1 or 200 are all passed on as
                        // a result.
                        if (responseCode == 106 || responseCode == 109 || responseCode == 110) {
                            try {
                                Thread.sleep(500)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            Timber.tag("OKHttpRequest").w("Upload with response = $stringRes retrying again")
                            // Retrying to upload
                            OKHttpRequest.makeSynchronizedFileUploadRequest(internalRequestParams, retryCount + 1)
                        } else {
                            // The listener gets the reserialized object, not the raw stringRes
                            // text.
                            responseClient.onResponse(jsonObject.toString())
                            Timber.tag("OKHttpRequest").i("Uploaded successfully with response = $stringRes")
                        }
                    }
                } catch (exception: JSONException) {
                    Timber.tag("OKHttpRequest").e(exception, "JSONException ")
                    try {
                        Thread.sleep(500)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    OKHttpRequest.makeSynchronizedFileUploadRequest(internalRequestParams, retryCount + 1)
                } catch (exception: Exception) {
                    Timber.tag("OKHttpRequest").e(exception, "Exception ")
                    responseClient.onErrorResponse(exception)
                }
            }
        }
    }
}
