/*
 * A background thread that takes file requests one at a time from a shared queue and passes each
 * to IonRequest, waiting 300 ms between checks while the queue is empty. Uploads may be compressed
 * first when the compression config enables it: files go into the compressed map, each is replaced
 * by a compressed file in the temp directory, the upload runs, and files in that directory are
 * then deleted. Profile-picture uploads add a "hash" form field before sending. The config is read
 * on each upload, so setting it affects only later requests. terminate clears the running flag,
 * which ends the loop.
 */
package com.elvalio.api.fileApi;

import android.content.Context;
import android.util.Log;

import com.elvalio.api.fileApi.imageProcessors.ImageHashGenerator;
import com.elvalio.api.fileApi.imageProcessors.ImageVideoCompressUtil;

import java.io.File;
import java.util.Map;
import java.util.Queue;

/**
 * The type Synchronizer thread.
 */
class SynchronizerThread extends Thread {
    private Queue<RequestParams> requestQueue;
    private FileCompressionConfig fileCompressionConfig;
    private Context applicationContext;
    private String TAG = "SynchronizerThread";
    /**
     * Volatile so that a terminate call from another thread is seen by the loop in run.
     */
    private volatile boolean isFileApiRunning;

    /**
     * Instantiates a new Synchronizer thread.
     *
     * @param applicationContext the application context
     * @param requestQueue       the request queue
     */
    SynchronizerThread(Context applicationContext, Queue<RequestParams> requestQueue) {
        this.applicationContext = applicationContext;
        this.requestQueue = requestQueue;
    }

    @Override
    public void run() {
        isFileApiRunning = true;
        while (isFileApiRunning) {
            try {
                if (requestQueue.isEmpty()) {
                    Thread.sleep(300);
                    continue;
                }
                RequestParams requestParam = requestQueue.poll();
                makeSynchronizedRequest(requestParam);

            } catch (InterruptedException e) {
                // An interrupt during the sleep is only logged and the loop continues; only the
                // running flag ends it.
                Log.i(TAG, "Error : ", e);
            }
        }
    }

    private void makeSynchronizedRequest(RequestParams requestParam) {
        switch (requestParam.getRequestType()) {
            case UPLOAD:
                // A null config counts as compression disabled and takes the plain upload branch.
                if (fileCompressionConfig != null && fileCompressionConfig.isFileCompressionEnabled()) {
                    if (fileCompressionConfig.getTempFileDirectory() == null) {
                        requestParam.getResponseClient().onErrorResponse(new Exception("Temporary File Directory Not Set in FileCompressionConfig"));
                        return;
                    }
                    requestParam.cloneUploadingFilesToCompressedUploadingFiles();
                    requestParam.getResponseClient().onProgress(-1);
                    handleCompressionForFiles(requestParam.getCompressedUploadingFiles());
                    if (requestParam.isProfilePicture()) {
                        // The hash is taken after compression, so it describes the file that is
                        // actually sent.
                        handleImageHashIfUploadingProfilePic(requestParam.getCompressedUploadingFiles(), requestParam.getFormDatas());
                    }
                    IonRequest.access().makeSynchronizedFileUploadRequest(requestParam, true);
                    // This runs after the upload call returns, so the temp files exist for the
                    // whole transfer.
                    deleteTempCompressedFiles(requestParam.getCompressedUploadingFiles());
                } else {
                    if (requestParam.isProfilePicture()) {
                        handleImageHashIfUploadingProfilePic(requestParam.getUploadingFiles(), requestParam.getFormDatas());
                    }
                    IonRequest.access().makeSynchronizedFileUploadRequest(requestParam, false);
                }
                break;
            case DOWNLOAD:
                IonRequest.access().makeSynchronizedFileDownloadRequest(requestParam);
                break;
        }
    }

    private void handleImageHashIfUploadingProfilePic(Map<String, File> uploadingFile, Map<String, String> formData) {

        // Only the "imageFile" entry is hashed. If it is missing, the form data stays unchanged,
        // and if hashing throws, the error is logged and the upload still goes ahead without a
        // hash.
        File profilePicture = uploadingFile.get("imageFile");
        if (profilePicture == null) {
            return;
        }
        try {
            byte[] profilePictureToBytes = ImageHashGenerator.getByteArrayFromImage(profilePicture.getAbsolutePath());
            String hash = String.valueOf(ImageHashGenerator.computeHash(profilePictureToBytes));
            formData.put("hash", hash);

        } catch (Exception e) {
            Log.e(TAG, "Cannot generate image hash", e);
        }
    }

    void setFileCompressionConfig(FileCompressionConfig fileCompressionConfig) {
        this.fileCompressionConfig = fileCompressionConfig;
    }


    private void handleCompressionForFiles(Map<String, File> multipartFiles) {

        if (multipartFiles != null) {
            for (String key : multipartFiles.keySet()) {
                File uploadingFile = multipartFiles.get(key);
                File temporaryFileDirectory = new File(fileCompressionConfig.getTempFileDirectory());
                File temporaryFile = ImageVideoCompressUtil.getInstance().setConfig(fileCompressionConfig)
                        .compressFile(applicationContext, uploadingFile, temporaryFileDirectory);
                // Only the value for an existing key is replaced, so the keys stay the same and
                // each one now points to the file the compressor returned.
                multipartFiles.put(key, temporaryFile);
            }
        }
    }

    private void deleteTempCompressedFiles(Map<String, File> uploadingFiles) {
        for (String key : uploadingFiles.keySet()) {
            File temporaryFile = uploadingFiles.get(key);
            // This is an exact string match of the parent path against the configured temp
            // directory, so only files in that directory are deleted and any file elsewhere is
            // kept.
            boolean isTempFile = temporaryFile.getParent().equals(fileCompressionConfig.getTempFileDirectory());
            if (isTempFile) {
                temporaryFile.delete();
            }
        }
    }

    /**
     * The loop stops at its next check, after the current request or sleep has finished.
     */
    void terminate() {
        applicationContext = null;
        isFileApiRunning = false;
    }
}
