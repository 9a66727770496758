/*
 * Sends file uploads and downloads to a configured server and adds the user name, a nonce field
 * and an MD5 password hash to every request. startFileApi must run before configureWith and before
 * any upload, because it creates the two 1000-slot queues and the two worker threads. Uploads go
 * through Upload's single-thread executor into the compressor queue, and a lock with a flag keeps
 * only one upload in flight. Downloads skip the queues and call OKHttpRequest directly from a
 * five-thread pool. Progress and results reach listeners on the main thread.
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
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class KtFileApi {

    /**
     * Public and mutable; configureWith replaces it with the config's debug flag, and Upload
     * checks it before each of its log lines.
     */
    public static boolean DEBUG = true;

    /**
     * Shared settings written by configureWith and read by every request; before configuration
     * baseUrl is null, which makes each request fail at once with the invalid-url error.
     */
    protected static String baseUrl, userName, authToken;
    private static String password;
    /**
     * Cleared before every upload and download, and the shown code assigns it nothing else, so
     * both the nonce field and the hashed password use the cleared value.
     */
    private static volatile String lastNonce = "";

    /**
     * Created by startFileApi with room for 1000 entries each; upload uses add, which throws
     * instead of blocking when the compressor queue is full.
     */
    private static volatile ArrayBlockingQueue<InternalRequestParams> compressorQueue;
    private static volatile ArrayBlockingQueue<InternalRequestParams> requestQueue;
    private static CompressorThread compressorThread;
    private static UploadDownloadThread uploadDownloadThread;
    private static boolean isApiStarted;

    /**
     * The outer check skips the lock on repeat calls, and the second check inside the class lock
     * lets only one caller prepare OKHttpRequest, create the queues and start the threads; the
     * compressor thread receives both queues, the upload/download thread only the request queue.
     */
    public static void startFileApi(Context applicationContext) {
        if (!isApiStarted) {
            synchronized (KtFileApi.class) {
                if (!isApiStarted) {
                    isApiStarted = true;

                    OKHttpRequest.prepareIon(applicationContext);

                    compressorQueue = new ArrayBlockingQueue<>(1000);
                    requestQueue = new ArrayBlockingQueue<>(1000);

                    compressorThread = new CompressorThread(applicationContext, compressorQueue, requestQueue);
                    compressorThread.start();

                    uploadDownloadThread = new UploadDownloadThread(applicationContext, requestQueue);
                    uploadDownloadThread.start();
                }
            }
        }
    }

    /**
     * Uses the same double check as startFileApi; the queues are kept, so a later startFileApi
     * replaces them and anything still queued stays with the old ones.
     */
    public static void stopFileApi() {
        if (isApiStarted) {
            synchronized (KtFileApi.class) {
                if (isApiStarted) {
                    OKHttpRequest.clearContext();
                    compressorThread.terminate();
                    uploadDownloadThread.terminate();
                    isApiStarted = false;
                }
            }
        }
    }

    @Deprecated
    public static String getFileUploadDownloadURL() {
        return "/UploadDownloadFile.do";
    }

    /**
     * Rejects an empty ktUrl before changing any setting; the other settings are stored before the
     * worker threads are touched, so calling this before startFileApi overwrites them and then
     * throws NullPointerException.
     */
    public static void configureWith(ApiConfig config) {
        if (TextUtils.isEmpty(config.getKtUrl())) {
            throw new IllegalArgumentException("Config does not have ktUrl configured...");
        }

        baseUrl = config.getKtUrl();
        userName = config.getUserName();
        password = config.getPassword();
        authToken = config.getAuthToken();

        DEBUG = config.isDebugEnabled();

        OKHttpRequest.access().setShouldPrintResponse(config.isPrintResponse());

        compressorThread.setFileCompressionConfig(config.getFileCompressionConfig());
        uploadDownloadThread.setFileCompressionConfig(config.getFileCompressionConfig());
    }

    /**
     * Writes into the caller's map, overwriting any user, username, nonce or password keys it
     * already holds; a null map throws NullPointerException.
     */
    private static void addGeneratedFormDatas(Map<String, String> formDatas) {
        formDatas.put("user", userName);
        formDatas.put("username", userName);
        formDatas.put("nonce", lastNonce);
        formDatas.put("password", getPassword());
    }


    /**
     * Concatenate nonce, username and password
     * and get the MD5 as hex string
     */
    private static String getPassword() {

        // Hashes the shared lastNonce followed by user name and password; the overload below is
        // identical except that the caller supplies the nonce.
        String toHashed = lastNonce + userName + password;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(toHashed.getBytes("UTF-8"));
            byte[] messageDigest = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte b : messageDigest) {
                // Adding 0x100 forces three hex digits and substring(1) drops the leading 1,
                // giving two lowercase digits per byte: 0x0A becomes 266, "10a", then "0a"; byte
                // -1 becomes 511, "1ff", then "ff".
                hexString.append(Integer.toString((b & 0xFF) + 0x100, 16).substring(1));
            }
            return hexString.toString();


        } catch (Exception e) {
            // Any failure is printed and an empty string is returned instead of an exception.
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Same hex encoding as getPassword(), but uses the given nonce instead of lastNonce.
     */
    static String getPassword(String nonce) {

        String toHashed = nonce + userName + password;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(toHashed.getBytes("UTF-8"));
            byte[] messageDigest = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte b : messageDigest) {
                hexString.append(Integer.toString((b & 0xFF) + 0x100, 16).substring(1));
            }
            return hexString.toString();


        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Builds a new map on each call with the getNonce request type and the user name under both
     * user and username; no password field is added.
     */
    static Map<String, String> getFileHandlingNonce() {
        HashMap<String, String> nonceFetchParams = new HashMap<>();
        nonceFetchParams.put("requesttype", "getNonce");
        nonceFetchParams.put("user", userName);
        nonceFetchParams.put("username", userName);

        return nonceFetchParams;
    }


    /**
     * Up to five downloads run at once on the pool, while downloaderQueue keeps two of them from
     * writing the same destination file.
     */
    public static class Download {

        private static ExecutorService downloadService = Executors.newFixedThreadPool(5);
        private static Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Destination files with a download in progress; an entry is removed on success, on error
         * or when retrying stops, and a request for a file already listed returns without any
         * callback.
         */
        private static final CopyOnWriteArrayList<File> downloaderQueue = new CopyOnWriteArrayList<>();

        public static void download(String route, File destFile, Map<String, String> formDatas, FileDownloadListener fileDownloadListener) {
            // A null map is replaced because addGeneratedFormDatas later writes into it.
            if (formDatas == null) formDatas = new HashMap<>();

            final Map<String, String> finalFormDatas = formDatas;
            downloadService.execute(() -> {
                download(route, destFile, finalFormDatas, null, null, fileDownloadListener, 0);
            });
        }

        /**
         * Sends jsonData as the body; the empty form map still receives the generated user, nonce
         * and password fields.
         */
        public static void download(String route, File destFile, String jsonData, FileDownloadListener fileDownloadListener) {
            downloadService.execute(() -> {
                download(route, destFile, new HashMap<>(), jsonData, null, fileDownloadListener, 0);
            });
        }


        public static void download(String route, File destFile, Map<String, String> formDatas, FileEncryptionParameters encryptionParameters, FileDownloadListener fileDownloadListener) {
            if (formDatas == null) formDatas = new HashMap<>();

            final Map<String, String> finalFormDatas = formDatas;
            downloadService.execute(() -> {
                download(route, destFile, finalFormDatas, null, encryptionParameters, fileDownloadListener, 0);
            });
        }


        private static void download(final String route, final File destFile, final Map<String, String> formDatas, final String jsonBody,
                                     FileEncryptionParameters encryptionParameters, final FileDownloadListener fileDownloadListener, int tryCount) {
            // The string "null" is also rejected; this error is called directly on the pool
            // thread, unlike later results, which are posted to the main thread.
            if (TextUtils.isEmpty(baseUrl) || baseUrl.equals("null")) {
                if (fileDownloadListener != null) {
                    fileDownloadListener.onDownloadError(new FileApiError("Api configured with invalid billing url"));
                }
                return;
            }
            // addIfAbsent is atomic, so of two threads claiming the same destFile only one
            // proceeds and the other returns silently.
            if (!downloaderQueue.addIfAbsent(destFile)) {
                return;
            }

            Map<String, String> header = null;
            // The auth token header is sent only when a token is configured; otherwise headers
            // stay null.
            if (!TextUtils.isEmpty(authToken)) {
                header = new HashMap<>();
                header.put(API.X_AUTH_TOKEN, authToken);
            }

            // Joins base and route with exactly one slash: base "host/api" with route "/files" and
            // base "host/api/" with route "files" both give "host/api/files".
            String url = baseUrl.endsWith("/") ? baseUrl : (baseUrl + "/");
            url += route.startsWith("/") ? route.substring(1) : route;

            if (tryCount >= 5) {
                handler.post(() -> fileDownloadListener.onDownloadError(new FileApiError("Failed to download file after retrying " + (tryCount - 1) + " times")));
                downloaderQueue.remove(destFile);
                return;
            }

            // Every attempt waits half a second; an interrupt is only printed and the download
            // still goes ahead.
            try {
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The nonce is cleared before the credentials are generated into the form map.
            lastNonce = "";
            addGeneratedFormDatas(formDatas);
            Map<String, String> finalHeader = header;
            InternalResponseClient responseClient = new InternalResponseClient() {
                @Override
                public void onProgress(int progress) {
                    handler.post(() -> fileDownloadListener.onDownloadProgress(progress));
                }

                @Override
                public void needNonceAgain() {
                }

                // The file is released before the result is posted, so a new download to it can
                // start while the listener runs.
                @Override
                void onResponse(String response) {
                    downloaderQueue.remove(destFile);
                    handler.post(() -> fileDownloadListener.onDownloadFinished(response));
                }

                @Override
                void onErrorResponse(Exception exception) {
                    downloaderQueue.remove(destFile);
                    handler.post(() -> fileDownloadListener.onDownloadError(new FileApiError(exception.getMessage())));
                }
            };


            InternalRequestParams requestParam = new InternalRequestParams.Builder()
                    .withRequestType(RequestType.DOWNLOAD)
                    .withUrl(url)
                    .withHeaders(finalHeader)
                    .withFormDatas(formDatas)
                    .withJsonBody(jsonBody)
                    .withDownloadDestFile(destFile)
                    .withResponseClient(responseClient)
                    .withEncryptionParameters(encryptionParameters)
                    .withKtFile(true)
                    .build();

            // Unlike uploads, the request skips both queues and is made on this pool thread with a
            // try count of 0.
            OKHttpRequest.makeSynchronizedFileDownloadRequestKtBilling(requestParam, 0);
        }
    }

    /**
     * Only one upload is in flight at a time: uploadService has a single thread, and each call
     * also waits on currentlyUploading until the previous request's response client clears
     * isCurrentlyUploading.
     */
    public static class Upload {
        private static ExecutorService uploadService = Executors.newSingleThreadExecutor();
        private static Handler handler = new Handler(Looper.getMainLooper());

        /**
         * In the shown code the flag is only changed while lock is held, which signal also
         * requires.
         */
        public static final ReentrantLock lock = new ReentrantLock();
        public static final Condition currentlyUploading = lock.newCondition();
        public static volatile boolean isCurrentlyUploading = false;

        /**
         * multipartFormDatas is not null-checked; a null map fails in addGeneratedFormDatas and is
         * reported through onUploadError.
         */
        public static void upload(String route, Map<String, String> multipartFormDatas, Map<String, File> multipartFiles, FileUploadListener fileUploadListener) {
            uploadService.execute(() -> {
                upload(route, multipartFormDatas, multipartFiles, null, fileUploadListener, 0, false);
            });
        }

        public static void upload(String route, Map<String, String> multipartFormDatas, Map<String, File> multipartFiles,
                                  FileEncryptionParameters encryptionParameters, FileUploadListener fileUploadListener) {
            uploadService.execute(() -> {
                upload(route, multipartFormDatas, multipartFiles, encryptionParameters, fileUploadListener, 0, false);
            });
        }

        /**
         * isProfilePicture makes UploadDownloadThread add a hash of the imageFile entry to the
         * form data before sending.
         */
        public static void upload(String route, Map<String, String> multipartFormDatas, Map<String, File> multipartFiles,
                                  boolean isProfilePicture, FileUploadListener fileUploadListener) {
            uploadService.execute(() -> {
                upload(route, multipartFormDatas, multipartFiles, null, fileUploadListener, 0, isProfilePicture);
            });
        }


        private static void upload(final String route, final Map<String, String> multipartFormDatas, final Map<String, File> multipartFiles,
                                   FileEncryptionParameters encryptionParameters, final FileUploadListener fileUploadListener, int tryCount, boolean isProfilePicture) {
            // This check runs before the lock is taken, so a misconfigured API never waits behind
            // a running upload; its error is called directly on the executor thread.
            if (TextUtils.isEmpty(baseUrl) || baseUrl.equals("null")) {
                if (fileUploadListener != null) {
                    fileUploadListener.onUploadError(new FileApiError("Api configured with invalid billing url"));
                }
                return;
            }
            // Taken before the try so that the finally always has a hold to release.
            lock.lock();
            if (DEBUG) {
                Timber.tag("FileApi").i("upload: Acquired Lock");
            }
            try {
                Map<String, String> header = null;
                if (!TextUtils.isEmpty(authToken)) {
                    header = new HashMap<>();
                    header.put(API.X_AUTH_TOKEN, authToken);
                }

                // A loop, not an if, so a spurious wakeup or a signal taken by another waiter
                // sends the thread back to await; await releases lock while it waits.
                while (isCurrentlyUploading) {
                    if (DEBUG) {
                        Timber.tag("FileApi").w("upload: File Uploading going to wait");
                    }
                    currentlyUploading.await();
                }

                // Set before the request is queued and cleared only by the response client's
                // callbacks or the catch below, so the next upload proceeds only after one of them
                // runs.
                isCurrentlyUploading = true;
                if (DEBUG) {
                    Timber.tag("FileApi").i("upload: isCurrentlyUploading: true");
                }

                String url = baseUrl.endsWith("/") ? baseUrl : (baseUrl + "/");
                url += route.startsWith("/") ? route.substring(1) : route;

                if (tryCount == 5) {
                    lock.lock();
                    isCurrentlyUploading = false;
                    currentlyUploading.signal();
                    lock.unlock();
                    if (DEBUG) {
                        Timber.tag("FileApi").w("upload: tryCount == 5: sending signal to release lock");
                    }
                    handler.post(() -> fileUploadListener.onUploadError(new FileApiError("Upload failed after 5 try")));
                    return;
                }

                // As with downloads, the nonce is cleared and the credentials are written into the
                // caller's map.
                lastNonce = "";
                addGeneratedFormDatas(multipartFormDatas);
                Map<String, String> finalHeader = header;
                InternalResponseClient responseClient = new InternalResponseClient() {
                    // Frees the upload slot without telling the listener anything.
                    @Override
                    public void needNonceAgain() {
                        Upload.lock.lock();
                        isCurrentlyUploading = false;
                        currentlyUploading.signal();
                        Upload.lock.unlock();
                    }

                    @Override
                    void onResponse(String response) {
                        // The slot is freed under the lock before the result is posted, so the
                        // next upload can start while the listener runs on the main thread.
                        Upload.lock.lock();
                        isCurrentlyUploading = false;
                        currentlyUploading.signal();
                        Upload.lock.unlock();
                        if (DEBUG) {
                            Timber.tag("FileApi").i("upload: onResponse(): sending signal to release lock");
                        }
                        handler.post(() -> fileUploadListener.onUploadFinished(response));
                    }

                    @Override
                    public void onProgress(int progress) {
                        handler.post(() -> fileUploadListener.onUploadProgress(progress));
                    }

                    @Override
                    void onErrorResponse(Exception exception) {
                        Upload.lock.lock();
                        isCurrentlyUploading = false;
                        currentlyUploading.signal();
                        Upload.lock.unlock();
                        if (DEBUG) {
                            Timber.tag("FileApi").e(exception, "upload: onErrorResponse(): sending signal to release lock");
                        }
                        handler.post(() -> {
                            fileUploadListener.onUploadError(new FileApiError(exception.getMessage()));
                        });
                    }
                };

                // add throws IllegalStateException when 1000 requests are already waiting and
                // NullPointerException if startFileApi never ran; both land in the catch below.
                compressorQueue.add(new InternalRequestParams.Builder()
                        .withRequestType(RequestType.UPLOAD)
                        .withUrl(url)
                        .withHeaders(finalHeader)
                        .withFormDatas(multipartFormDatas)
                        .withUploadingFiles(multipartFiles)
                        .withResponseClient(responseClient)
                        .withEncryptionParameters(encryptionParameters)
                        .withIsProfilePicture(isProfilePicture)
                        .withKtFile(true)
                        .build());

                if (DEBUG) {
                    Timber.tag("FileApi").i("upload: new upload request added to compressor queue");
                }

            } catch (Exception e) {
                // lock is still held here, as signal requires; clearing the flag lets a waiting
                // upload proceed after this one failed before or while queuing.
                isCurrentlyUploading = false;
                currentlyUploading.signal();
                handler.post(() -> fileUploadListener.onUploadError(new FileApiError(e.getMessage())));
                Timber.tag("FileApi").e(e, "upload: Exception");
            } finally {
                // Runs on every path, including early returns, so this method never leaves the
                // lock held.
                lock.unlock();
            }

        }

    }
}
