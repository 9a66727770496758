/*
 * Queues multipart file uploads and runs file downloads against a configured base URL, and reports
 * each outcome to listener callbacks that are mostly posted to the Android main thread. Call
 * startFileApi first: it creates the two bounded queues and starts the compressor and
 * upload/download threads, which configureWith then configures. The compressor thread is built
 * over both queues and the upload/download thread over the request queue. Uploads pass through a
 * shared lock and flag, so each call waits until the previous one ends and then places one request
 * on the compressor queue. Downloads run up to five at a time on a pool, skip a destination file
 * that is already in progress, and block their worker until the request completes. Both paths add
 * the user name, nonce and an MD5-derived password to the form data, and retry with a fresh nonce
 * up to a limit.
 */
package com.elvalio.api.fileApi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.elvalio.api.fileApi.fileApiInterfaces.FileDownloadListener;
import com.elvalio.api.fileApi.fileApiInterfaces.FileUploadListener;
import com.elvalio.api.fileApi.types.RequestType;
import com.elvalio.crypto.file.FileEncryptionParameters;
import timber.log.Timber;

import java.io.File;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

@SuppressWarnings("unused")
public class FileApi {
    /**
     * Set only by configureWith. The internal upload and download methods refuse to run while it
     * is empty or the literal string "null".
     */
    protected static String baseUrl;
    protected static String userName;
    /**
     * Never placed in form data directly: getPassword hashes it together with the current nonce
     * and the user name.
     */
    private static String password;
    /**
     * When non-empty, it is sent as the API.X_AUTH_TOKEN header on every upload and download. When
     * empty, no header map is built and a null header is passed on.
     */
    private static String authToken;
    /**
     * Read and written with double-checked locking on FileApi.class. The field is not volatile, so
     * the outer check is only a fast path and the inner check under the lock decides.
     */
    private static boolean isApiStarted = false;
    private static CompressorThread compressorThread;
    private static UploadDownloadThread uploadDownloadThread;
    /**
     * Created in startFileApi with capacity 1000. Upload uses add, which throws
     * IllegalStateException when the queue is full, and upload's catch block turns that into a
     * listener error.
     */
    private static volatile ArrayBlockingQueue<InternalRequestParams> compressorQueue;
    private static volatile ArrayBlockingQueue<InternalRequestParams> requestQueue;
    /**
     * Keyed by message id string. Entries are removed when an upload or download finishes or
     * fails, and cancelProcess and isProcessCanceled look items up here. startFileApi replaces it
     * with a new empty map.
     */
    public static volatile Map<String, FileUploadDownloadParams> fileUploadDownloadParamsMap = new ConcurrentHashMap<>();
    
    /**
     * Form-data key whose value identifies a transfer in fileUploadDownloadParamsMap. A missing
     * value becomes the key "null" through string concatenation.
     */
    public static final String MESSAGE_ID = "messageId";
    public static final String IS_RAW_FILE = "isRawFile";
    
    /**
     * Gates the verbose Timber logging in upload and download. configureWith overwrites it.
     */
    public static boolean DEBUG = true;

    /**
     * A second call while started does nothing. Each real start resets the params map, so entries
     * from an earlier run are dropped.
     */
    public static void startFileApi(Context context) {
        if (!isApiStarted) {
            synchronized (FileApi.class) {
                if (!isApiStarted) {
                    isApiStarted = true;
                    OKHttpRequest.prepareIon(context);
                    fileUploadDownloadParamsMap = new ConcurrentHashMap<>();

                    // Each queue holds at most 1000 pending requests.
                    compressorQueue = new ArrayBlockingQueue<>(1000);
                    requestQueue = new ArrayBlockingQueue<>(1000);
    
                    compressorThread = new CompressorThread(context, compressorQueue, requestQueue);
                    compressorThread.start();
    
                    uploadDownloadThread = new UploadDownloadThread(context, requestQueue);
                    uploadDownloadThread.start();
                }
            }
        }
    }
    
    /**
     * The static configuration stays set, and a later startFileApi builds fresh queues, threads
     * and params map.
     */
    public static void stopFileApi() {
        if (isApiStarted) {
            synchronized (FileApi.class) {
                if (isApiStarted) {
                    OKHttpRequest.clearContext();
                    
                    compressorThread.terminate();
    
                    uploadDownloadThread.terminate();
                    isApiStarted = false;
                }
                
            }
        }
    }
    
    /**
     * Must follow startFileApi, because it passes the compression config to compressorThread and
     * uploadDownloadThread. Those are null before the first start, and calling here earlier throws
     * NullPointerException.
     */
    public static void configureWith(ApiConfig config){
        // An empty or literal "null" URL is only logged. The value is still stored, and later
        // requests then fail fast with an error.
        if(TextUtils.isEmpty(config.getUrl()) || config.getUrl().equals("null")){
            Timber.e("Api configured with invalid billing url");
        }
        
        baseUrl = config.getUrl();
        userName = config.getUserName();
        password = config.getPassword();
        authToken = config.getAuthToken();
        DEBUG = config.isDebugEnabled();
        OKHttpRequest.access().setShouldPrintResponse(config.isPrintResponse());
        compressorThread.setFileCompressionConfig(config.getFileCompressionConfig());
        uploadDownloadThread.setFileCompressionConfig(config.getFileCompressionConfig());
    }
    
    /**
     * The lock, condition and flag are static, so they coordinate every upload in the process.
     * Every path that ends an attempt must clear the flag and signal, or later uploads wait
     * forever.
     */
    public static class Upload {
        
        public static final ReentrantLock lock = new ReentrantLock();
        public static final Condition currentlyUploading = lock.newCondition();
    
        public static volatile boolean isCurrentlyUploading = false;
        
        /**
         * Single thread, so local-path uploads start in the order they were submitted. Nonce
         * retries instead call upload directly from the callback thread.
         */
        private static ExecutorService uploadService = Executors.newSingleThreadExecutor();
        /**
         * Most listener callbacks are posted through this handler. Only the invalid-URL error is
         * delivered directly on the worker thread.
         */
        private static Handler handler = new Handler(Looper.getMainLooper());
        
        /**
         * When KtFileApi.baseUrl is empty, runs the internal upload on uploadService with no
         * encryption, try count 0 and isProfilePicture false. Otherwise it hands the route, form
         * data, files and listener to KtFileApi.Upload.upload.
         */
        public static void upload(final String route,
                                  final Map<String, String> multipartFormDatas,
                                  final Map<String, File> multipartFiles,
                                  final Map<String, String> nonceFetchParams,
                                  final FileUploadListener fileUploadListener) {
            if(TextUtils.isEmpty(KtFileApi.baseUrl)) {
                uploadService.execute(() -> upload(route,
                        multipartFormDatas,
                        multipartFiles,
                        nonceFetchParams,
                        null,
                        fileUploadListener, 0,
                        false
                ));
            } else {
                KtFileApi.Upload.upload(route ,multipartFormDatas, multipartFiles, fileUploadListener);
            }
        }
        
        /**
         * Same dispatch as the first overload, with encryptionParameters passed through on both
         * branches.
         */
        public static void upload(final String route,
                                  final Map<String, String> multipartFormDatas,
                                  final Map<String, File> multipartFiles,
                                  final Map<String, String> nonceFetchParams,
                                  final FileEncryptionParameters encryptionParameters,
                                  final FileUploadListener fileUploadListener) {
            if(TextUtils.isEmpty(KtFileApi.baseUrl)) {
                uploadService.execute(() -> upload(route,
                        multipartFormDatas,
                        multipartFiles,
                        nonceFetchParams,
                        encryptionParameters,
                        fileUploadListener,
                        0,
                        false
                ));
            } else {
                KtFileApi.Upload.upload(route, multipartFormDatas, multipartFiles, encryptionParameters, fileUploadListener);
            }
        }
    
        /**
         * Same dispatch, carrying the isProfilePicture flag into the request on both branches.
         */
        public static void upload(final String route,
                                  final Map<String, String> multipartFormDatas,
                                  final Map<String, File> multipartFiles,
                                  final Map<String, String> nonceFetchParams,
                                  boolean isProfilePicture,
                                  final FileUploadListener fileUploadListener) {
            if(TextUtils.isEmpty(KtFileApi.baseUrl)) {
                uploadService.execute(() -> upload(route,
                        multipartFormDatas,
                        multipartFiles,
                        nonceFetchParams,
                        null,
                        fileUploadListener,
                        0,
                        isProfilePicture
                ));
            } else {
                KtFileApi.Upload.upload(route, multipartFormDatas, multipartFiles, isProfilePicture, fileUploadListener);
            }
        }
        
        /**
         * Returns as soon as the request is queued, not when it finishes; the attached response
         * client carries the outcome back. tryCount counts nonce refreshes: it is 0 on the first
         * call and grows by 1 on each needNonceAgain, and the call that arrives with 5 reports
         * failure instead of queueing. The listener must be non-null past the URL check.
         */
        private static void upload(final String route,
                                  final Map<String, String> multipartFormDatas,
                                  final Map<String, File> multipartFiles,
                                  final Map<String, String> nonceFetchParams,
                                  final FileEncryptionParameters encryptionParameters,
                                  final FileUploadListener fileUploadListener,
                                  final int tryCount,
                                   final boolean isProfilePicture) {
            
            // Checked before taking the lock so a misconfigured API fails at once. Here the
            // listener is called on this worker thread rather than through the handler, and a null
            // listener is tolerated.
            if(TextUtils.isEmpty(baseUrl) || baseUrl.equals("null")){
                if(fileUploadListener != null){
                    fileUploadListener.onUploadError(new FileApiError("Api configured with invalid billing url"));
                }
                return;
            }
            
            // Held until the finally block. await releases it while waiting, which lets the
            // response callbacks take it to clear the flag.
            lock.lock();
            
            if (DEBUG) Timber.tag(FileApi.class.getSimpleName()).i("upload: Acquired Lock");
            
            try {
                Map<String, String> header = null;
                
                if (!TextUtils.isEmpty(authToken)) {
                    header = new HashMap<>();
                    header.put(API.X_AUTH_TOKEN, authToken);
                }
    
                // Only one upload is handed to the compressor at a time
                while (isCurrentlyUploading) {
                    if (DEBUG) Timber.tag(FileApi.class.getSimpleName()).w("upload: File Uploading going to wait");
                    
                    // await can wake without a signal, which is why the flag is rechecked in a
                    // loop. signal wakes a single waiter, matching the single freed slot.
                    currentlyUploading.await();
                }
                
                // Set before the request is queued and cleared by whichever callback ends this
                // attempt.
                isCurrentlyUploading = true;
                
                if (DEBUG) Timber.tag(FileApi.class.getSimpleName()).i("upload: isCurrentlyUploading: true");
    
                // Joins the base and route with exactly one slash. For example, base "x/api" with
                // route "/up" gives "x/api/up", and so does base "x/api/" with route "up".
                final String requestUrl = (baseUrl.endsWith("/") ? baseUrl : baseUrl + "/")
                        + (route.startsWith("/") ? route.substring(1) : route);
                
    
                // Reached after five nonce refreshes: calls with tryCount 0 to 4 queue a request,
                // and the call with 5 only frees the slot and reports failure. The lock is
                // reentrant, so this nested lock/unlock leaves the outer hold for the finally
                // block.
                if (tryCount == 5) {
                    lock.lock();
                    
                    isCurrentlyUploading = false;
    
                    currentlyUploading.signal();
    
                    lock.unlock();
                    
                    if (DEBUG) Timber.tag(FileApi.class.getSimpleName()).w("upload: tryCount == 5: sending signal to release lock");
                    
                    handler.post(() ->
                            fileUploadListener.onUploadError(new FileApiError("Upload failed after 5 try")));
    
                    return;
                }
    
                // Writes into the caller's map in place. It runs after any nonce refresh, so the
                // hash uses the current API.lastNonce. A map that rejects put throws here, and the
                // catch block reports that to the listener.
                FileApi.addGeneratedFormDatas(multipartFormDatas);
    
                // Effectively-final copy, so the anonymous client can reuse the same header when
                // it fetches a new nonce.
                final Map<String, String> finalHeader = header;
    
                InternalResponseClient responseClient = new InternalResponseClient() {
                    @Override
                    public void needNonceAgain() {

                        // The slot is freed first because the retry call below waits on
                        // isCurrentlyUploading. Without this it would block forever on its own
                        // flag.
                        FileApi.Upload.lock.lock();

                        FileApi.Upload.isCurrentlyUploading = false;

                        FileApi.Upload.currentlyUploading.signal();

                        FileApi.Upload.lock.unlock();
                        
                        // Fetched synchronously on the callback thread using the parameters from
                        // getFileHandlingNonce. The retry also uses those parameters in place of
                        // the ones passed in originally.
                        String nonce = Nonce.getNonceSynchronized(requestUrl, finalHeader, FileApi.getFileHandlingNonce());
                        
                        if (nonce == null) {
                            if (DEBUG) Timber.tag(FileApi.class.getSimpleName()).w("upload: nonce == null 2nd time: sending signal to release lock");
                            
                            handler.post(() -> fileUploadListener.onUploadError(new FileApiError("Nonce cannot be fetched")));
                        } else {
                            if (DEBUG) Timber.tag(FileApi.class.getSimpleName()).w("upload: with new nonce");
                            
                            // Stored globally before the retry, because addGeneratedFormDatas and
                            // getPassword read API.lastNonce when the retry rebuilds the form
                            // data.
                            API.lastNonce = nonce;
                            API.nonceFetchTime = System.currentTimeMillis();
                            
                            // Recursive retry on this callback thread with tryCount + 1. The same
                            // form map is refilled, which overwrites the old nonce and password.
                            upload(route, multipartFormDatas, multipartFiles, FileApi.getFileHandlingNonce(), encryptionParameters, fileUploadListener, tryCount + 1, isProfilePicture);
                        }
                    }
                    
                    @Override
                    void onResponse(String response) {
    
                        // The slot is freed before the listener is notified, so the next waiting
                        // upload can proceed while this callback is still queued on the main
                        // thread.
                        lock.lock();
    
                        isCurrentlyUploading = false;
    
                        FileApi.Upload.currentlyUploading.signal();
    
                        lock.unlock();
    
                        // The + "" turns a missing message id into the key "null", which removes
                        // nothing unless an entry with that key exists.
                        FileApi.fileUploadDownloadParamsMap.remove(multipartFormDatas.get(FileApi.MESSAGE_ID) +"");
                        
                        if (DEBUG) Timber.tag(FileApi.class.getSimpleName()).i("upload: onResponse(): sending signal to release lock");
                        
                        handler.post(() -> fileUploadListener.onUploadFinished(response));
                    }
                    
                    @Override
                    public void onProgress(int progress) {
                        handler.post(() -> fileUploadListener.onUploadProgress(progress));
                    }
                    
                    @Override
                    void onErrorResponse(Exception error) {
                        // Same release as onResponse; every terminal callback has to free the
                        // slot.
                        lock.lock();
    
                        isCurrentlyUploading = false;
    
                        FileApi.Upload.currentlyUploading.signal();
    
                        lock.unlock();
    
                        FileApi.fileUploadDownloadParamsMap.remove(multipartFormDatas.get(FileApi.MESSAGE_ID) +"");
    
                        if (DEBUG) Timber.tag(FileApi.class.getSimpleName()).e(error, "upload: onErrorResponse(): sending signal to release lock");
                        
                        handler.post(() -> fileUploadListener.onUploadError(new FileApiError(error.getMessage())));
                    }
                };
                
                // Uses add rather than put, so a full queue of 1000 throws instead of blocking
                // while the upload lock is held. The catch block below turns that into a listener
                // error.
                compressorQueue.add(new InternalRequestParams.Builder()
                        .withRequestType(RequestType.UPLOAD)
                        .withUrl(requestUrl)
                        .withHeaders(finalHeader)
                        .withFormDatas(multipartFormDatas)
                        .withUploadingFiles(multipartFiles)
                        .withResponseClient(responseClient)
                        .withEncryptionParameters(encryptionParameters)
                        .withIsProfilePicture(isProfilePicture)
                        .build()
                );
                
                if (DEBUG) Timber.tag(FileApi.class.getSimpleName()).i("upload: new upload request added to compressor queue");
                
            } catch (Exception e) {
                // signal needs the lock, which is still held here. The finally block then releases
                // it.
                isCurrentlyUploading = false;
                currentlyUploading.signal();
                handler.post(() ->fileUploadListener.onUploadError(new FileApiError(e.getMessage())));
                Timber.tag(FileApi.class.getSimpleName()).e(e, "upload: Exception");
            } finally {
                lock.unlock();
            }
        }
    }
    
    /**
     * Downloads do not wait on each other: the pool runs up to five at once, and only duplicate
     * destination files are filtered out.
     */
    public static class Download {
        
        private static ExecutorService downloadService = Executors.newFixedThreadPool(5);
        private static Handler handler = new Handler(Looper.getMainLooper());
        
        /**
         * Destination files currently in flight. addIfAbsent checks and inserts in one atomic
         * step, and it compares entries with File.equals, which compares path names.
         */
        private static final CopyOnWriteArrayList<File> downloaderQueue = new CopyOnWriteArrayList<>();
        
        /**
         * A null formDatas becomes a fresh mutable map, because addGeneratedFormDatas writes into
         * it.
         */
        public static void download(final String route,
                                    final File destFile,
                                    Map<String, String> formDatas,
                                    final Map<String, String> nonceFetchParams,
                                    final FileDownloadListener fileDownloadListener) {
            
            Map<String, String> formData = formDatas != null ? formDatas : new HashMap<>();
            
            
            if(TextUtils.isEmpty(KtFileApi.baseUrl)) {
                downloadService.execute(() -> download(route, destFile, formData,
                        null, nonceFetchParams, null,
                        fileDownloadListener, 0));
            } else {
                KtFileApi.Download.download(route, destFile, formData, fileDownloadListener);
            }
        }
    
        /**
         * Sends jsonBody together with an empty form map. That map still receives the generated
         * user, nonce and password fields.
         */
        public static void download(final String route,
                                    final File destFile,
                                    String jsonBody,
                                    final Map<String, String> nonceFetchParams,
                                    final FileDownloadListener fileDownloadListener) {
            
            if(TextUtils.isEmpty(KtFileApi.baseUrl)) {
                downloadService.execute(() -> download(route, destFile, new HashMap<>(),
                        jsonBody, nonceFetchParams, null,
                        fileDownloadListener, 0));
            } else {
                KtFileApi.Download.download(route, destFile, jsonBody, fileDownloadListener);
            }
        }
        
        /**
         * Same as the form-data overload, with encryptionParameters passed through on both
         * branches.
         */
        public static void download(final String route,
                                    final File destFile,
                                    Map<String, String> formDatas,
                                    final Map<String, String> nonceFetchParams,
                                    final FileEncryptionParameters encryptionParameters,
                                    final FileDownloadListener fileDownloadListener) {
            
            Map<String, String> formData = formDatas != null ? formDatas : new HashMap<>();
    
            
            if(TextUtils.isEmpty(KtFileApi.baseUrl)) {
                downloadService.execute(() -> download(route, destFile, formData,
                        null, nonceFetchParams, encryptionParameters,
                        fileDownloadListener, 0));
            } else {
                KtFileApi.Download.download(route, destFile, formData, encryptionParameters, fileDownloadListener);
            }
        }
        
        /**
         * Blocks its downloadService worker, or the nonce callback thread, through the synchronous
         * request. Calls with tryCount 0 to 4 make a request, and the call with 5 reports failure.
         */
        private static void download(final String route,
                                     final File destFile,
                                     final Map<String, String> formDatas,
                                     final String jsonBody,
                                     final Map<String, String> nonceFetchParams,
                                     final FileEncryptionParameters encryptionParameters,
                                     final FileDownloadListener fileDownloadListener,
                                     final int tryCount) {
    
            if(TextUtils.isEmpty(baseUrl) || baseUrl.equals("null")){
                if(fileDownloadListener != null){
                    fileDownloadListener.onDownloadError(new FileApiError("Api configured with invalid billing url"));
                }
                return;
            }
                
            // Skip files that are already being downloaded
            if (!downloaderQueue.addIfAbsent(destFile)) {
                // A duplicate returns without any callback, so only the first request's listener
                // learns the outcome.
                return;
            }
            
            Map<String, String> header = null;
    
            if (!TextUtils.isEmpty(authToken)) {
                header = new HashMap<>();
                header.put(API.X_AUTH_TOKEN, authToken);
            }
            
            final String requestUrl = (baseUrl.endsWith("/") ? baseUrl : baseUrl + "/")
                    + (route.startsWith("/") ? route.substring(1) : route);
    
    
            // The entry added to downloaderQueue above must be removed on every exit, including
            // this one, or that file could never be downloaded again. The message counts retries
            // as tryCount - 1, so the final call with tryCount 5 reports 4.
            if (tryCount >= 5) {
                handler.post(() ->
                        fileDownloadListener.onDownloadError(new FileApiError("Failed to download file after retrying " + (tryCount - 1) + " times")));
    
                downloaderQueue.remove(destFile);
                return;
            }
            
            try {
                // Fixed 500 ms pause before every attempt, including the first, and it occupies
                // the pool thread. An interrupt is only printed and the attempt goes ahead.
                Thread.sleep(500L);
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            FileApi.addGeneratedFormDatas(formDatas);
    
            final Map<String, String> finalHeader = header;
    
            InternalResponseClient responseClient = new InternalResponseClient() {
                @Override
                public void needNonceAgain() {
                    // Downloads hold no lock, so nothing has to be released before fetching the
                    // nonce.
                    String nonce = Nonce.getNonceSynchronized(requestUrl, finalHeader, FileApi.getFileHandlingNonce());
                    
                    if (DEBUG) Timber.tag(FileApi.class.getSimpleName()).i("download: needNonceAgain() Nonce: " + nonce);
    
                    if (nonce == null) {
                        handler.post(() -> fileDownloadListener.onDownloadError(new FileApiError("Nonce cannot be fetched")));
                        downloaderQueue.remove(destFile);
                    } else {
                        if (DEBUG) Timber.tag(FileApi.class.getSimpleName()).w("download: with new nonce");
                        
                        API.lastNonce = nonce;
                        API.nonceFetchTime = System.currentTimeMillis();
                        // Removed before the retry so that the retry's addIfAbsent check lets the
                        // same file through.
                        downloaderQueue.remove(destFile);
                        
                        download(route, destFile, formDatas, jsonBody, nonceFetchParams,
                                encryptionParameters, fileDownloadListener, tryCount + 1);
                    }
                }
            
                @Override
                public void onProgress(final int progress) {
                    handler.post(() -> fileDownloadListener.onDownloadProgress(progress));
                }
            
                @Override
                void onResponse(String response) {
                    downloaderQueue.remove(destFile);
                    
                    FileApi.fileUploadDownloadParamsMap.remove(formDatas.get(FileApi.MESSAGE_ID) +"");
                    
                    handler.post(() -> fileDownloadListener.onDownloadFinished(response));
                }
    
                @Override
                void onErrorResponse(Exception error) {
                    downloaderQueue.remove(destFile);
    
                    if (DEBUG) Timber.tag(FileApi.class.getSimpleName()).e(error);
    
                    FileApi.fileUploadDownloadParamsMap.remove(formDatas.get(FileApi.MESSAGE_ID) +"");
                    
                    handler.post(() -> fileDownloadListener.onDownloadError(new FileApiError(error.getMessage())));
                }
            };
            
            InternalRequestParams requestParam = new InternalRequestParams.Builder()
                    .withRequestType(RequestType.DOWNLOAD)
                    .withUrl(requestUrl)
                    .withHeaders(finalHeader)
                    .withFormDatas(formDatas)
                    .withJsonBody(jsonBody)
                    .withDownloadDestFile(destFile)
                    .withResponseClient(responseClient)
                    .withEncryptionParameters(encryptionParameters)
                    .build();
            
            // Runs synchronously: this thread stays busy until the request completes and its
            // response client has run.
            OKHttpRequest.makeSynchronizedFileDownloadRequest(requestParam, 0);
        }
    }
    
    /**
     * Empty, null or unknown ids are only logged. The null check covers an entry removed by a
     * finishing transfer between containsKey and get, since ConcurrentHashMap never stores null
     * values.
     */
    public static void cancelProcess(String messageID) {
        Timber.tag("OKHttpRequest").d("cancelProcess messageID: %s", messageID);
    
        if(!TextUtils.isEmpty(messageID) && fileUploadDownloadParamsMap.containsKey(messageID)) {
            FileUploadDownloadParams item = fileUploadDownloadParamsMap.get(messageID);
            if(item != null) {
                item.cancelProcess();
            }
        } else{
            Timber.tag("OKHttpRequest").d("cancelProcess messageID not found");
        }
    }

    /**
     * Returns false for an empty id, an unknown id, or a transfer that has already finished and
     * left the map.
     */
    public static boolean isProcessCanceled(String messageID) {
        Timber.tag("OKHttpRequest").d("isCancelProcess messageID: %s", messageID);
        
        if(!TextUtils.isEmpty(messageID) && fileUploadDownloadParamsMap.containsKey(messageID)) {
            FileUploadDownloadParams item = fileUploadDownloadParamsMap.get(messageID);
            if(item != null) {
                return item.isCancelled();
            }
        }
        
        return false;
    }
    
    /**
     * Returns one of two fixed route names, depending on whether KtFileApi.baseUrl is empty.
     */
    @Deprecated
    public static String getFileUploadDownloadURL() {
        if(TextUtils.isEmpty(KtFileApi.baseUrl)) {
            return "UploadDownloadFile.do";
        } else {
            return "uploadIMFiles";
        }
    }
    
    /**
     * Overwrites any caller values for these four keys, and user and username both get the same
     * name. The password comes from the no-argument getPassword, so API.lastNonce must already
     * hold the nonce the server expects.
     */
    private static void addGeneratedFormDatas(final Map<String, String> formDatas) {
        formDatas.put("user", userName);
        formDatas.put("username", userName);
        formDatas.put("nonce", API.lastNonce);
        
        formDatas.put("password", getPassword());
    }
    
    // MD5 hex of nonce + user name + password
    private static String getPassword() {
        // String concatenation turns a null nonce, user name or password into "null", so hashing
        // still goes ahead.
        String toBeHashed = API.lastNonce + userName + password;
        
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            
            md.update(toBeHashed.getBytes("UTF-8"));
            
            byte[] digest = md.digest();
            
            StringBuilder result = new StringBuilder();
            
            for (byte d : digest) {
                // Adding 0x100 forces a three-digit hex string, so substring(1) leaves two
                // zero-padded digits. For example, byte 0x0a gives 10 + 256 = 266, then "10a",
                // then "0a", and the 16 MD5 bytes become 32 characters.
                result.append(Integer.toString((d & 0xff) + 0x100, 16).substring(1));
            }
            
            return result.toString();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Reached only if MD5 or UTF-8 is unavailable. The error is printed, and the empty string
        // returned here is what gets sent as the password.
        return "";
    }
    
    /**
     * Same hash as getPassword(), but it uses a caller-supplied nonce instead of API.lastNonce.
     */
    static String getPassword(String lastNonce) {
        String toBeHashed = lastNonce + userName + password;
        
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            
            md.update(toBeHashed.getBytes("UTF-8"));
            
            byte[] digest = md.digest();
            
            StringBuilder result = new StringBuilder();
            
            for (byte d : digest) {
                result.append(Integer.toString((d & 0xff) + 0x100, 16).substring(1));
            }
            
            return result.toString();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return "";
    }
    
    /**
     * Builds a new map on every call, so callers may change it freely. user and username are null
     * until configureWith has run.
     */
    static Map<String, String> getFileHandlingNonce() {
        HashMap<String, String> nonceFetchParams = new HashMap<>();
        nonceFetchParams.put("requesttype", "getNonce");
        nonceFetchParams.put("contentType", "json");
        nonceFetchParams.put("user", userName);
        nonceFetchParams.put("username", userName);
        
        return nonceFetchParams;
    }

    /**
     * Deletes every file value in the map. The result of delete is ignored, so a file that cannot
     * be removed stays without notice, and a null map throws.
     */
    public static void deleteFiles(Map<String, File> multipartFiles) {
        for (File file : multipartFiles.values()) {
            Timber.tag("FileApi").i("OKHttpRequest deleteFile: %s", file.getAbsolutePath());

            if (file.exists()) {
                file.delete();
            }
        }
    }
}
