/*
 * Delivers a plain request's reply body to responseListener as trimmed text, optionally passed
 * through encodeResponseToJson first. Transport failures and errors reading the body go to
 * onErrorResponse with the sanitized exception alone. A failed conversion also passes along the
 * raw text.
 */
package com.elvalio.api.fileApi

import com.elvalio.api.fileApi.OKHttpRequest.Companion.encodeResponseToJson
import com.elvalio.api.fileApi.OKHttpRequest.Companion.sanitizeException
import com.elvalio.api.fileApi.OKHttpRequest.Companion.shouldPrintResponse
import timber.log.Timber
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

internal class StringResponseCallback(private val responseListener: InternalResponseClient,
                                      private val shouldConvertToJson: Boolean) :
        Callback {

    override fun onFailure(call: Call, e: IOException) {
        responseListener.onErrorResponse(sanitizeException(e))
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            response.use {
                // A null body produces no callback at all.
                response.body?.let { body ->
                    var responseStringData = body.string().trim { it <= ' ' }
                    // shouldPrintResponse guards only this raw log; the log after conversion is
                    // written regardless.
                    if (shouldPrintResponse) Timber.tag("OKHttpRequest").i(responseStringData)
                    try {
                        if (shouldConvertToJson)
                            // The text is trimmed of leading and trailing spaces and control
                            // characters (anything at or below U+0020) before and after this
                            // conversion.
                            responseStringData = encodeResponseToJson(responseStringData)
                        Timber.tag("OKHttpRequest").i("makeStringRequest okhttp Response :%s", responseStringData.trim { it <= ' ' })
                        responseListener.onResponse(responseStringData.trim { it <= ' ' })
                    } catch (e: Exception) {
                        Timber.tag("OKHttpRequest").w(e, "makeStringRequest Request successful with response = %s", responseStringData)
                        responseListener.onErrorResponse(sanitizeException(e), responseStringData)

                    }
                }
            }
        } catch (e: Exception) {
            Timber.tag("OKHttpRequest").i(e, "makeStringRequest String req error : ")
            responseListener.onErrorResponse(sanitizeException(e))
        }
    }
}
