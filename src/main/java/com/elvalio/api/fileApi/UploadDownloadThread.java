/*
 * Runs a loop that takes requests from the shared request queue and passes uploads and downloads
 * to two separate single-thread executors, so a slow transfer of one kind does not hold up the
 * other while each kind still runs one at a time. Exceptions from a transfer are forwarded to the
 * request's response client, which for KtFileApi uploads also frees the upload slot. terminate
 * ends the loop and shuts down both executors.
 */
package com.elvalio.api.fileApi;

import android.content.Context;

import com.elvalio.api.fileApi.imageProcessors.ImageHashGenerator;
import com.elvalio.api.fileApi.types.RequestType;
import timber.log.Timber;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class UploadDownloadThread extends Thread {

    private String TAG = "CompressorThread";
    private final ArrayBlockingQueue<InternalRequestParams> requestQueue;

    /**
     * Volatile because terminate writes it from another thread while run reads it on each pass.
     */
    private volatile boolean isFileApiRunning;

    private Context applicationContext;
    private FileCompressionConfig fileCompressionConfig;

    private final ExecutorService downloadService;
    private final ExecutorService uploadService;

    UploadDownloadThread(Context applicationContext, ArrayBlockingQueue<InternalRequestParams> requestQueue) {
        this.applicationContext = applicationContext;
        this.requestQueue = requestQueue;

        downloadService    = Executors.newSingleThreadExecutor();
        uploadService      = Executors.newSingleThreadExecutor();
    }

    @Override
    public void run() {
        isFileApiRunning = true;
        while (isFileApiRunning) {
            try {
                // take blocks until a request arrives; terminate's interrupt ends this wait with
                // an exception that the catch logs, after which the loop sees the cleared flag and
                // exits.
                InternalRequestParams requestParam = requestQueue.take();
                if (requestParam == null) {
                    continue;
                }

                if (FileApi.DEBUG) {
                    Timber.tag("FileApi").i("UploadDownloadThread: going to process upload/download " + requestParam.getRequestType());
                }

                // A request of any other type is taken and dropped without a callback.
                if (requestParam.getRequestType() == RequestType.UPLOAD) {
                    if (FileApi.DEBUG) {
                        Timber.tag("FileApi").i("UploadDownloadThread: makeSynchronizedRequest() UPLOAD");
                    }
                    uploadService.execute(() -> {
                        makeUploadRequest(requestParam);
                    });
                }
                else if (requestParam.getRequestType() == RequestType.DOWNLOAD) {
                    if (FileApi.DEBUG) {
                        Timber.tag("FileApi").i("UploadDownloadThread: makeSynchronizedRequest() DOWNLOAD");
                    }
                    downloadService.execute(() -> {
                        makeDownloadRequest(requestParam);
                    });
                }
            } catch (Exception e) {
                Timber.tag(TAG).i(e, "Error : ");
            }
        }
    }

    private void makeDownloadRequest(InternalRequestParams requestParam) {
        if (FileApi.DEBUG) {
            Timber.tag("FileApi").i("UploadDownloadThread: makeDownloadRequest() requestParam: \n %s", requestParam);
        }
        try {
            // isKtFile selects the KtBilling download call; requests built by KtFileApi always set
            // it.
            if (requestParam.isKtFile()) {
                OKHttpRequest.makeSynchronizedFileDownloadRequestKtBilling(requestParam, 0);
            }
            else {
                OKHttpRequest.makeSynchronizedFileDownloadRequest(requestParam, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Forwarding the error gives the caller's listener a result it would otherwise never
            // get.
            if (requestParam != null && requestParam.getResponseClient() != null) {
                requestParam.getResponseClient().onErrorResponse(e);
            }
        }
    }

    private void makeUploadRequest(InternalRequestParams requestParam) {
        try {
            if (FileApi.DEBUG) {
                Timber.tag("FileApi").i("UploadDownloadThread: makeUploadRequest() requestParam: \n %s", requestParam);
            }
            // The hash is written into the request's form data before sending, so it travels as an
            // extra field.
            if (requestParam.isProfilePicture()) {
                handleImageHashIfUploadingProfilePic(requestParam);
            }
            Timber.tag("FileApi").i(requestParam.toString());
            OKHttpRequest.encryptAndMakeSynchronizedFileUploadRequestIfNecessary(requestParam, 0);
        } catch (Exception e) {
            e.printStackTrace();
            // For KtFileApi uploads this callback clears isCurrentlyUploading; without it the next
            // upload would wait on the condition forever.
            if (requestParam != null && requestParam.getResponseClient() != null) {
                requestParam.getResponseClient().onErrorResponse(e);
            }
        }
    }

    private void handleImageHashIfUploadingProfilePic(InternalRequestParams internalRequestParams) {
        // Only the file stored under imageFile is hashed; without it, or when hashing fails, the
        // upload goes ahead without a hash field.
        File profilePicture = internalRequestParams.getUploadingFiles().get("imageFile");


        if (profilePicture != null) {
            try {
                byte[] profilePictureToBytes = ImageHashGenerator.getByteArrayFromImage(profilePicture.getAbsolutePath());
                String hash = String.valueOf(ImageHashGenerator.computeHash(profilePictureToBytes));
                internalRequestParams.getFormDatas().put("hash", hash);
            } catch (Exception e) {
                Timber.tag(TAG).e(e, "Cannot generate image hash");
            }
        }

    }

    void setFileCompressionConfig(FileCompressionConfig fileCompressionConfig) {
        this.fileCompressionConfig = fileCompressionConfig;
    }

    /**
     * A file is deleted only when its parent path equals the configured temp directory string
     * exactly; each file has its own try, so one failure does not stop the rest.
     */
    private void deleteTempCompressedFiles(Map<String, File> uploadingFiles) {
        for (String key : uploadingFiles.keySet()) {
            try {
                File temporaryFile = uploadingFiles.get(key);
                boolean isTempFile = temporaryFile.getParent().equals(fileCompressionConfig.getTempFileDirectory());
                if (isTempFile) {
                    temporaryFile.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The interrupt wakes the blocked take; shutdown lets tasks already handed to the executors
     * finish but refuses new ones.
     */
    void terminate() {
        applicationContext = null;
        isFileApiRunning = false;
        interrupt();
        uploadService.shutdown();
        downloadService.shutdown();
    }
}
