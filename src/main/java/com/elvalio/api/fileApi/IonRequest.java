/*
 * Sends HTTP requests through the Ion library and turns the replies into JSON text. String
 * requests run either asynchronously with a callback or blocking. File downloads and uploads
 * always block, and they attach a password and nonce taken from API's static fields. A new nonce
 * is fetched when none is cached or the cached one is older than API.nonceRetryTime. Downloads and
 * uploads retry by calling themselves with a higher count until the count passes 5, and they
 * report every outcome through the request's response client. Each request builder uses the
 * context stored by prepareIon, with a 60-second timeout and a Connection: close header.
 */
package com.elvalio.api.fileApi;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;
import com.elvalio.crypto.file.FileEncryptionDecryptionHandler;
import timber.log.Timber;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static. The instance returned by access() is only needed for
 * setShouldPrintResponse, which writes the static flag.
 */
class IonRequest {

    private static final String TAG = "IonRequest";
    /**
     * Applied to every request builder in this class.
     */
    private static final int timeoutMillis = 60000;
    /**
     * Read by every request method; when true, the raw reply body is logged as well.
     */
    private static boolean shouldPrintResponse = false;
    /**
     * Maps a download's destination file to the length in its Content-Length header, or to -1 when
     * the header is missing or cannot be parsed. The headers callback fills it and the progress
     * callback of the same download reads it. Entries are never removed, so a later download to
     * the same file sees the old value until its own headers arrive.
     */
    private static final Map<File, Long> contentLengthMapper = new ConcurrentHashMap<>();
    /**
     * Set by prepareIon and cleared by clearContext. After clearContext, requests would build on a
     * null context until prepareIon runs again.
     */
    private static Context applicationContext;
    private static IonRequest instance;

    /**
     * Creates the instance on the first call. It checks again inside the class lock so that two
     * threads racing on that first call do not both construct one.
     */
    static IonRequest access() {
        if (instance == null) {
            synchronized (IonRequest.class) {
                if (instance == null) {
                    instance = new IonRequest();
                }
            }
        }
        return instance;
    }

    private IonRequest() {
    }

    /**
     * Stores the context that every Ion builder in this class is made from; call this before any
     * request.
     */
    static void prepareIon(Context context) {
        applicationContext = context;
    }

    static Context getContext() {
        return applicationContext;
    }

    static void clearContext() {
        applicationContext = null;
    }

    /**
     * Returns at once and reports through responseListener from Ion's callback. onResponse gets
     * the trimmed body, converted to JSON text when shouldConvertToJson is set.
     * onErrorResponse(e1, result) gets conversion failures together with the body, and
     * onErrorResponse(e) gets transport errors. A null formDataMode falls back to BODY_FORM_DATA.
     */
    static void makeStringRequest(String url, Map<String, String> formDatas, String reqBody, final boolean shouldConvertToJson, FormDataType formDataMode, final InternalResponseClient responseListener) {

        if (formDataMode == null)
            formDataMode = FormDataType.BODY_FORM_DATA;

        // Pairs are appended without URL encoding. The first pair gets '?' and the rest '&', in
        // the map's iteration order; for example, {a=1, b=2} on "/f" gives "/f?a=1&b=2".
        if (formDatas != null && formDataMode == FormDataType.URL_PARAM) {
            boolean isFirstElement = true;
            for (String key : formDatas.keySet()) {
                if (isFirstElement) {
                    url += "?" + key + "=" + formDatas.get(key);
                    isFirstElement = false;
                } else {
                    url += "&" + key + "=" + formDatas.get(key);
                }
            }
        }

        Timber.tag(TAG).i("makeStringRequest url : %s", url);

        Builders.Any.B requestBuilder = Ion.with(applicationContext)
                .load(url)
                .addHeader("Connection", "close")
                .setTimeout(timeoutMillis);

        // Runs only in BODY_FORM_DATA mode, so pairs already put in the URL are not sent a second
        // time.
        if (formDatas != null && formDataMode == FormDataType.BODY_FORM_DATA)
            for (String key : formDatas.keySet()) {
                Timber.tag(TAG).i("makeStringRequest param : " + key + " = " + formDatas.get(key));
                requestBuilder.setBodyParameter(key, formDatas.get(key));
            }

        if (reqBody != null) {
            // Text that is not a JSON object throws here, before any request is sent, so the
            // caller gets the exception rather than the listener.
            JsonObject jo = new JsonParser().parse(reqBody).getAsJsonObject();
            Timber.tag(TAG).i("makeStringRequest req Body : %s", reqBody);
            requestBuilder.setJsonObjectBody(jo);
        }

        requestBuilder.asString().setCallback((e, result) -> {
            if (e == null) {
                result = result.trim();
                if (shouldPrintResponse)
                    Timber.tag(TAG).i(result);
                try {
                    if (shouldConvertToJson) {
                        // encodeResponseToJson throws JSONException for text that has no key=value
                        // pair. The catch below sends that to onErrorResponse with the trimmed
                        // body. An exception thrown by onResponse itself is caught there too.
                        result = IonRequest.encodeResponseToJson(result);
                    }
                    Timber.tag(TAG).i("makeStringRequest Ion Response :" + result.trim());
                    responseListener.onResponse(result.trim());
                } catch (Exception e1) {
                    Timber.tag(TAG).w(e1, "makeStringRequest Request successful with response = %s", result);
                    responseListener.onErrorResponse(e1, result);
                }

            } else {
                Timber.tag(TAG).i(e, "makeStringRequest String req error : ");
                responseListener.onErrorResponse(e);
            }
        });

    }

    /**
     * Blocks the calling thread until the reply arrives. Form data is always sent as body
     * parameters, and the reply is always converted to JSON text. A transport failure surfaces as
     * ExecutionException, and a reply that cannot be converted as JSONException.
     */
    static String makeSynchronizedStringRequest(String url, Map<String, String> formDatas) throws JSONException, ExecutionException, InterruptedException {
        Timber.tag(TAG).i("makeSynchronizedStringRequest String req url : " + url);

        Builders.Any.B requestBuilder = Ion.with(applicationContext)
                .load(url)
                .addHeader("Connection", "close")
                .setTimeout(timeoutMillis);

        if (formDatas != null)
            for (String key : formDatas.keySet()) {
                Timber.tag(TAG).i("makeSynchronizedStringRequest String req param : " + key + " = " + formDatas.get(key));
                requestBuilder.setBodyParameter(key, formDatas.get(key));
            }


        String response = requestBuilder.asString().get();
        response = response.trim();
        if (shouldPrintResponse)
            Timber.tag(TAG).i("makeSynchronizedStringRequest: reponse: " + response);
        // Unlike the asynchronous variant, conversion is not optional, and its JSONException
        // reaches the caller.
        response = IonRequest.encodeResponseToJson(response);
        return response;
    }

    /**
     * Blocks until the body is fetched. It then writes the body to the destination file,
     * decrypting first when encryption parameters are set, and passes the absolute path to
     * onResponse. Failures are reported through the response client rather than thrown. Each retry
     * is a recursive call, and the caller returns as soon as that call has reported.
     */
    static void makeSynchronizedFileDownloadRequest(final InternalRequestParams internalRequestParams, int retryCount) {
        Map<String, String> formDatas = internalRequestParams.getFormDatas();
        final File destFile = internalRequestParams.getDownloadDestFile();
        final InternalResponseClient responseClient = internalRequestParams.getResponseClient();

        // Each retry passes retryCount + 1, so a download started at 0 makes at most six attempts
        // before this error is reported.
        if (retryCount > 5) {
            responseClient.onErrorResponse(new Exception("Maximum retry count exceeded for this file = " + retryCount));
            return;
        }

        try {
            // Uploads use the same cached nonce. It is refetched when missing or when older than
            // API.nonceRetryTime milliseconds.
            if (TextUtils.isEmpty(API.lastNonce) || System.currentTimeMillis() - API.nonceFetchTime > API.nonceRetryTime) {
                API.lastNonce = Nonce.getNonceSynchronized(internalRequestParams.getUrl(), null, FileApi.getFileHandlingNonce());
                API.nonceFetchTime = System.currentTimeMillis();
            }
            // The fetch gave no nonce, so wait 500 ms and retry with the count raised.
            if (TextUtils.isEmpty(API.lastNonce)) {
                Timber.tag(TAG).e("Download nonce is empty.. retrying :");
                try {
                    Thread.sleep(500);
                } catch (Exception ignore) {
                }
                makeSynchronizedFileDownloadRequest(internalRequestParams, retryCount + 1);
                return;
            }

            // Writes into the caller's map, so password and nonce stay in it across retries and
            // are overwritten on each attempt. The password is derived from the current nonce.
            if (formDatas != null) {
                formDatas.put("password", FileApi.getPassword(API.lastNonce));
                formDatas.put("nonce", API.lastNonce);
            }

            Builders.Any.B requestBuilder = Ion.with(applicationContext)
                    .load(internalRequestParams.getUrl())
                    .addHeader("Connection", "close")
                    .setTimeout(timeoutMillis);

            if (formDatas != null)
                for (String key : formDatas.keySet()) {
                    if (key.equals("filename")) {
                        String filename = formDatas.get(key);
                        if (filename != null && filename.contains("/")) {
                            int index = filename.lastIndexOf("/");
                            // Only the part after the last '/' is sent, unless that '/' is the last
                            // character. Example: "a/b/c.txt" becomes "c.txt".
                            if (index < filename.length() - 1)
                                filename = filename.substring(index + 1);
                            Timber.tag(TAG).e("makeSynchronizedFileDownloadRequest: Edited file name and set: %s from %s", filename, formDatas.get(key));
                        }
                        // The shortened name is written back into the map before the next line
                        // reads it, so the shortened value is what gets sent. A null filename is
                        // put back as null.
                        formDatas.put("filename", filename);
                    }
                    requestBuilder.setBodyParameter(key, formDatas.get(key));
                }

            Timber.tag(TAG).i("makeSynchronizedFileDownloadRequest: \n%s", internalRequestParams.toString());
            // Stores the announced length for this destination before the body arrives, so the
            // progress callback can use it in place of Ion's total. Only the text before the first
            // space is parsed; for example, "2048 bytes" gives 2048. A missing or unparsable
            // header stores -1.
            requestBuilder.onHeaders(headers -> {
                try {
                    String contentLengthStr = headers.getHeaders().getMultiMap().getString("content-length");
                    try {
                        if (contentLengthStr != null) {
                            if (contentLengthStr.contains(" ")) {
                                contentLengthStr = contentLengthStr.substring(0, contentLengthStr.indexOf(" "));
                            }
                            Long contentLength = Long.parseLong(contentLengthStr);
                            contentLengthMapper.put(destFile, contentLength);
                        } else {
                            contentLengthMapper.put(destFile, -1L);
                        }
                    } catch (Exception e) {
                        contentLengthMapper.put(destFile, -1L);
                        Timber.tag(TAG).i(e, "Cannot parse content-length :%s", contentLengthStr);
                    }
                } catch (Exception e) {
                    Timber.tag(TAG).e(e, "Exception");
                }
            });

            // Progress is downloaded * 100 / total, so 512 of 2048 bytes gives 25. When the stored
            // length is -1, no progress is sent. A total of 0 throws ArithmeticException, which
            // the catch below only logs.
            requestBuilder.progress((downloaded, total) -> {
                try {
                    if (contentLengthMapper.get(destFile) != null) {
                        total = contentLengthMapper.get(destFile);
                    }
                    int progress = 0;
                    if (total != -1) {
                        progress = (int) ((downloaded * 100) / total);
                        responseClient.onProgress(progress);
                    }
                    if (FileApi.DEBUG)
                        Timber.tag(TAG).d("Total: " + total + " Downloaded: " + downloaded + " Progress: " + progress);
                } catch (Exception e) {
                    Timber.tag(TAG).e(e, "Exception");
                }
            });

            // Blocks until the whole body is held in memory. A transport failure surfaces as
            // ExecutionException, which the outer generic catch reports.
            Response<byte[]> result = requestBuilder.asByteArray().withResponse().get();

            Multimap headerMap = result.getHeaders().getHeaders().getMultiMap();
            String contentType = headerMap.getString("content-type");

            // An HTML content type is handled as a status reply rather than as file data, and it
            // is parsed as JSON or as key=value text.
            if (contentType != null && contentType.trim().contains("text/html")) {
                String response = new String(result.getResult());
                Timber.tag(TAG).i("Download Response :" + response);
                response = IonRequest.encodeResponseToJson(response);

                JSONObject responseJson = new JSONObject(response);
                // A reply without a numeric status throws JSONException, which the outer handler
                // turns into a retry after 500 ms.
                int status = responseJson.getInt("status");
                // For these three statuses, the nonce in the reply, if present, replaces the
                // cached one, and the download is retried after 50 ms.
                if (status == 106 || status == 109 || status == 110) {
                    if (responseJson.has("nonce")) {
                        API.lastNonce = responseJson.getString("nonce");
                        API.nonceFetchTime = System.currentTimeMillis();
                    }
                    try {
                        Thread.sleep(50);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    makeSynchronizedFileDownloadRequest(internalRequestParams, (retryCount + 1));
                } else {
                    responseClient.onErrorResponse(new Exception("Unknown exception with status code = " + status));
                }
            } else { // Service sent a file
                try {
                    // Only the first 50 bytes are checked, decoded with the platform charset. A
                    // body shorter than 50 bytes throws, and the catch below reports it as an
                    // invalid file. If "nonce" or "status" appears in those bytes, the body is
                    // treated as a status reply that arrived without an HTML content type.
                    String response = new String(result.getResult(), 0, 50);
                    if (response.contains("nonce") || response.contains("status")) {
                        responseClient.onErrorResponse(new Exception("Invalid file downloaded"));
                    } else {
                        String filepath = "";
                        // onProgress(-3) marks the decrypt stage. The received bytes go to the
                        // separate encrypted file and are decrypted into destFile. The encrypted
                        // copy is then deleted before progress 100 and the response are sent.
                        if (internalRequestParams.getEncryptionParameters() != null) {
                            internalRequestParams.getResponseClient().onProgress(-3);
                            String encryptedFilepath = writeToFile(internalRequestParams.getDownloadEncryptedDestFile(), result.getResult());
                            Timber.tag(TAG).i("Encrypted File saved to : %s", encryptedFilepath);
                            FileEncryptionDecryptionHandler.doDecryptFile(internalRequestParams.getEncryptionParameters(), internalRequestParams.getDownloadEncryptedDestFile(), destFile);

                            if (internalRequestParams.getDownloadEncryptedDestFile().exists()) {
                                internalRequestParams.getDownloadEncryptedDestFile().delete();
                                Timber.tag(TAG).w("Deleted Encrypted File saved at : %s", encryptedFilepath);
                            }
                            internalRequestParams.getResponseClient().onProgress(100);
                            filepath = destFile.getAbsolutePath();
                        } else filepath = IonRequest.writeToFile(destFile, result.getResult());
                        responseClient.onResponse(filepath);
                        Timber.tag(TAG).i("File saved to : %s", filepath);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    responseClient.onErrorResponse(new Exception("Invalid file downloaded"));
                }
            }

        } catch (JSONException e) {
            Timber.tag(TAG).e(e, "Download JSONException :");
            try {
                Thread.sleep(500);
            } catch (Exception ignore) {
            }
            makeSynchronizedFileDownloadRequest(internalRequestParams, (retryCount + 1));
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Download Exception :");
            responseClient.onErrorResponse(e);
        }
    }

    /**
     * Returns the absolute path, or null if the file is null. A failed write throws.
     */
    private static String writeToFile(File destinationFile, byte[] fileStream) throws IOException {
        try {
            InputStream inputStream = new ByteArrayInputStream(fileStream);
            if (destinationFile == null) return null;
            // Copies the array through a 1 KB buffer and overwrites any existing file. The output
            // stream is closed by try-with-resources even when a write throws.
            try (FileOutputStream fileOutputStream = new FileOutputStream(destinationFile)) {
                byte[] buffer = new byte[1024];
                int len;
                while ((len = inputStream.read(buffer)) != -1)
                    fileOutputStream.write(buffer, 0, len);
                fileOutputStream.flush();
            }
            inputStream.close();
            return destinationFile.getAbsolutePath();
        } catch (IOException e) {
            Timber.tag(TAG).e(e, "writeToFile failed :");
            throw e;
        }
    }

    /**
     * When encryption parameters are set, each upload file is encrypted next to the original, and
     * its map entry is replaced before the upload starts. onProgress(-2) marks the encrypt stage,
     * and onProgress(0) marks the start of the upload. The caller's map is changed in place, so
     * afterwards it points at the encrypted files.
     */
    static void encryptAndMakeSynchronizedFileUploadRequestIfNecessary(InternalRequestParams internalRequestParams, int retryCount) {
        if (internalRequestParams.getEncryptionParameters() != null) {
            internalRequestParams.getResponseClient().onProgress(-2);
            Map<String, File> multipartFiles = internalRequestParams.getUploadingFiles();
            if (multipartFiles != null) {
                for (String key : multipartFiles.keySet()) {
                    File uploadingFile = multipartFiles.get(key);
                    String uploadingFilePath = uploadingFile.getAbsolutePath();
                    // Example: "/x/photo.jpg" is encrypted to "/x/photo_enc.jpg", and "/x/photo" to
                    // "/x/photo_enc".
                    int dotIndex = uploadingFilePath.lastIndexOf(".");
                    // A dot that is missing or sits in a directory name moves the insertion point
                    // to the end, so no extension is kept. For example, "/x.d/photo" becomes
                    // "/x.d/photo_enc".
                    if (dotIndex <= uploadingFilePath.lastIndexOf(File.separator)) dotIndex = uploadingFilePath.length();
                    String ext = uploadingFilePath.substring(dotIndex);
                    String encryptedFilePath = uploadingFilePath.substring(0, dotIndex) + "_enc" + ext;
                    Timber.tag(TAG).w("Encrypting file : %s -> %s", uploadingFilePath, encryptedFilePath);
                    File fileToUpload = new File(encryptedFilePath);

                    FileEncryptionDecryptionHandler.doEncryptFile(internalRequestParams.getEncryptionParameters(), uploadingFile, fileToUpload);

                    // The encrypted file is sent under the same multipart field name as the
                    // original.
                    multipartFiles.put(key, fileToUpload);
                }
            }
        }
        internalRequestParams.getResponseClient().onProgress(0);
        Timber.tag(TAG).w("Going to upload file: %s", internalRequestParams);
        makeSynchronizedFileUploadRequest(internalRequestParams, retryCount);
    }

    /**
     * Sends the form fields and files as one multipart request and blocks for the reply. Nonce
     * handling and the retry limit work as in the download. Any status other than 106, 109 or 110
     * is passed to onResponse as JSON text, whatever its value.
     */
    private static void makeSynchronizedFileUploadRequest(final InternalRequestParams internalRequestParams, int retryCount) {
        Timber.tag(TAG).d(internalRequestParams.toString());

        Map<String, String> multipartFormDatas = internalRequestParams.getFormDatas();
        Map<String, File> multipartFiles = internalRequestParams.getUploadingFiles();
        final InternalResponseClient responseClient = internalRequestParams.getResponseClient();

        if (retryCount > 5) {
            responseClient.onErrorResponse(new Exception("Maximum retry count exceeded for this file = " + retryCount));
            return;
        }

        try {

            if (TextUtils.isEmpty(API.lastNonce) || System.currentTimeMillis() - API.nonceFetchTime > API.nonceRetryTime) {
                API.lastNonce = Nonce.getNonceSynchronized(internalRequestParams.getUrl(), null, FileApi.getFileHandlingNonce());
                API.nonceFetchTime = System.currentTimeMillis();
            }
            if (TextUtils.isEmpty(API.lastNonce)) {
                Timber.tag(TAG).e("Upload nonce is empty.. retrying :");
                try {
                    Thread.sleep(500);
                } catch (Exception ignore) {
                }
                makeSynchronizedFileUploadRequest(internalRequestParams, (retryCount + 1));
                return;
            }

            // Writes into the caller's map, so password and nonce are refreshed on every attempt.
            if (multipartFormDatas != null) {
                multipartFormDatas.put("password", FileApi.getPassword(API.lastNonce));
                multipartFormDatas.put("nonce", API.lastNonce);
            }

            Builders.Any.B requestBuilder = Ion.with(applicationContext)
                    .load(internalRequestParams.getUrl())
                    .addHeader("Connection", "close")
                    .setTimeout(timeoutMillis);

            Timber.tag(TAG).i("makeSynchronizedFileUploadRequest: \n" + internalRequestParams.toString());
            Timber.tag(TAG).i("request Builder: \n" + requestBuilder.toString());

            if (multipartFormDatas != null)
                for (String key : multipartFormDatas.keySet()) {
                    requestBuilder.setMultipartParameter(key, multipartFormDatas.get(key));
                }

            if (multipartFiles != null)
                for (String key : multipartFiles.keySet()) {
                    File uploadingFile = multipartFiles.get(key);

                    // Null when the extension is unknown. The value is passed to Ion as the
                    // content type of the part.
                    String fileType = determineFileMimeType(uploadingFile);

                    requestBuilder.setMultipartFile(key, fileType, uploadingFile);
                }

            // With a known total, a percentage is sent; for example, 300 of 1200 bytes gives 25.
            // With a total of -1, the raw byte count is sent instead, so listeners can receive
            // values above 100.
            requestBuilder.uploadProgressHandler((uploaded, total) -> {
                try {
                    int progress = 0;
                    if (total != -1) {
                        progress = (int) ((uploaded * 100) / total);
                        responseClient.onProgress(progress);
                    } else {
                        responseClient.onProgress((int) uploaded);
                    }
                    if (FileApi.DEBUG)
                        Timber.tag(TAG).d("Total: " + total + " Uploaded: " + uploaded + " Progress: " + progress);
                } catch (Exception e) {
                    Timber.tag(TAG).e(e, "Exception");
                }
            });

            try {
                String response = requestBuilder.asString().get();
                if (shouldPrintResponse)
                    Timber.tag(TAG).i(response);

                response = IonRequest.encodeResponseToJson(response);
                JSONObject responseJson = new JSONObject(response);

                int status = responseJson.getInt("status");
                // For these three statuses, the nonce in the reply, if present, replaces the
                // cached one, and the upload is retried after 500 ms.
                if (status == 106 || status == 109 || status == 110) {
                    if (responseJson.has("nonce")) {
                        API.lastNonce = responseJson.getString("nonce");
                        API.nonceFetchTime = System.currentTimeMillis();
                    }
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Timber.tag(TAG).w("Upload with response = " + response + " retrying again");
                    makeSynchronizedFileUploadRequest(internalRequestParams, (retryCount + 1));
                } else {
                    // Sends the parsed object re-serialised, not the raw reply text.
                    responseClient.onResponse(responseJson.toString());
                    Timber.tag(TAG).i("Uploaded successfully with response = " + response);
                }
            } catch (JSONException e) {
                Timber.tag(TAG).e(e, "JSONException ");
                try {
                    Thread.sleep(500);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                makeSynchronizedFileUploadRequest(internalRequestParams, (retryCount + 1));
            } catch (Exception e) {
                Timber.tag(TAG).e(e, "Exception ");
                responseClient.onErrorResponse(e);
            }

        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Upload Exception :");
            responseClient.onErrorResponse(e);
        }
    }


    /**
     * Looks up the MIME type from the file's extension with Android's MimeTypeMap. The path is
     * first turned into a file URL, because getFileExtensionFromUrl works on URL text. It returns
     * null for an unknown extension, a URL that cannot be built, or a null file, which ends in the
     * NullPointerException catch.
     */
    private static String determineFileMimeType(File file) {
        String fileType = null;
        try {
            String uri = file.toURI().toURL().toString();
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri);
            fileType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return fileType;
    }

    static String encodeResponseToJson(String response) throws JSONException {
        /* Converts a key=value response, separated by commas or <br>, into a JSON string */
        JSONObject jsonResponse = null;
        //If its already a valid json string just return it
        try {
            // Text that is already a JSON object is returned re-serialised, so its spacing may
            // differ from the input.
            jsonResponse = new JSONObject(response);
            return jsonResponse.toString();
        } catch (Exception e) {
            Timber.tag(TAG).w("Not a json response, trying to parse as CSV");
            // Newlines are dropped and both <br> forms become commas. For example,
            // "status=0<br>nonce=ab" splits into two pairs.
            response = response.trim();
            response = response.replaceAll("\n", "");
            response = response.replaceAll("<br>", ",");
            response = response.replaceAll("<br/>", ",");
            String[] responseSplits = response.split(",");
            jsonResponse = new JSONObject();

            // Counts the values seen for each key, which decides between storing a plain string
            // and storing an array.
            HashMap<String, Integer> keyWithNumberOfValuesMap = new HashMap<>();

            for (String responseSplit : responseSplits) {
                if (responseSplit.trim().equals(""))
                    continue;
                // A piece splits at its first '=', so a value keeps its own '=' (such as Base64
                // padding). Pieces with no '=' are dropped silently.
                String[] keyValueSplits = responseSplit.trim().split("=", 2);
                if (keyValueSplits.length == 2) {
                    String key = keyValueSplits[0].trim();
                    String value = keyValueSplits[1].trim();

                    // The first value for a key is stored as a string, the second turns it into a
                    // two-element array, and later values are appended. For example, "a=1,a=2,a=3"
                    // gives {"a":["1","2","3"]}.
                    if (keyWithNumberOfValuesMap.get(key) == null) {
                        jsonResponse.put(key, value);
                        keyWithNumberOfValuesMap.put(key, 1);

                    } else {
                        Integer numberOfValuesStored = keyWithNumberOfValuesMap.get(key);
                        if (numberOfValuesStored != null && numberOfValuesStored == 1) {
                            String previousSavedValue = jsonResponse.getString(key);
                            JSONArray valuesArray = new JSONArray();
                            valuesArray.put(previousSavedValue);
                            valuesArray.put(value);
                            jsonResponse.put(key, valuesArray);
                        } else {
                            JSONArray savedValues = jsonResponse.getJSONArray(key);
                            savedValues.put(value);
                            jsonResponse.put(key, savedValues);
                        }
                        keyWithNumberOfValuesMap.put(key, (numberOfValuesStored + 1));
                    }
                }
            }
            // Text with content but no key=value pair, such as "hello" or ",,", is rejected. An
            // empty or whitespace-only reply yields "{}".
            if (response.length() > 0 && jsonResponse.length() == 0) {
                throw new JSONException("Invalid message format");
            }
            return jsonResponse.toString();
        }
    }

    /**
     * Although this is an instance method, it sets the static flag, so it affects every request
     * made through this class.
     */
    public void setShouldPrintResponse(boolean shouldPrintResponse) {
        IonRequest.shouldPrintResponse = shouldPrintResponse;
    }
}
