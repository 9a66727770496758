/*
 * A fluent builder gathers URL, endpoint, parameters, headers, method and timeouts, and execute
 * turns them into an OkHttp call on an IO coroutine. The URL falls back to a configured base URL
 * and gets the endpoint appended. Parameters then go into a query string for GET, a form body for
 * POST, or a JSON body for POST_JSON_BODY. The response body is converted to the requested class
 * and passed to the ApiCallback off the main thread. Setters must be called before execute, and
 * cancel only reaches the call that execute has stored.
 */
package com.elvalio.api.fileApi

import android.content.Context
import android.webkit.URLUtil
import com.google.gson.Gson
import com.google.gson.JsonObject
import timber.log.Timber
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class ApiRequestBuilder<T> {
    val TAG = "OKHttpRequest ApiRequestBuilder"

    /**
     * Stays null until execute builds the request, so a cancel before that point has nothing to
     * cancel.
     */
    private var call: Call? = null
    private var context: Context? = null
    private var url = ""
    private var endpoint = ""
    /**
     * Shared by all three body modes, and a repeated key replaces the earlier value.
     */
    private var params: JsonObject = JsonObject()
    /**
     * A repeated key replaces the earlier value, and execute also writes the auth token into this
     * map.
     */
    private var headers: MutableMap<String, String> = mutableMapOf()
    private var httpMethod = HttpMethod.POST

    private var readTimeout: Long = 60L    //timeout for reading the response, in seconds
    private var connectTimeout: Long = 10L   //timeout for establishing the connection, in seconds

    internal var callback: ApiCallback<T>? = null
    /**
     * Keyed by HTTP status code and checked before the built-in messages, so an entry for 404
     * replaces the default Not Found text.
     */
    internal var customErrorMessages: Map<Int, String>? = null

    fun setUrl(url: String): ApiRequestBuilder<T> {
        this.url = url
        return this
    }

    fun setEndpoint(endpoint: String): ApiRequestBuilder<T> {
        this.endpoint = endpoint
        return this
    }

    fun setReadTimeout(readTimeout: Long): ApiRequestBuilder<T> {
        this.readTimeout = readTimeout
        return this
    }

    fun setConnectTimeout(connectTimeout: Long): ApiRequestBuilder<T> {
        this.connectTimeout = connectTimeout
        return this
    }

    fun setContext(context: Context?): ApiRequestBuilder<T> {
        this.context = context
        return this
    }

    fun setCallback(callback: ApiCallback<T>): ApiRequestBuilder<T> {
        this.callback = callback
        return this
    }

    fun setCustomErrorMessages(customErrorMessages: Map<Int, String>): ApiRequestBuilder<T> {
        this.customErrorMessages = customErrorMessages
        return this
    }

    fun addParam(key: String, value: Char): ApiRequestBuilder<T> {
        this.params.addProperty(key, value)
        return this
    }

    fun addParam(key: String, value: String): ApiRequestBuilder<T> {
        this.params.addProperty(key, value)
        return this
    }

    /**
     * In a query string or form body the number is sent as its text, for example 5 becomes "5",
     * while POST_JSON_BODY keeps it as a JSON number.
     */
    fun addParam(key: String, value: Number): ApiRequestBuilder<T> {
        this.params.addProperty(key, value)
        return this
    }

    fun addParam(key: String, value: Boolean): ApiRequestBuilder<T> {
        this.params.addProperty(key, value)
        return this
    }

    fun addHeader(key: String, value: String): ApiRequestBuilder<T> {
        headers[key] = value
        return this
    }

    fun setHttpMethod(httpMethod: HttpMethod): ApiRequestBuilder<T> {
        this.httpMethod = httpMethod
        return this
    }

    /**
     * Returns at once, and the result arrives only through the callback. classType picks the
     * conversion: the raw string, an org.json object or array, or Gson for any other class.
     */
    fun execute(classType: Class<T>) {
        CoroutineScope(Dispatchers.IO).launch {

            // fall back to the configured base url
            if (this@ApiRequestBuilder.url.isEmpty()) {
                // A non-empty KtFileApi.baseUrl wins, otherwise FileApi.baseUrl is used.
                this@ApiRequestBuilder.url = KtFileApi.baseUrl?.takeIf { it.isNotEmpty() } ?: FileApi.baseUrl
                Timber.tag(TAG).d("prepare base url: ${this@ApiRequestBuilder.url}")
            }

            if (this@ApiRequestBuilder.endpoint.isNotEmpty() && !this@ApiRequestBuilder.url.contains(
                    this@ApiRequestBuilder.endpoint
                )
            ) {
                val url = this@ApiRequestBuilder.url.trimEnd('/') // Remove any trailing slashes from the domain
                val endpoint = this@ApiRequestBuilder.endpoint.trimStart('/')
                    .trimEnd('/') // Remove leading and trailing slashes from the endpoint

                this@ApiRequestBuilder.url = "$url/$endpoint"
                Timber.tag(TAG).d("prepare url with endpoint: ${this@ApiRequestBuilder.url}")
            }


            // An invalid URL is reported through the callback, and nothing is sent.
            if (!URLUtil.isValidUrl(this@ApiRequestBuilder.url)) {
                Timber.tag(TAG).e("URL is not valid: ${this@ApiRequestBuilder.url}")
                this@ApiRequestBuilder.callback?.onFailure(Exception("URL is not valid"))
                return@launch
            }

            // Each key and value is URL-encoded, so q = "a b" becomes "q=a+b", and pairs are
            // joined with "&" after a "?".
            if (this@ApiRequestBuilder.httpMethod == HttpMethod.GET) {
                val queryString = params.entrySet().joinToString("&") {
                    Timber.tag(TAG).d("query-param: ${it.key} = ${it.value.asString}")
                    "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value.asString, "UTF-8")}"
                }
                this@ApiRequestBuilder.url = "${this@ApiRequestBuilder.url}?$queryString"
            }

            Timber.tag(TAG).d("request url: ${this@ApiRequestBuilder.url}")

            val requestBuilder: Request.Builder = Request.Builder().url(this@ApiRequestBuilder.url.toHttpUrl())

            // The token is written after addHeader calls, so it overrides any header set earlier
            // under the same key.
            if (!KtFileApi.authToken.isNullOrEmpty()) {
                this@ApiRequestBuilder.headers[API.X_AUTH_TOKEN] = KtFileApi.authToken!!
                Timber.tag(TAG).d("kt authToken: ***")
            }

            // All headers are sent unchanged, and only the token's value is masked in the log.
            for ((key, value) in this@ApiRequestBuilder.headers) {
                // the auth token value is kept out of the log
                val loggedValue = if (key == API.X_AUTH_TOKEN) "***" else value
                Timber.tag(TAG).d("header: $key = $loggedValue")
                requestBuilder.addHeader(key, value)
            }

            when {
                this@ApiRequestBuilder.httpMethod == HttpMethod.POST -> {
                    // Values become url-encoded form fields using the UTF-8 charset constant.
                    val formBodyBuilder = FormBody.Builder(OKHttpRequest.CHARSET_UTF8)
                    for ((key, value) in this@ApiRequestBuilder.params.entrySet()) {
                        Timber.tag(TAG).d("form-data: $key = ${value.asString}")
                        formBodyBuilder.add(key, value.asString)
                    }
                    requestBuilder.post(formBodyBuilder.build())
                }

                this@ApiRequestBuilder.httpMethod == HttpMethod.POST_JSON_BODY -> {
                    // The whole JsonObject is serialized as JSON text, so numbers and booleans
                    // keep their JSON types.
                    val requestBody = this@ApiRequestBuilder.params.toString().toRequestBody(OKHttpRequest.MEDIA_TYPE_JSON)
                    Timber.tag(TAG).d("json-data: $params")
                    requestBuilder.post(requestBody)
                }
            }

            // A new client is built for each execute. Both timeouts are in seconds and default to
            // 10 for connecting and 60 for reading.
            val okHttpClient: OkHttpClient = OkHttpClient().newBuilder()
                .connectTimeout(connectTimeout, TimeUnit.SECONDS)//10 seconds in default
                .readTimeout(readTimeout, TimeUnit.SECONDS)//60 seconds in default
                .build()


            // Stored so that cancel can reach the call in flight.
            this@ApiRequestBuilder.call = okHttpClient.newCall(requestBuilder.build())

            call?.enqueue(object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    if (!response.isSuccessful) {

                        // A custom message for the status code is tried first, then the built-in
                        // table. For example, 418 with no custom entry gives "Error response from
                        // server: 418".
                        val errorMessage = customErrorMessages?.get(response.code) ?: when (response.code) {
                            400 -> "Bad Request: The server could not understand the request"
                            401 -> "Unauthorized: Access is denied due to invalid credentials"
                            403 -> "Forbidden: You do not have permission to access the resource"
                            404 -> "Not Found: The requested resource could not be found"
                            405 -> "Method Not Allowed: The request method is not supported for this resource"
                            500 -> "Internal Server Error: Something went wrong on the server"
                            502 -> "Bad Gateway: Invalid response from the upstream server"
                            503 -> "Service Unavailable: The server is currently unavailable"
                            else -> "Error response from server: ${response.code}"
                        }

                        Timber.tag(TAG).e(errorMessage)
                        // The response is closed here because the body is never read on this path.
                        response.close()
                        callback?.onFailure(Exception(errorMessage))
                    } else {
                        // Reading the body with string() consumes and closes it. If that read
                        // throws, onFailure is called and the return skips parsing.
                        val responseBody = try {
                            response.body?.string()
                        } catch (e: IOException) {
                            Timber.tag(TAG).e("onResponse error: ${e.message}")
                            callback?.onFailure(OKHttpRequest.sanitizeException(e))
                            return
                        }
                        Timber.tag(TAG).d("responseBody: $responseBody")
                        // A successful status with a null or empty body, such as a 204, is still
                        // reported as a failure.
                        if (!responseBody.isNullOrEmpty()) {
                            try {

                                Timber.tag(TAG).d("classType: $classType")
                                // Classes are compared by equality, so subclasses of the three
                                // listed types are handled by Gson.
                                when (classType) {
                                    String::class.java -> {
                                        // This cast holds because classType equals
                                        // String::class.java on this branch.
                                        callback?.onSuccess(responseBody as T)
                                    }

                                    JSONObject::class.java -> {
                                        callback?.onSuccess(JSONObject(responseBody) as T)
                                    }

                                    JSONArray::class.java -> {
                                        callback?.onSuccess(JSONArray(responseBody) as T)
                                    }

                                    else -> {
                                        val result = Gson().fromJson<T>(responseBody, classType)
                                        Timber.tag(TAG).d("result: $result")
                                        callback?.onSuccess(result)
                                    }
                                }
                            } catch (e: Exception) {
                                Timber.tag(TAG).e("onResponse error: ${e.message}")
                                callback?.onFailure(OKHttpRequest.sanitizeException(e))
                            }
                        } else {
                            Timber.tag(TAG).e("onResponse error: Empty response found")
                            callback?.onFailure(Exception("Empty response found"))
                        }
                    }
                }

                // Network errors, timeouts and cancellation all arrive here as IOException.
                override fun onFailure(call: Call, e: IOException) {
                    Timber.tag(TAG).e("onFailure error: ${e.message}")
                    callback?.onFailure(OKHttpRequest.sanitizeException(e))
                }
            })
        }
    }

    /**
     * If execute has not yet created the call, nothing is cancelled. A cancelled call reaches the
     * callback through onFailure.
     */
    fun cancel() {
        Timber.tag(TAG).e("Canceling the request")
        CoroutineScope(Dispatchers.IO).launch {
            call?.cancel()
        }
    }
}
