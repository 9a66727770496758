/*
 * Sends the library's HTTP traffic through OkHttp: plain string requests, either async or
 * blocking, plus file downloads and multipart uploads that run on the calling thread and retry by
 * calling themselves with a higher retry count. The file paths refresh a nonce that lives in API
 * when needed and derive a password field from it. They register the OkHttp call by message id in
 * FileApi, and read or write the target file through a temporary "#timestamp" file. Encrypted
 * transfers pass through FileEncryptionDecryptionHandler before upload or after download.
 * encodeResponseToJson turns a server reply, whether JSON or "key=value" text, into one JSON
 * object string for callers and for the download error check.
 */
package com.elvalio.api.fileApi

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.util.Base64
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import androidx.annotation.RestrictTo
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import com.elvalio.crypto.file.FileEncryptionDecryptionHandler
import timber.log.Timber
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.ConnectException
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.net.URLEncoder
import java.nio.charset.Charset
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import okio.BufferedSink
import okio.buffer
import okio.sink
import okio.source
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no per-instance state apart from the one setter; everything else lives in the companion,
 * and access() is the only way to get an instance.
 */
class OKHttpRequest private constructor() {

    /**
     * Writes the companion flag, so it changes logging for every caller, not just this instance.
     */
    fun setShouldPrintResponse(shouldPrintResponse: Boolean) {
        Companion.shouldPrintResponse = shouldPrintResponse
    }

    companion object {
        private const val TAG = "OKHttpRequest"
        /**
         * Used as the charset of every FormBody built here, so form values are encoded as UTF-8.
         */
        val CHARSET_UTF8 = Charset.forName("UTF-8")

        /**
         * Volatile so the double-checked test in access() sees an instance fully published by
         * another thread.
         */
        @Volatile
        private var instance: OKHttpRequest? = null

        /**
         * When true, makeSynchronizedStringRequest logs the raw response body before any JSON
         * conversion; defaults to false.
         */
        @JvmField
        internal var shouldPrintResponse = false

        /**
         * Set only through prepareIon and clearContext; it stays null until prepareIon is called
         * and is handed to OKHttpUtil before each request.
         */
        @SuppressLint("StaticFieldLeak")
        var context: Context? = null
            private set

        /**
         * Content type for jsonBody strings in makeStringRequest and for the merged JSON built by
         * downloadRequestBody.
         */
        val MEDIA_TYPE_JSON = "application/json".toMediaType()
        val MEDIA_TYPE_TEXT = "text/plain".toMediaType()

        /**
         * Holds the cause of the latest failed upload attempt so that the final onErrorResponse,
         * sent once retries run out or the process is cancelled, can report it; it is cleared
         * right after that report. Being internal, other classes in the module can read and set
         * it.
         */
        @JvmField
        internal var uploadErrorReason = ""
        /**
         * Same role as uploadErrorReason for downloads: each retrying branch stores its cause here
         * before recursing, and the give-up branch reports it and then resets it to "".
         */
        private var downloadErrorReason = ""

        private val contentLengthMapper: MutableMap<File, Long> = ConcurrentHashMap()

        /**
         * Applied as both connect and read timeout (60 000 ms) on every client built in this file.
         */
        private const val timeoutMillis = 60000L

        /**
         * Lazily creates the single instance with double-checked locking; it only returns null if
         * construction throws.
         */
        @JvmStatic
        fun access(): OKHttpRequest? {
            if (instance == null) {
                synchronized(OKHttpRequest::class.java) {
                    if (instance == null) {
                        instance = OKHttpRequest()
                    }
                }
            }
            return instance
        }

        /**
         * Only stores the context for later requests; passing null has the same effect as
         * clearContext.
         */
        @JvmStatic
        fun prepareIon(context: Context?) {
            this.context = context
        }

        @JvmStatic
        fun clearContext() {
            context = null
        }

        /**
         * Builds and enqueues an asynchronous request; the result or error reaches
         * responseListener through StringResponseCallback, which also receives
         * shouldConvertToJson. The method itself returns right away, and only an invalid URL is
         * reported from here, synchronously.
         */
        @JvmStatic
        @RestrictTo(RestrictTo.Scope.LIBRARY)
        fun makeStringRequest(url: String,
                              header: Map<String, String?>?,
                              formDatas: Map<String, String?>?,
                              jsonBody: String?,
                              shouldConvertToJson: Boolean,
                              formDataType: FormDataType?,
                              responseListener: InternalResponseClient) {

            var formDataType = formDataType

            var internalUrl = url

            // A null type is treated as BODY_FORM_DATA, so formDatas end up in a POST form body
            // unless URL_PARAM is asked for.
            if (formDataType == null) {
                formDataType = FormDataType.BODY_FORM_DATA
            }

            if (formDatas != null && formDataType == FormDataType.URL_PARAM) {
                var isFirstElement = true
                for (key in formDatas.keys) {
                    if (isFirstElement) {
                        internalUrl += ("?" + key + "=" + formDatas[key]?.let { URLEncoder.encode(it, "UTF-8") })
                        isFirstElement = false
                        continue
                    }
                    internalUrl += ("&" + key + "=" + formDatas[key]?.let { URLEncoder.encode(it, "UTF-8") })
                }
            }

            Timber.tag(TAG).i("makeStringRequest url : %s", internalUrl)

            try {
                OKHttpUtil.acceptAllHttpsCertificate(context)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            val client = OkHttpClient().newBuilder()
                    .connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                    .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                    .build()

            // Stays null in URL_PARAM mode, which is how the body choice below knows there is no
            // form to send.
            var formBuilder: FormBody.Builder? = null

            if (formDatas != null && formDataType == FormDataType.BODY_FORM_DATA) {
                formBuilder = FormBody.Builder(CHARSET_UTF8)

                for (key in formDatas.keys) {
                    Timber.tag(TAG).i("makeStringRequest param : formbody : $key  =   ${formDatas[key]}")

                    // Entries with a null value are left out of the form body.
                    formDatas[key]?.let { formBuilder.add(key, it) }
                }
            }

            // The check runs on the final URL, after any query string has been added; an invalid
            // URL is reported through the listener and no call is made.
            if (!URLUtil.isValidUrl(internalUrl)) {
                Timber.tag(TAG).i("URL is not valid : returning")
                responseListener.onErrorResponse(Exception("URL is not valid"))
                return
            }

            // toHttpUrl throws IllegalArgumentException for anything that is not a well-formed
            // http or https URL.
            val requestBuilder = Request.Builder()
                    .url(internalUrl.toHttpUrl())

            if (header != null) {
                for (key in header.keys) {
                    Timber.tag(TAG).i("makeStringRequest param : header : $key = ${header[key]}")
                    header[key]?.let { requestBuilder.addHeader(key, it) }
                }
            }

            // A non-empty jsonBody wins over the form; with neither, the builder keeps its default
            // GET. For example, URL_PARAM with no jsonBody sends a GET carrying only the query
            // string.
            if (!TextUtils.isEmpty(jsonBody)) {
                val body = jsonBody!!.toRequestBody(MEDIA_TYPE_JSON)
                requestBuilder.post(body)
            } else if (formBuilder != null) {
                requestBuilder.post(formBuilder.build())
            }

            val request = requestBuilder
                    .build()

            // enqueue runs the call on OkHttp's dispatcher threads, so the listener is called from
            // a background thread.
            client.newCall(request).enqueue(StringResponseCallback(responseListener, shouldConvertToJson))

        }

        /**
         * Blocking variant: it runs on the caller's thread and must not run on Android's main
         * thread. It returns the body text, optionally converted by encodeResponseToJson, and
         * returns "" for an invalid URL or a missing body. Network errors propagate as
         * IOException, and conversion errors as JSONException.
         */
        @JvmStatic
        @RestrictTo(RestrictTo.Scope.LIBRARY)
        @Throws(JSONException::class, IOException::class)
        fun makeSynchronizedStringRequest(url: String,
                                          header: Map<String, String?>?,
                                          formDatas: Map<String, String?>?,
                                          shouldConvertToJson: Boolean): String {
            Timber.tag(TAG).i("makeSynchronizedStringRequest String req url : $url")

            try {
                OKHttpUtil.acceptAllHttpsCertificate(context)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            Timber.tag(TAG).i("makeStringRequest url : %s", url)

            try {
                OKHttpUtil.acceptAllHttpsCertificate(context)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            val client = OkHttpClient().newBuilder()
                    .connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                    .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                    .build()

            // Unlike makeStringRequest, no error is raised here; the caller cannot tell an invalid
            // URL apart from an empty reply except by the "".
            if (!URLUtil.isValidUrl(url)) {
                Timber.tag(TAG).e("URL is not valid")
                return ""
            }

            val requestBuilder = Request.Builder()
                    .url(url.toHttpUrl())

            // The request is always a form POST, with an empty form when formDatas is null or all
            // its values are null.
            val formBuilder = FormBody.Builder(CHARSET_UTF8)

            if (formDatas != null) {
                for (key in formDatas.keys) {
                    Timber.tag(TAG).i("makeStringRequest param : formbody : $key  =   ${formDatas[key]}")

                    formDatas[key]?.let { formBuilder.add(key, it) }
                }
            }

            requestBuilder.post(formBuilder.build())

            if (header != null) {
                for (key in header.keys) {
                    Timber.tag(TAG).i("makeStringRequest param : $key = ${header[key]}")
                    header[key]?.let { requestBuilder.addHeader(key, it) }
                }
            }

            val request = requestBuilder
                    .build()

            // use closes the response, and with it the connection, even when a return happens
            // inside the block.
            client.newCall(request).execute().use { response ->
                val body = response.body ?: return ""

                // string() reads the whole body into memory and can be called only once per
                // response.
                var response = body.string()

                if (shouldPrintResponse)
                    Timber.tag(TAG).i("makeSynchronizedStringRequest: response: $response")

                // With conversion on, a reply such as "status=1,msg=ok" comes back as
                // {"status":"1","msg":"ok"}, and encodeResponseToJson may throw JSONException.
                if (shouldConvertToJson) {

                    response = encodeResponseToJson(response)

                    Timber.tag(TAG).i("makeSynchronizedStringRequest: after json conversion: $response")
                }
                return response
            }
        }

        /**
         * Downloads into internalRequestParams.downloadDestFile on the calling thread and reports
         * through responseClient. Each failure sleeps 500 ms and calls itself with retryCount + 1,
         * so the whole download is retried from the nonce step and reports a single onResponse or
         * onErrorResponse. The Range header lets a retry continue from the bytes already in
         * destFile.
         */
        @JvmStatic
        fun makeSynchronizedFileDownloadRequest(internalRequestParams: InternalRequestParams, retryCount: Int) {

            try {
                OKHttpUtil.acceptAllHttpsCertificate(context)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            val header = internalRequestParams.headers
            val formDatas = internalRequestParams.formDatas
            val destFile = internalRequestParams.downloadDestFile
            val responseClient = internalRequestParams.responseClient
            // Checked on every attempt, so a cancel flagged in FileApi stops the next retry even
            // while the recursion is in progress.
            val isProcessCanceled = FileApi.isProcessCanceled(formDatas[FileApi.MESSAGE_ID])

            if (isProcessCanceled) {
                downloadErrorReason = "process canceled"
            }
            // Attempts run with retryCount 0 to 5, so a call started at 0 makes at most six
            // attempts; the seventh call reports the last stored reason instead of trying.
            if (retryCount > 5 || isProcessCanceled) {
                Timber.tag(TAG).d("makeSynchronizedFileDownloadRequest: isProcessCanceled: %s", isProcessCanceled)
                Timber.tag(TAG).d("downloadErrorReason: $downloadErrorReason")
                responseClient.onErrorResponse(Exception(downloadErrorReason))
                downloadErrorReason = ""
                return
            }

            try {
                // The nonce in API is shared with the upload paths; it is fetched again only when
                // it is empty or older than API.nonceRetryTime milliseconds, measured from
                // API.nonceFetchTime.
                if (System.currentTimeMillis() - API.nonceFetchTime > API.nonceRetryTime || TextUtils.isEmpty(API.lastNonce)) {
                    Timber.tag(TAG).d("Sending nonce request..")

                    API.lastNonce = Nonce.getNonceSynchronized(internalRequestParams.url, header,
                            FileApi.getFileHandlingNonce())
                    API.nonceFetchTime = System.currentTimeMillis()
                }
                // An empty nonce even after fetching counts as a failed attempt and goes through
                // the same sleep-and-retry path.
                if (TextUtils.isEmpty(API.lastNonce)) {
                    Timber.tag(TAG).e("Download nonce is empty.. retrying :")
                    try {
                        Thread.sleep(500)
                    } catch (ex: Exception) {
                    }
                    downloadErrorReason = "Download nonce is empty."
                    makeSynchronizedFileDownloadRequest(internalRequestParams, retryCount + 1)
                    return
                }

                // The password is derived from the current nonce and written into formDatas
                // itself, so every retry overwrites both fields with fresh values.
                if (formDatas != null) {
                    formDatas["password"] = FileApi.getPassword(API.lastNonce)
                    formDatas["nonce"] = API.lastNonce
                }

                val client = OkHttpClient().newBuilder()
                        .connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                        .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                        .build()

                try {
                    val formBody = MultipartBody.Builder()
                            .setType(MultipartBody.FORM)

                    if (formDatas != null) {
                        for (key in formDatas.keys) {
                            Timber.tag(TAG).i("makeSynchronizedFileDownloadRequest: formData: key: %s, value: %s", key,
                                    if (key == "password") "***" else formDatas[key])

                            // For the "filename" key only the text after the last '/' is kept,
                            // e.g. "docs/2/a.pdf" becomes "a.pdf". A name ending in '/' such as
                            // "docs/" is left unchanged, and the trimmed value is written back
                            // into formDatas.
                            var filename: String? = ""
                            if (key == "filename") {
                                // keep only the part of the file name after the last '/'
                                filename = formDatas[key]

                                if (filename != null && filename.contains("/")) {
                                    val filenamePos = filename.lastIndexOf("/")
                                    if (filenamePos < filename.length - 1) {
                                        filename = filename.substring(filenamePos + 1)
                                    }
                                    Timber.tag(TAG).e("makeSynchronizedFileDownloadRequest: Edited file name and set: %s from %s", filename, formDatas[key])
                                }

                                formDatas["filename"] = filename
                            }

                            // Null values are never sent; a null filename stays null here as well,
                            // so it is left out too.
                            if (formDatas[key] == null) {
                                if (key == "filename") {
                                    if (filename != null) {
                                        formBody.addFormDataPart(key, filename)
                                    }
                                }
                            } else {
                                val paramValue = formDatas[key]!!
                                formBody.addFormDataPart(key, paramValue)
                            }
                        }
                    }

                    // build() is called only to log the parts; the builder stays usable and is
                    // built again for the request.
                    Timber.tag(TAG).i("makeSynchronizedFileDownloadRequest: file download parameters: %s", formBody.build())

                    // The current length of destFile is the resume offset: a missing file gives 0,
                    // so the whole file is requested.
                    var downloadedSize: Long = 0
                    if (destFile.exists()) {
                        downloadedSize = destFile.length()
                        Timber.tag(TAG).i("makeSynchronizedFileDownloadRequest: downloadedSize: %s", downloadedSize)
                    }
                    // For example, 1000 bytes already on disk gives "bytes=1000-". Whether the
                    // reply is partial is decided later from the 206 status code.
                    val request = Request.Builder()
                            .url(internalRequestParams.url)
                            .header("Range", "bytes=$downloadedSize-")
                    if (header != null) {
                        for (key in header.keys) {
                            Timber.tag(TAG).i("makeStringRequest param : $key = ${header[key]}")
                            header[key]?.let { request.addHeader(key, it) }
                        }
                    }

                    val okhttpCall = client.newCall(request
                            .post(downloadRequestBody(internalRequestParams, formBody))
                            .build())

                    // Storing the call by message id in FileApi.fileUploadDownloadParamsMap makes
                    // the live call reachable from other code during the transfer.
                    if (formDatas.containsKey(FileApi.MESSAGE_ID)) {
                        val uploadDownloadParams = FileUploadDownloadParams(formDatas[FileApi.MESSAGE_ID], okhttpCall)
                        FileApi.fileUploadDownloadParamsMap[uploadDownloadParams.messageId] = uploadDownloadParams
                    }

                    // execute blocks until headers arrive; the body is then streamed inside use,
                    // which closes it on every exit.
                    okhttpCall.execute().use { response ->

                        val body = response.body

                        if (body != null) {
                            val bodyLength = body.contentLength()
                            val type = body.contentType().toString()

                            Timber.tag(TAG).i("makeSynchronizedFileDownloadRequest: contentLength: %s, contentType: %s", bodyLength, type)

                            // An HTML or JSON reply is treated as a server message, not file
                            // content; it is converted with encodeResponseToJson and must contain
                            // an integer "status".
                            if (type.contains("text/html") || type.contains("application/json")) {

                                var downloadResponse = body.string()

                                Timber.tag(TAG).i("Download Response :$downloadResponse")

                                downloadResponse = encodeResponseToJson(downloadResponse)

                                val msg = JSONObject(downloadResponse)

                                // getInt throws JSONException when "status" is missing or not a
                                // number. That exception is not an IOException, so it passes the
                                // inner catch and reaches the outer JSONException branch, which
                                // retries.
                                val status = msg.getInt("status")

                                when (status) {
                                    // For these statuses a "nonce" in the reply replaces
                                    // API.lastNonce and resets its fetch time, so the next attempt
                                    // can use it without fetching one first.
                                    109, 106, 110 -> {
                                        if (msg.has("nonce")) {
                                            API.lastNonce = msg.getString("nonce")
                                            API.nonceFetchTime = System.currentTimeMillis()
                                        }
                                        try {
                                            Thread.sleep(500)
                                        } catch (ex: Exception) {
                                        }
                                        downloadErrorReason = "Download failed with status code = $status"
                                        makeSynchronizedFileDownloadRequest(internalRequestParams, retryCount + 1)
                                        return
                                    }
                                    // Status 115 ends the download at once with no retry and
                                    // clears the stored reason after reporting.
                                    115 -> {
                                        downloadErrorReason = "Download failed with status code = $status (PP_NOT_SET)"

                                        Timber.tag(TAG).d("downloadErrorReason: $downloadErrorReason")
                                        responseClient.onErrorResponse(Exception(downloadErrorReason))
                                        downloadErrorReason = ""
                                        return
                                    }
                                    else -> {
                                        // Every other status, whatever it is, is retried in the
                                        // same way.
                                        try {
                                            Thread.sleep(500)
                                        } catch (ex: Exception) {
                                        }
                                        downloadErrorReason = "Unknown download exception with status code = $status"
                                        makeSynchronizedFileDownloadRequest(internalRequestParams, retryCount + 1)
                                        return
                                    }
                                }

                            } else {

                                try {
                                    // Without encryption the bytes go straight to destFile, and
                                    // only a 206 reply appends them to what is already there.
                                    val destFilePath: String = if (internalRequestParams.encryptionParameters == null) {
                                        writeToFile(destFile, body, responseClient, response.code == 206)
                                    } else {
                                        // With encryption the reply is written whole to
                                        // downloadEncryptedDestFile and never appended, then
                                        // decrypted into destFile, and finally the encrypted copy
                                        // is deleted.
                                        val savedEncryptedFilepath = writeToFile(internalRequestParams.downloadEncryptedDestFile, body, responseClient)
                                        // -3 is reported before decryption starts, after the 0–100
                                        // byte progress of the write.
                                        internalRequestParams.responseClient.onProgress(-3)

                                        Timber.tag(TAG).i("Encrypted File saved to : %s", savedEncryptedFilepath)

                                        FileEncryptionDecryptionHandler.doDecryptFile(internalRequestParams.encryptionParameters,
                                                internalRequestParams.downloadEncryptedDestFile, destFile)

                                        if (internalRequestParams.downloadEncryptedDestFile.exists()) {
                                            internalRequestParams.downloadEncryptedDestFile.delete()
                                            Timber.tag(TAG).w("Deleted Encrypted File saved at : %s", savedEncryptedFilepath)
                                        }
                                        destFile.absolutePath
                                    }
                                    responseClient.onResponse(destFilePath)
                                    Timber.tag(TAG).i("File saved to : %s", destFilePath)
                                } catch (ex: Exception) {
                                    // A failed write or decryption is retried; the reason stored
                                    // is the sanitized message, e.g. "Connection timed out" for a
                                    // SocketTimeoutException.
                                    Timber.tag(TAG).e("Download Exception : " + ex.message)
                                    try {
                                        Thread.sleep(500)
                                    } catch (e: Exception) {
                                    }
                                    downloadErrorReason = sanitizeException(ex).message.toString()
                                    makeSynchronizedFileDownloadRequest(internalRequestParams, retryCount + 1)
                                }
                            }
                        }
                    }
                } catch (e: IOException) {
                    // IOExceptions from building the request or from execute are retried with
                    // their raw message as the reason.
                    Timber.tag(TAG).e(e, "Download IOException :")
                    try {
                        Thread.sleep(500)
                    } catch (ignored: Exception) {
                    }
                    downloadErrorReason = e.message.toString()
                    makeSynchronizedFileDownloadRequest(internalRequestParams, retryCount + 1)
                }
            } catch (e: JSONException) {
                // Reached by JSONExceptions from anywhere above, including the status parsing, and
                // retried the same way.
                Timber.tag(TAG).e(e, "Download JSONException :")
                try {
                    Thread.sleep(500)
                } catch (ignored: Exception) {
                }
                downloadErrorReason = e.message.toString()
                makeSynchronizedFileDownloadRequest(internalRequestParams, retryCount + 1)
            } catch (e: Exception) {
                // Any remaining exception, for example from the nonce fetch or an invalid URL, is
                // also retried with its raw message.
                Timber.tag(TAG).e(e, "Download Exception :")
                try {
                    Thread.sleep(500)
                } catch (ignored: Exception) {
                }
                downloadErrorReason = e.message.toString()
                makeSynchronizedFileDownloadRequest(internalRequestParams, retryCount + 1)
            }
        }

        /**
         * Variant for the KtBilling service: no cancellation check, no nonce and no Range header,
         * with the password taken from KtFileApi.getPassword(""). A text/plain reply is read as
         * base64 text and decoded. Retries use the same 500 ms sleep and the limit of six
         * attempts, but failures store no reason.
         */
        @Suppress("NAME_SHADOWING")
        @JvmStatic
        fun makeSynchronizedFileDownloadRequestKtBilling(internalRequestParams: InternalRequestParams, retryCount: Int) {

            try {
                OKHttpUtil.acceptAllHttpsCertificate(context)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            val header = internalRequestParams.headers
            val formDatas = internalRequestParams.formDatas
            val destFile = internalRequestParams.downloadDestFile
            val responseClient = internalRequestParams.responseClient

            // The final error names the count that was passed in, which is always 6 when it is
            // reached through the retry chain from 0.
            if (retryCount > 5) {
                responseClient.onErrorResponse(Exception("Maximum retry count exceeded for this file = $retryCount"))
                return
            }

            try {
                // Setting the password is the only step outside the inner try, so it is the only
                // source for the two outer catch branches below.
                if (formDatas != null) {
                    formDatas["password"] = KtFileApi.getPassword("")
                }

                val client = OkHttpClient().newBuilder()
                        .connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                        .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                        .build()

                try {

                    Timber.tag(TAG).i("makeSynchronizedFileDownloadRequestKtBilling: url:  %s", internalRequestParams.url)

                    val formBody = MultipartBody.Builder()
                            .setType(MultipartBody.FORM)

                    if (formDatas != null) {
                        for (key in formDatas.keys) {
                            Timber.tag(TAG).i("makeSynchronizedFileDownloadRequestKtBilling: formData: key: %s, value: %s", key,
                                    if (key == "password") "***" else formDatas[key])

                            var filename: String? = ""
                            if (key == "filename") {
                                // keep only the part of the file name after the last '/'
                                filename = formDatas[key]

                                if (filename != null && filename.contains("/")) {
                                    val filenamePos = filename.lastIndexOf("/")
                                    if (filenamePos < filename.length - 1) {
                                        filename = filename.substring(filenamePos + 1)
                                    }
                                    Timber.tag(TAG).e("makeSynchronizedFileDownloadRequestKtBilling: Edited file name and set: %s from %s", filename, formDatas[key])
                                }

                                formDatas["filename"] = filename
                            }

                            if (formDatas[key] == null) {
                                if (key == "filename") {
                                    if (filename != null) {
                                        formBody.addFormDataPart(key, filename)
                                    }
                                }
                            } else {
                                val paramValue = formDatas[key]!!
                                formBody.addFormDataPart(key, paramValue)
                            }
                        }
                    }

                    Timber.tag(TAG).i("makeSynchronizedFileDownloadRequestKtBilling: file download parameters: %s", formBody.build())

                    // No Range header here, so each attempt downloads the whole file again, and
                    // writeToFile replaces destFile completely.
                    val request = Request.Builder()
                            .url(internalRequestParams.url)
                    if (header != null) {
                        for (key in header.keys) {
                            Timber.tag(TAG).i("makeStringRequest param : $key = ${header[key]}")
                            header[key]?.let { request.addHeader(key, it) }
                        }
                    }

                    // The response is closed by use after whichever write branch runs.
                    client.newCall(request
                            .post(downloadRequestBody(internalRequestParams, formBody))
                            .build()
                    ).execute()
                        .use { response ->

                        val body = response.body

                        if (body != null) {
                            val bodyLength = body.contentLength()
                            val type = body.contentType().toString()

                            Timber.tag(TAG).i("makeSynchronizedFileDownloadRequestKtBilling: contentLength: %s, contentType: %s", bodyLength, type)

                            // A text/plain reply is taken to be base64 text; writeToFileBase64
                            // decodes it before writing, which also applies to the encrypted copy.
                            if (type.contains("text/plain")) {
                                try {
                                    val destFilePath: String = if (internalRequestParams.encryptionParameters == null) {
                                        writeToFileBase64(destFile, body, responseClient)
                                    } else {
                                        val savedEncryptedFilepath = writeToFileBase64(internalRequestParams.downloadEncryptedDestFile,
                                                body, responseClient)
                                        internalRequestParams.responseClient.onProgress(-3)

                                        Timber.tag(TAG).i("Encrypted File saved to : %s", savedEncryptedFilepath)

                                        FileEncryptionDecryptionHandler.doDecryptFile(internalRequestParams.encryptionParameters,
                                                internalRequestParams.downloadEncryptedDestFile, destFile)

                                        if (internalRequestParams.downloadEncryptedDestFile.exists()) {
                                            internalRequestParams.downloadEncryptedDestFile.delete()
                                            Timber.tag(TAG).w("Deleted Encrypted File saved at : %s", savedEncryptedFilepath)
                                        }
                                        destFile.absolutePath
                                    }

                                    responseClient.onResponse(destFilePath)
                                    Timber.tag(TAG).i("File saved to : %s", destFilePath)
                                } catch (ex: Exception) {
                                    Timber.tag(TAG).w(ex)
                                    try {
                                        Thread.sleep(500)
                                    } catch (ignored: Exception) {
                                    }
                                    // A write or decode failure sleeps and retries without
                                    // reporting anything until the retry limit is hit.
                                    makeSynchronizedFileDownloadRequestKtBilling(internalRequestParams, retryCount + 1)
                                }
                            } else {
                                // Any other content type, including HTML or JSON, is saved as raw
                                // bytes without inspecting a status.
                                try {
                                    val destFilePath: String = if (internalRequestParams.encryptionParameters == null) {
                                        writeToFile(destFile, body, responseClient)
                                    } else {
                                        val savedEncryptedFilepath = writeToFile(internalRequestParams.downloadEncryptedDestFile,
                                                body, responseClient)
                                        internalRequestParams.responseClient.onProgress(-3)

                                        Timber.tag(TAG).i("Encrypted File saved to : %s", savedEncryptedFilepath)

                                        FileEncryptionDecryptionHandler.doDecryptFile(internalRequestParams.encryptionParameters,
                                                internalRequestParams.downloadEncryptedDestFile, destFile)

                                        if (internalRequestParams.downloadEncryptedDestFile.exists()) {
                                            internalRequestParams.downloadEncryptedDestFile.delete()
                                            Timber.tag(TAG).w("Deleted Encrypted File saved at : %s", savedEncryptedFilepath)
                                        }
                                        destFile.absolutePath
                                    }

                                    responseClient.onResponse(destFilePath)
                                    Timber.tag(TAG).i("File saved to : %s", destFilePath)
                                } catch (ex: Exception) {
                                    Timber.tag(TAG).w(ex)
                                    try {
                                        Thread.sleep(500)
                                    } catch (ignored: Exception) {
                                    }
                                    makeSynchronizedFileDownloadRequestKtBilling(internalRequestParams, retryCount + 1)
                                }

                            }
                        }
                    }
                } catch (e: Exception) {
                    // This catch takes every exception from building or executing the request, so
                    // all of them are retried.
                    Timber.tag(TAG).e(e, "Download IOException :")
                    try {
                        Thread.sleep(500)
                    } catch (ex: Exception) {
                    }
                    makeSynchronizedFileDownloadRequestKtBilling(internalRequestParams, retryCount + 1)
                }
            } catch (e: JSONException) {
                // Only exceptions from the password step land here or in the catch below.
                Timber.tag(TAG).e(e, "Download JSONException :")
                try {
                    Thread.sleep(500)
                } catch (ignored: Exception) {
                }
                makeSynchronizedFileDownloadRequestKtBilling(internalRequestParams, retryCount + 1)
            } catch (e: Exception) {
                // Unlike the branch above, this one reports the sanitized error right away and
                // makes no further attempt.
                Timber.tag(TAG).e(e, "Download Exception :")

                responseClient.onErrorResponse(sanitizeException(e))
            }
        }

        // A download sends its JSON body, with the form's fields added, when it has one, else the form.
        private fun downloadRequestBody(internalRequestParams: InternalRequestParams, formBody: MultipartBody.Builder): RequestBody {
            val jsonBody = internalRequestParams.jsonBody
            if (TextUtils.isEmpty(jsonBody)) return formBody.build()
            // Form values are put into the JSON object, so a field of the same name in jsonBody is
            // overwritten. With org.json, putting a null value removes the key; e.g. {"id":1} plus
            // {nonce="n"} gives {"id":1,"nonce":"n"}.
            val json = JSONObject(jsonBody)
            internalRequestParams.formDatas?.forEach { (key, value) -> json.put(key, value) }
            return json.toString().toRequestBody(MEDIA_TYPE_JSON)
        }

        // A partial reply (206) holds the bytes after destFile's own, so they are written after them.
        private fun writeToFile(destFile: File, body: ResponseBody, responseClient: InternalResponseClient, isPartial: Boolean = false): String {
            // Maximum number of bytes taken from the network per loop step, and so the granularity
            // of progress updates.
            val DOWNLOAD_CHUNK_SIZE = 2048
            var finalDestFile: File? = null
            var sink: BufferedSink? = null
            try {
                // Bytes go to a sibling temp file named with "#" and the current milliseconds, so
                // destFile is only replaced once the copy has fully succeeded.
                finalDestFile = File(destFile.absolutePath + "#" + System.currentTimeMillis())
                val source = body.source()
                sink = finalDestFile.sink().buffer()
                // For a partial reply the old content is copied into the temp file first, so the
                // result is old bytes followed by the received range.
                if (isPartial) destFile.source().use { sink.writeAll(it) }

                var totalRead = 0L
                var read: Long
                // read moves up to 2048 bytes into the sink's buffer and returns -1 at the end of
                // the stream; emitCompleteSegments pushes full segments to disk, keeping memory
                // bounded.
                while ((source.read(sink.buffer, DOWNLOAD_CHUNK_SIZE.toLong()).also { read = it }) != -1L) {
                    sink.emitCompleteSegments()
                    totalRead += read
                    try {
                        // Progress is only sent when the length is known, and it counts this
                        // reply's bytes only: 1024 of 4096 gives 25, even when older bytes were
                        // copied in before. A failing listener is logged and does not stop the
                        // copy.
                        if (body.contentLength() > 0) {
                            val progressUpdate = (totalRead * 100 / body.contentLength()).toInt()

                            responseClient.onProgress(progressUpdate)
                        }
                    } catch (ex: Exception) {
                        Timber.tag(TAG).e(ex, "writeToFile failed :")
                    }
                }

                sink.writeAll(source)
                sink.flush()
                sink.close()

                // The temp file is moved onto destFile's path; the returned value is always
                // destFile's absolute path.
                if (!finalDestFile.renameTo(destFile)) {
                    Timber.tag(TAG).e("Failed to rename the file")
                }

                return destFile.absolutePath
            } catch (e: Exception) {
                // On any failure the temp file is closed and deleted and the exception rethrown,
                // which leaves destFile as it was for the caller's retry.
                Timber.tag(TAG).e(e, "writeToFile failed :")
                runCatching { sink?.close() }
                finalDestFile?.delete()
                throw e
            }
        }

        /**
         * Collects the whole base64 text in memory, decodes it in one go, then writes the result
         * to a temp file that is moved onto destFile, returning destFile's path. Failures clean up
         * the temp file and rethrow, as in writeToFile.
         */
        private fun writeToFileBase64(destFile: File, body: ResponseBody, responseClient: InternalResponseClient): String {
            val DOWNLOAD_CHUNK_SIZE = 2048
            var finalDestFile: File? = null
            var os: FileOutputStream? = null
            try {
                finalDestFile = File(destFile.absolutePath + "#" + System.currentTimeMillis())
                os = FileOutputStream(finalDestFile)

                var offset = 0
                var readSize = DOWNLOAD_CHUNK_SIZE
                // A reply of unknown length (chunked) is read whole here.
                val base64buffer = if (body.contentLength() < 0) body.bytes().also { offset = it.size } else ByteArray(body.contentLength().toInt())
                // For a known length, target is that length; for an unknown length, offset already
                // equals target, so the loop below ends on its first check.
                val target = base64buffer.size.toLong()
                var dataRead = 0

                val inputStream = body.byteStream()

                // Reads in 2048-byte steps, shrinking the last step to what is left. With 5000
                // bytes, the reads are 2048, 2048 and 904, giving progress 40, 81 and 100.
                while (true) {
                    readSize = DOWNLOAD_CHUNK_SIZE
                    if (target - offset < readSize) {
                        readSize = (target - offset).toInt()
                    }

                    // Ends the loop once the buffer is full, which is also the case for a
                    // zero-length body.
                    if (readSize <= 0) {
                        break
                    }

                    dataRead = inputStream.read(base64buffer, offset, readSize)

                    // A stream that ends early leaves the rest of the buffer as zero bytes, and
                    // they are decoded along with the text.
                    if (dataRead < 0)
                        break

                    offset += dataRead
                    val progressUpdate = (offset * 100 / body.contentLength()).toInt()
                    responseClient.onProgress(progressUpdate)

                }

                // Bodies under 500 bytes are logged in full as text.
                if (target < 500) {
                    Timber.tag(TAG).w("Content: " + String(base64buffer))
                }
                // The whole buffer is decoded as one string; invalid base64 makes Base64.decode
                // throw IllegalArgumentException, which the caller turns into a retry.
                val base64DecodedBuffer = Base64.decode(String(base64buffer), Base64.DEFAULT)
                os.write(base64DecodedBuffer)
                os.close()

                // 100 is sent after writing, even when the loop has already reported it.
                responseClient.onProgress(100)

                if (!finalDestFile.renameTo(destFile)) {
                    Timber.tag(TAG).e("Failed to rename the file")
                }

                return destFile.absolutePath
            } catch (e: Exception) {
                Timber.tag(TAG).e(e, "writeToFile failed :")
                runCatching { os?.close() }
                finalDestFile?.delete()
                throw e
            }
        }

        /**
         * Encrypts every file in uploadingFiles first when encryptionParameters is set, replacing
         * each map entry with the encrypted copy and deleting the original. It then reports
         * progress 0 and hands off to the KtBilling or the regular upload, keeping the same
         * retryCount.
         */
        @JvmStatic
        @RestrictTo(RestrictTo.Scope.LIBRARY)
        fun encryptAndMakeSynchronizedFileUploadRequestIfNecessary(internalRequestParams: InternalRequestParams, retryCount: Int) {
            if (internalRequestParams.encryptionParameters != null) {
                // -2 marks the encryption phase before any byte progress is reported.
                internalRequestParams.responseClient.onProgress(-2)

                val uploadingFiles = internalRequestParams.uploadingFiles
                if (uploadingFiles != null) {
                    for (key in uploadingFiles.keys) {
                        val uploadingFile = uploadingFiles[key]!!
                        val uploadingFilePath = uploadingFile.absolutePath
                        // A name with no dot gets "_enc" at its end.
                        val dotIndex = uploadingFilePath.lastIndexOf(".").takeIf { it > uploadingFilePath.lastIndexOf(File.separator) } ?: uploadingFilePath.length
                        // The dot only counts when it lies after the last separator:
                        // "/d/a.b/file.txt" becomes "/d/a.b/file_enc.txt", while "/d/a.b/file"
                        // becomes "/d/a.b/file_enc".
                        val extension = uploadingFilePath.substring(dotIndex)
                        val uploadFilePath = uploadingFilePath.substring(0, dotIndex) + "_enc" + extension
                        Timber.tag(TAG).w("Encrypting file : %s -> %s", uploadingFilePath, uploadFilePath)
                        val fileToUpload = File(uploadFilePath)
                        FileEncryptionDecryptionHandler.doEncryptFile(internalRequestParams.encryptionParameters,
                                uploadingFile, fileToUpload)
                        // Assigning to an existing key does not change the map's structure, so the
                        // key iteration can continue.
                        uploadingFiles[key] = fileToUpload

                        // The plain source file is deleted once it has been encrypted, so only the
                        // _enc copy remains for upload.
                        if (uploadingFile.exists()) {
                            uploadingFile.delete()
                            Timber.tag(TAG).w("Deleted uploading File saved at : %s", uploadingFilePath)
                        }
                    }
                }
            }

            internalRequestParams.responseClient.onProgress(0)

            Timber.tag(TAG).w("Going to upload file: %s", internalRequestParams)

            // isKtFile selects the variant without a nonce; both variants send the same multipart
            // form.
            if (internalRequestParams.isKtFile) {
                makeSynchronizedFileUploadRequestKtBilling(internalRequestParams, retryCount)
            } else {
                makeSynchronizedFileUploadRequest(internalRequestParams, retryCount)
            }
        }

        /**
         * Builds a multipart POST from formDatas and uploadingFiles and enqueues it, so the
         * transfer itself runs on OkHttp's threads. Failures up to and including the enqueue sleep
         * 500 ms and recurse with retryCount + 1. What happens after the enqueue depends on
         * FileUploadCallback, which receives the params and the current retryCount.
         */
        @JvmStatic
        @RestrictTo(RestrictTo.Scope.LIBRARY)
        fun makeSynchronizedFileUploadRequest(internalRequestParams: InternalRequestParams, retryCount: Int) {

            try {
                OKHttpUtil.acceptAllHttpsCertificate(context)
            } catch (e: Exception) {
                Timber.tag(TAG).e(e)
            }

            Timber.tag(TAG).d(internalRequestParams.toString())

            val header = internalRequestParams.headers
            val multipartFormDatas = internalRequestParams.formDatas
            val multipartFiles = internalRequestParams.uploadingFiles
            val responseClient: InternalResponseClient = internalRequestParams.responseClient
            // Checked on every attempt, so a cancel flagged in FileApi before a retry ends the
            // upload with the reason "process canceled".
            val isProcessCanceled = FileApi.isProcessCanceled(multipartFormDatas[FileApi.MESSAGE_ID])

            if (isProcessCanceled) {
                uploadErrorReason = "process canceled"
            }
            // Retry counts 0 to 5 are attempted; beyond that, the last stored uploadErrorReason is
            // reported and then cleared.
            if (retryCount > 5 || isProcessCanceled) {
                Timber.tag(TAG).d("makeSynchronizedFileUploadRequest: isProcessCanceled: %s", isProcessCanceled)
                Timber.tag(TAG).d("onErrorResponse: $uploadErrorReason")
                responseClient.onErrorResponse(Exception(uploadErrorReason))
                uploadErrorReason = ""
                return
            }

            try {
                // Shares API.lastNonce and its expiry with the download path, so one fresh nonce
                // serves both.
                if (System.currentTimeMillis() - API.nonceFetchTime > API.nonceRetryTime || TextUtils.isEmpty(API.lastNonce)) {
                    Timber.tag(TAG).d("Sending nonce request..")

                    API.lastNonce = Nonce.getNonceSynchronized(internalRequestParams.url, header,
                            FileApi.getFileHandlingNonce())
                    API.nonceFetchTime = System.currentTimeMillis()
                }
                if (TextUtils.isEmpty(API.lastNonce)) {
                    Timber.tag(TAG).e("Upload nonce is empty.. retrying :")
                    try {
                        Thread.sleep(500)
                    } catch (ex: Exception) {
                    }
                    uploadErrorReason = "Upload nonce is empty."
                    makeSynchronizedFileUploadRequest(internalRequestParams, retryCount + 1)
                    return
                }

                // Password and nonce are written into formDatas on each attempt and then sent as
                // ordinary form fields.
                if (multipartFormDatas != null) {
                    multipartFormDatas["password"] = FileApi.getPassword(API.lastNonce)
                    multipartFormDatas["nonce"] = API.lastNonce
                    Timber.tag(TAG).i("makeSynchronizedFileUploadRequest: \n$internalRequestParams")
                }

                val multipartBodyBuilder = MultipartBody.Builder()
                        .setType(MultipartBody.FORM)

                // Null values are skipped; the password value is masked only in the log.
                if (multipartFormDatas != null) {
                    for (key in multipartFormDatas.keys) {
                        Timber.tag(TAG).i("makeStringRequest multipartFormData : $key = ${if (key == "password") "***" else multipartFormDatas[key]}")
                        multipartFormDatas[key]?.let { multipartBodyBuilder.addFormDataPart(key, it) }
                    }
                }
                if (multipartFiles != null) {
                    for (key in multipartFiles.keys) {
                        val uploadingFile = multipartFiles[key]

                        // The MIME type comes from the file extension, and anything unknown falls
                        // back to application/octet-stream.
                        var mimeType: String = determineFileMimeType(uploadingFile)
                        if (TextUtils.isEmpty(mimeType)) {
                            mimeType = "application/octet-stream"
                        }

                        if (uploadingFile != null) {
                            Timber.tag(TAG).i("name: %s, size: %s, mimeType: %s", uploadingFile.name, uploadingFile.length(), mimeType)
                        }
                        // Each file part is sent under its map key with the file's own name;
                        // OKHttpFileRequestBody gets a progress listener tied to responseClient.
                        multipartBodyBuilder.addFormDataPart(key, uploadingFile!!.name, OKHttpFileRequestBody(uploadingFile,
                                mimeType, FileUploadProgressListener(responseClient)))
                    }
                }

                val client = OkHttpClient().newBuilder()
                        .connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                        .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                        .build()

                val request = Request.Builder()
                        .url(internalRequestParams.url)

                if (header != null) {
                    for (key in header.keys) {
                        Timber.tag(TAG).i("makeStringRequest header : $key = ${header[key]}")
                        header[key]?.let { request.addHeader(key, it) }
                    }
                }

                val okhttpCall = client.newCall(request
                        .post(multipartBodyBuilder.build()).build())

                // Registered by message id like downloads, so the enqueued call stays reachable
                // through FileApi while it runs.
                if (multipartFormDatas.containsKey(FileApi.MESSAGE_ID)) {
                    val uploadDownloadParams = FileUploadDownloadParams(multipartFormDatas[FileApi.MESSAGE_ID], okhttpCall)
                    FileApi.fileUploadDownloadParamsMap[uploadDownloadParams.messageId] = uploadDownloadParams
                }

                // From here on, success and errors are delivered by FileUploadCallback; the catch
                // below only covers failures up to the enqueue.
                okhttpCall.enqueue(FileUploadCallback(internalRequestParams, retryCount, responseClient))
            } catch (e: Exception) {
                Timber.tag(TAG).e(e, "Upload Exception :")
                try {
                    Thread.sleep(500)
                } catch (ex: Exception) {
                }
                // The raw exception message becomes the reason reported if this turns out to be
                // the last attempt.
                uploadErrorReason = e.message.toString()
                makeSynchronizedFileUploadRequest(internalRequestParams, retryCount + 1)
            }
        }

        /**
         * KtBilling variant of the upload: no cancellation check and no nonce, a password from
         * KtFileApi.getPassword(""), and the call is not registered by message id. It enqueues
         * with BillingFileUploadCallback and BillingFileUploadProgressListener, retrying only
         * failures that happen before the enqueue.
         */
        @JvmStatic
        @RestrictTo(RestrictTo.Scope.LIBRARY)
        fun makeSynchronizedFileUploadRequestKtBilling(internalRequestParams: InternalRequestParams, retryCount: Int) {

            try {
                OKHttpUtil.acceptAllHttpsCertificate(context)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            Timber.tag(TAG).d(internalRequestParams.toString())

            val header = internalRequestParams.headers
            val multipartFormDatas = internalRequestParams.formDatas
            val multipartFiles = internalRequestParams.uploadingFiles
            val responseClient: InternalResponseClient = internalRequestParams.responseClient

            // Reports the count that was passed in once it passes 5, without trying again.
            if (retryCount > 5) {
                responseClient.onErrorResponse(Exception("Maximum retry count exceeded for this file = $retryCount"))
                return
            }

            try {
                if (multipartFormDatas != null) {
                    // Only the password is added, and the same value is used on every attempt.
                    multipartFormDatas["password"] = KtFileApi.getPassword("")
                    Timber.tag(TAG).i("makeSynchronizedFileUploadRequestKtBilling: \n$internalRequestParams")
                }

                val multipartBodyBuilder = MultipartBody.Builder()
                        .setType(MultipartBody.FORM)

                if (multipartFormDatas != null) {
                    for (key in multipartFormDatas.keys) {
                        Timber.tag(TAG).i("makeStringRequest multipartFormData : $key = ${if (key == "password") "***" else multipartFormDatas[key]}")
                        multipartFormDatas[key]?.let { multipartBodyBuilder.addFormDataPart(key, it) }
                    }
                }
                if (multipartFiles != null) {
                    for (key in multipartFiles.keys) {
                        val uploadingFile = multipartFiles[key]

                        var mimeType: String = determineFileMimeType(uploadingFile)
                        if (TextUtils.isEmpty(mimeType)) {
                            mimeType = "application/octet-stream"
                        }

                        if (uploadingFile != null) {
                            Timber.tag(TAG).i("name: %s, size: %s, mimeType: %s", uploadingFile.name, uploadingFile.length(), mimeType)
                        }
                        multipartBodyBuilder.addFormDataPart(key, uploadingFile!!.name, OKHttpFileRequestBody(uploadingFile,
                                mimeType, BillingFileUploadProgressListener(responseClient)))
                    }
                }

                val client = OkHttpClient().newBuilder()
                        .connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                        .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                        .build()

                val request = Request.Builder()
                        .url(internalRequestParams.url)

                if (header != null) {
                    for (key in header.keys) {
                        Timber.tag(TAG).i("makeStringRequest header : $key = ${header[key]}")
                        header[key]?.let { request.addHeader(key, it) }
                    }
                }

                // The call is enqueued directly, and results from that point on are up to
                // BillingFileUploadCallback.
                client.newCall(request
                        .post(multipartBodyBuilder.build()).build()).enqueue(BillingFileUploadCallback(internalRequestParams, retryCount, responseClient))
            } catch (e: Exception) {
                Timber.tag(TAG).e(e, "Upload Exception :")
                try {
                    Thread.sleep(500)
                } catch (ex: Exception) {
                }
                // Retries store no reason, and the only error sent from here is the retry-limit
                // one.
                makeSynchronizedFileUploadRequestKtBilling(internalRequestParams, retryCount + 1)
            }
        }

        /**
         * Derives the type from the extension of the file's URI, e.g. "report.pdf" gives "pdf" and
         * so "application/pdf".
         */
        private fun determineFileMimeType(file: File?): String {

            try {
                val fileUrl = file!!.toURI().toURL().toString()
                val extension = MimeTypeMap.getFileExtensionFromUrl(fileUrl)

                var mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                // An empty or unknown extension gives no mapping and falls back to
                // application/octet-stream.
                if (mimeType == null) {
                    mimeType = "application/octet-stream"
                }

                return mimeType
            } catch (ex: MalformedURLException) {
                Timber.tag(TAG).e(ex, "MalformedURLException")
            } catch (ex: NullPointerException) {
                Timber.tag(TAG).e(ex, "NullPointerException")
            }

            // Reached for a null file, through the caught NullPointerException, or for a malformed
            // URL, so callers always get a non-empty type.
            return "application/octet-stream"
        }

        /**
         * Maps network and parsing exceptions to fixed short messages and returns every other
         * exception unchanged.
         */
        fun sanitizeException(e: Exception): Exception {
            return when {
                e is UnknownHostException -> {
                    Exception("Unable to resolve host")
                }
                e is ConnectException -> {
                    Exception("Unable to reach the server")
                }
                e is SocketTimeoutException -> {
                    Exception("Connection timed out")
                }
                // IllegalStateException is treated as a parse failure here too, so any
                // IllegalStateException reports "Invalid data format received".
                e is JsonSyntaxException ||
                        e is JsonParseException ||
                        e is IllegalStateException -> {
                    Exception("Invalid data format received")
                }
                else -> {
                    // Unmapped exceptions keep their own type and message.
                    e
                }
            }
        }

        /**
         * Returns a single JSON object as a string. A JSON object is passed through org.json, a
         * non-empty array yields its first element, and anything else is read as comma- or
         * line-separated key=value pairs. It throws JSONException only when non-empty text yields
         * no pair at all.
         */
        @JvmStatic
        @RestrictTo(RestrictTo.Scope.LIBRARY)
        @Throws(JSONException::class)
        fun encodeResponseToJson(value: String): String {

            var response = value

            try {
                // Anything that fails to parse, or parses to something other than an object or
                // array, drops through to the key=value parsing.
                val json = JsonParser.parseString(response)
                if (json.isJsonObject) {
                    val data = JSONObject(response)
                    return data.toString()
                }
                if (json.isJsonArray) {
                    val jsonArray = json.asJsonArray
                    if (jsonArray.size() > 0) {
                        // The first element must itself be an object; otherwise asJsonObject
                        // throws and the text falls through to the key=value parsing, as an empty
                        // array also does.
                        val data = JSONObject(jsonArray[0].asJsonObject.toString())
                        return data.toString()
                    }
                }
            } catch (e: Exception) {
                Timber.tag(TAG).w("Not a json response, trying to parse as CSV")
            }
            var encodedResponse: JSONObject

            // Newlines and <br> tags count as separators like commas, so "a=1\nb=2<br>c=3" splits
            // into three pairs.
            response = response.trim { it <= ' ' }
            response = response.replace("\n", ",")
            response = response.replace("<br>", ",")
            response = response.replace("<br/>", ",")

            // Splitting on every comma means a value cannot contain a comma; it would be cut into
            // a second item.
            val responseSplits = response.split(",".toRegex()).toTypedArray()

            encodedResponse = JSONObject()

            val keyWithNumberOfValuesMap: HashMap<String, Int> = HashMap()
            for (responseSplit in responseSplits) {

                var responseSplit = responseSplit

                if (responseSplit.trim { it <= ' ' } != "") {
                    responseSplit = responseSplit.trim { it <= ' ' }
                    // The limit of 2 splits on the first "=" only, so "msg=a=b" gives key "msg"
                    // and value "a=b".
                    val keyValueSplits = responseSplit.split("=".toRegex(), 2).toTypedArray()

                    // Items without "=" are dropped; all values are stored as strings.
                    if (keyValueSplits.size == 2) {
                        val key = keyValueSplits[0].trim { it <= ' ' }
                        val value = keyValueSplits[1].trim { it <= ' ' }

                        // A repeated key turns into an array in order, e.g. "k=1,k=2,k=3" gives
                        // {"k":["1","2","3"]}; the count map tracks when the first value has to be
                        // wrapped.
                        val numberOfValuesStored = keyWithNumberOfValuesMap[key]

                        if (numberOfValuesStored == null) {
                            encodedResponse.put(key, value)
                            keyWithNumberOfValuesMap[key] = 1
                        } else {
                            if (numberOfValuesStored == 1) {
                                val previousSavedValue = encodedResponse.getString(key)
                                val valuesArray = JSONArray()
                                valuesArray.put(previousSavedValue).put(value)
                                encodedResponse.put(key, valuesArray)
                            } else {
                                val savedValues = encodedResponse.getJSONArray(key)
                                savedValues.put(value)
                                encodedResponse.put(key, savedValues)
                            }
                            keyWithNumberOfValuesMap[key] = numberOfValuesStored + 1
                        }
                    }
                }
            }

            // Empty or blank input returns "{}", while text such as "[]" or "error" with no pair
            // throws.
            if (response.isNotEmpty() && encodedResponse.length() == 0) {
                throw JSONException("Invalid message format")
            }

            // A key read from a JSON array reply is returned before this point, so only the
            // key=value path reaches here.
            return encodedResponse.toString()
        }

    }

}
