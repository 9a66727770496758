/*
 * Handles the OkHttp result of a billing file upload, sending data to responseClient or starting a
 * new upload attempt. A transport failure goes straight to onErrorResponse. Three cases wait 500
 * ms and call OKHttpRequest.makeSynchronizedFileUploadRequestKtBilling again with the same params
 * and retryCount plus one: a non-2xx status, a JSON "status" that is not "true", or an unparseable
 * body. Only a "true" status reaches onResponse. The response is closed by use when handling ends.
 */
package com.elvalio.api.fileApi

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

class KtBillingUploadResponseCallback internal constructor(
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
                try {
                    // Blocks the OkHttp callback thread for half a second, and any exception is
                    // swallowed so the retry still runs.
                    Thread.sleep(500)
                } catch (e: Exception) {
                }
                OKHttpRequest.makeSynchronizedFileUploadRequestKtBilling(internalRequestParams, retryCount + 1)
            } else {
                try {
                    val body = response.body
                    // With a null body no listener is called at all.
                    if (body != null) {
                        val resp = body.string()
                        Timber.tag("OKHttpRequest").i("File upload response: $resp")
                        // JSONObject parses the output of encodeResponseToJson, not the raw body
                        // text.
                        val stringRes = OKHttpRequest.encodeResponseToJson(resp)
                        val jsonObject = JSONObject(stringRes)
                        // getString throws JSONException when "status" is missing, which sends
                        // control to the retry branch below rather than to the error listener.
                        val status: String = jsonObject.getString("status")
                        // The match ignores case, so "TRUE" counts as success while "false" or "1"
                        // triggers another attempt.
                        if (status.equals("true", ignoreCase = true).not()) {
                            try {
                                Thread.sleep(500)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            Timber.tag("OKHttpRequest").w("Upload with response = $stringRes retrying again")
                            // Retrying to upload
                            OKHttpRequest.makeSynchronizedFileUploadRequestKtBilling(internalRequestParams, retryCount + 1)
                        } else {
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
                    OKHttpRequest.makeSynchronizedFileUploadRequestKtBilling(internalRequestParams, retryCount + 1)
                } catch (exception: Exception) {
                    Timber.tag("OKHttpRequest").e(exception, "Exception ")
                    responseClient.onErrorResponse(exception)
                }
            }
        }
    }
}
