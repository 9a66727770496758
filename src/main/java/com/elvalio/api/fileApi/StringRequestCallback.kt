/*
 * Reads an HTTP response as text and hands it to an InternalResponseClient, optionally passed
 * through OKHttpRequest.encodeResponseToJson first. The body is delivered whatever the HTTP status
 * code. Transport failures and body-read errors go to onErrorResponse with the exception only.
 * Conversion or listener failures also pass along the text that was read.
 */
package com.elvalio.api.fileApi

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import timber.log.Timber

class StringRequestCallback internal constructor(
    private val responseListener: InternalResponseClient, private val shouldConvertToJson: Boolean
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        responseListener.onErrorResponse(e)
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            response.use { response ->
                val responseBody =
                    response.body ?: return
                // Trimming chars up to ' ' strips spaces and control characters such as "\r\n"
                // from both ends.
                var actualResponse = responseBody.string().trim { it <= ' ' }
                if (OKHttpRequest.shouldPrintResponse) {
                    Timber.tag("OKHttpRequest").i(actualResponse)
                }
                try {
                    if (shouldConvertToJson) {
                        actualResponse = OKHttpRequest.encodeResponseToJson(actualResponse)
                    }
                    Timber.tag("OKHttpRequest")
                        .i("makeStringRequest okhttp Response :%s", actualResponse.trim { it <= ' ' })
                    // An exception thrown by the listener's own onResponse is caught below and
                    // reported as an error together with the text.
                    responseListener.onResponse(actualResponse.trim { it <= ' ' })
                } catch (e: Exception) {
                    Timber.tag("OKHttpRequest")
                        .w(e, "makeStringRequest Request successful with response = %s", actualResponse)
                    responseListener.onErrorResponse(e, actualResponse)
                }
            }
        } catch (e: Exception) {
            Timber.tag("OKHttpRequest").i(e, "makeStringRequest String req error : ")
            responseListener.onErrorResponse(e)
        }
    }
}
