/*
 * Turns the outcome of an asynchronous OkHttp call into success or failure calls on the builder's
 * listener, logging each step under the builder's tag. Transport errors go straight to onFailure.
 * Non-success status codes become a message, with custom messages checked first. A successful body
 * is read once as a string and converted according to classType, and conversion errors are
 * reported as failures rather than thrown.
 */
package com.elvalio.api.fileApi

import com.google.gson.Gson
import timber.log.Timber
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * classType picks the conversion: String, JSONObject and JSONArray are built directly, and any
 * other class goes through Gson.
 */
class ResponseCallback(
    private val builder: ApiRequestBuilder<Any?>,
    private val classType: Class<*>)
    : Callback {
    /**
     * Called when no HTTP response arrived at all; the IOException is passed on unchanged.
     */
    override fun onFailure(call: Call, e: IOException) {
        Timber.tag(builder.TAG).e("onFailure error: ${e.message}")
        builder.callback?.onFailure(e)
    }

    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) {
            // An entry in customErrorMessages for the code wins over the built-in text; for
            // example, a 404 with no custom entry gives the Not Found message, while 418 gives
            // "Error response from server: 418".
            val errorMessage = builder.customErrorMessages?.get(response.code) ?: when (response.code) {
                400 -> "Bad Request: The server could not understand the request"
                401 -> "Unauthorized: Access is denied due to invalid credentials"
                403 -> "Forbidden: You do not have permission to access the resource"
                404 -> "Not Found: The requested resource could not be found"
                500 -> "Internal Server Error: Something went wrong on the server"
                502 -> "Bad Gateway: Invalid response from the upstream server"
                503 -> "Service Unavailable: The server is currently unavailable"
                else -> "Error response from server: ${response.code}"
            }
            Timber.tag(builder.TAG).e(errorMessage)
            response.close()
            builder.callback?.onFailure(Exception(errorMessage))
            // Returning here keeps error responses from reaching the parsing path; their body is
            // closed unread.
            return
        }
        // The fallback also runs when a body was read but no callback is set
        response.body?.let { body ->
            val responseBody = body.string()
            // string() above consumes the body, so it can be read only once; every branch below
            // works from this copy.
            Timber.tag(builder.TAG).d("responseBody: $responseBody")
            try {
                Timber.tag(builder.TAG).d("classType: $classType")
                when {
                    classType == String::class.java -> {
                        builder.callback?.onSuccess(responseBody)
                    }
                    classType == JSONObject::class.java -> {
                        builder.callback?.onSuccess(JSONObject(responseBody))
                    }
                    classType == JSONArray::class.java -> {
                        builder.callback?.onSuccess(JSONArray(responseBody))
                    }
                    else -> {
                        // Each call uses a new Gson instance; malformed JSON throws into the catch
                        // below, as do JSONObject and JSONArray parse errors.
                        val result = Gson().fromJson(responseBody, classType)
                        Timber.tag(builder.TAG).d("result: $result")
                        builder.callback?.onSuccess(result)
                    }
                }
            } catch (e: Exception) {
                Timber.tag(builder.TAG).e("onResponse error: ${e.message}")
                builder.callback?.onFailure(e)
            }
        } ?: run {
            Timber.tag(builder.TAG).e("onResponse error: Empty Response")
            builder.callback?.onFailure(Exception("Empty response found"))
        }
    }
}
