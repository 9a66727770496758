/*
 * Runs a background worker that takes requests from one queue, optionally shrinks their upload
 * files, and hands each request on to a second queue, both supplied by the creator. For each
 * request it first records a tracking entry keyed by the message id. It then either forwards the
 * request at once (no config, compression off, or a raw-file field equal to "1"), or reports
 * progress -1, compresses every file into the configured temporary directory and forwards the
 * request after the last file finishes. setFileCompressionConfig is expected before requests
 * arrive, and terminate() stops the loop.
 */
package com.elvalio.api.fileApi;

import android.content.Context;

import com.elvalio.api.fileApi.imageProcessors.CompressionCompleteListener;
import com.elvalio.api.fileApi.imageProcessors.ImageVideoCompressUtilKt;
import timber.log.Timber;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

class CompressorThread extends Thread {
    private String TAG = "CompressorThread";
    private final ArrayBlockingQueue<InternalRequestParams> compressorQueue;
    private final ArrayBlockingQueue<InternalRequestParams> requestQueue;
    /**
     * Volatile because terminate() clears it from another thread while run() reads it in the loop
     * condition.
     */
    private volatile boolean isFileApiRunning;
    private Context applicationContext;
    private FileCompressionConfig fileCompressionConfig;

    CompressorThread(Context context, ArrayBlockingQueue<InternalRequestParams> compressorQueue, ArrayBlockingQueue<InternalRequestParams> requestQueue) {
        this.applicationContext = context;
        this.compressorQueue = compressorQueue;
        this.requestQueue = requestQueue;
    }

    /**
     * Errors from take() or compress() are logged and the loop keeps going; an interrupt from
     * terminate() lands in the same catch, after which the cleared flag ends the loop.
     */
    @Override
    public void run() {
        isFileApiRunning = true;
        while (isFileApiRunning) {
            try {
                final InternalRequestParams requestParam = compressorQueue.take();
                if (requestParam == null) {
                    continue;
                }
                if (FileApi.DEBUG)
                    Timber.tag("FileApi").i("CompressorThread: Going to compress");
                compress(requestParam);
            } catch (final Exception e) {
                Timber.tag(TAG).i(e, "Error : ");
            }
        }
    }

    private void compress(InternalRequestParams internalRequestParam) {
        try {
            // Registers a tracking entry under the message id, with a null second argument, before
            // any compression decision, so the entry exists even when the request is forwarded
            // unchanged.
            if (internalRequestParam.getFormDatas().containsKey(FileApi.MESSAGE_ID)) {
                Timber.tag("FileApi").d("compressorQueue: MESSAGE_ID: %s", internalRequestParam.getFormDatas().get(FileApi.MESSAGE_ID));
                FileApi.fileUploadDownloadParamsMap.put(internalRequestParam.getFormDatas().get(FileApi.MESSAGE_ID), new FileUploadDownloadParams(internalRequestParam.getFormDatas().get(FileApi.MESSAGE_ID), null));
            }
            boolean isRawFile = false;
            if(internalRequestParam.getFormDatas().containsKey(FileApi.IS_RAW_FILE)) {
                Timber.tag("FileApi").d("compressorQueue: IS_RAW_FILE: %s", internalRequestParam.getFormDatas().get(FileApi.IS_RAW_FILE));
                isRawFile = internalRequestParam.getFormDatas().get(FileApi.IS_RAW_FILE).equals("1");
            }
            if (fileCompressionConfig == null ||
                    !fileCompressionConfig.isFileCompressionEnabled() ||
                    isRawFile) {
                // Compression not supported or raw file, directly add to queue
                if (FileApi.DEBUG)
                    Timber.tag("FileApi").i("CompressorThread: compression is not supported adding to request queue");
                requestQueue.offer(internalRequestParam);
                return;
            } else if (fileCompressionConfig.getTempFileDirectory() == null) {
                internalRequestParam.getResponseClient().onErrorResponse(new Exception("Temporary File Directory Not Set in FileCompressionConfig"));
                return;
            }
            // -1 marks compression in progress; the completion callback below sets progress to 0
            // just before queuing the request.
            internalRequestParam.getResponseClient().onProgress(-1);
            handleCompressionForFiles(internalRequestParam.getUploadingFiles(), file -> {
                // starting request
                internalRequestParam.getResponseClient().onProgress(0);
                if (FileApi.DEBUG)
                    Timber.tag("FileApi").i("CompressorThread: compressionDone adding to request queue");
                requestQueue.offer(internalRequestParam);
            });
        } catch (final Exception e) {
            e.printStackTrace();
            if (null != internalRequestParam && null != internalRequestParam.getResponseClient()) {
                internalRequestParam.getResponseClient().onErrorResponse(e);
            }
        }
    }

    void setFileCompressionConfig(FileCompressionConfig fileCompressionConfig) {
        this.fileCompressionConfig = fileCompressionConfig;
    }

    /**
     * Replaces each map entry in place with the compressed file or the original, so the same
     * request object carries the results into the request queue. With a null or empty map, the
     * callback fires at once with null.
     */
    private void handleCompressionForFiles(Map<String, File> uploadingFiles, CompressionCompleteListener compressionDone) {
        if (uploadingFiles == null || uploadingFiles.isEmpty()) {
            compressionDone.onCompressionCompleted(null);
        } else {
            // The request is queued once, after the last file is compressed.
            AtomicInteger filesLeft = new AtomicInteger(uploadingFiles.size());
            for (String fieldName : uploadingFiles.keySet()) {
                final File file = uploadingFiles.get(fieldName);
                File tempFileDirectory = new File(fileCompressionConfig.getTempFileDirectory());
                // The width, quality and video settings live on the compressor's companion object,
                // so they are set again from the current config before each file is compressed.
                ImageVideoCompressUtilKt.Companion.setCompressedImageMaxWidth(fileCompressionConfig.getImageMaxWidth());
                ImageVideoCompressUtilKt.Companion.setCompressedImageQuality(fileCompressionConfig.getImageMaxQuality());
                ImageVideoCompressUtilKt.Companion.setVideoQuality(fileCompressionConfig.getVideoQuality());
                ImageVideoCompressUtilKt.Companion.compressFile(this.applicationContext, file, tempFileDirectory, compressedFile -> {
                    if (compressedFile.length() < 300L) { // this type of file failed to compress, hence send original file
                        uploadingFiles.put(fieldName, file);
                        if (filesLeft.decrementAndGet() == 0) compressionDone.onCompressionCompleted(file);
                    } else {
                        uploadingFiles.put(fieldName, compressedFile);
                        if (filesLeft.decrementAndGet() == 0) compressionDone.onCompressionCompleted(compressedFile);
                    }
                });
            }
        }
    }

    /**
     * The interrupt wakes the loop from take(), so it stops without waiting for the next item.
     */
    void terminate() {
        // Drops the context reference and clears the flag before interrupting, so the loop, once
        // woken, sees false and exits.
        applicationContext = null;
        isFileApiRunning = false;
        interrupt();
    }
}
