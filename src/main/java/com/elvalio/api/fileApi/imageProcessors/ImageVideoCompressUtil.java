/*
 * Singleton that turns a source file into the file a caller should use next. Videos are re-encoded
 * into a cache directory by the LightCompressor VideoCompressor, and the listener gets the
 * compressed file on success. On failure or cancellation it gets the original file back. Images
 * and other types are handed back unchanged right away. The class also reads a media file's width
 * and height and copies files byte for byte.
 */
package com.elvalio.api.fileApi.imageProcessors;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.abedelazizshe.lightcompressorlibrary.CompressionListener;
import com.abedelazizshe.lightcompressorlibrary.VideoCompressor;
import com.abedelazizshe.lightcompressorlibrary.VideoQuality;
import com.elvalio.api.fileApi.FileCompressionConfig;
import timber.log.Timber;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

public class ImageVideoCompressUtil {

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    public static volatile ImageVideoCompressUtil instance;
    private int compressedVideoDefaultWidth = 800;
    private int compressedVideoDefaultHeight = 0;
    private int compressedVideoDefaultBitRate = 921600;
    private final String TAG = "ImageVideoCompressUtil";

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static ImageVideoCompressUtil getInstance() {
        if (instance == null) {
            synchronized (ImageVideoCompressUtil.class) {
                if (instance == null) {
                    instance = new ImageVideoCompressUtil();
                }
            }
        }
        return instance;
    }

    /**
     * A null config leaves the current values in place; returning this allows chaining, e.g.
     * getInstance().setConfig(c).compressFile(...).
     */
    public ImageVideoCompressUtil setConfig(FileCompressionConfig fileCompressionConfig) {
        if (fileCompressionConfig != null) {
            compressedVideoDefaultWidth = fileCompressionConfig.getVideoDefaultWidth();
            compressedVideoDefaultHeight = fileCompressionConfig.getVideoDefaultHeight();
            compressedVideoDefaultBitRate = fileCompressionConfig.getVideoDefaultBitRate();
        }
        return this;
    }

    /**
     * The result arrives through the listener: at once for non-video types, and asynchronously
     * once the encoder reports for video.
     */
    public void compressFile(Context appContext, File uploadingFile, File appSpecificExternalCacheDir, CompressionCompleteListener compressionCompleteListener) {
        Timber.tag(TAG).d("FILE COMPRESSOR: compressing path = " + uploadingFile.getAbsolutePath());
        MimeType mimeType = MimeTypeUtil.getMimeTypeFromFilePath(uploadingFile.getAbsolutePath());
        Timber.tag(TAG).d("FILE COMPRESSOR: compressing path = " + uploadingFile.getAbsolutePath() + " mime type=" + mimeType);
        switch (mimeType) {
            case Image:
                compressionCompleteListener.onCompressionCompleted(uploadingFile);
                break;
            case Video:
                // The output keeps the source's file name, so two inputs with the same name write
                // to the same cache path.
                File compressedFile = new File(appSpecificExternalCacheDir.getAbsolutePath(), uploadingFile.getName());
                VideoCompressor.start(appContext, Uri.fromFile(uploadingFile), uploadingFile.getAbsolutePath(), compressedFile.getAbsolutePath(), new CompressionListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess() {

                        compressionCompleteListener.onCompressionCompleted(compressedFile);
                    }

                    @Override
                    public void onFailure(@NotNull String failureMessage) {
                        compressionCompleteListener.onCompressionCompleted(uploadingFile);
                    }

                    // Neither onStart nor onProgress calls the listener; only success, failure and
                    // cancellation complete it.
                    @Override
                    public void onProgress(float v) {
                    }

                    @Override
                    public void onCancelled() {
                        // Cancellation uses the same fallback as failure.
                        compressionCompleteListener.onCompressionCompleted(uploadingFile);
                    }

                }, VideoQuality.MEDIUM, true, true);
                break;
            default:
                compressionCompleteListener.onCompressionCompleted(uploadingFile);
                break;
        }
    }

    /**
     * Returns null when the source cannot be opened or a size key is absent, since
     * Integer.valueOf(null) throws and the catch swallows it; a 1920x1080 video yields (1920,
     * 1080).
     */
    public ImageVideoDimension getImageOrVideoDimension(String path) {
        Timber.tag(TAG).i(path);
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        try {
            metaRetriever.setDataSource(path);
            int imageWidth = Integer.valueOf(metaRetriever.
                    extractMetadata(MediaMetadataRetriever.
                    METADATA_KEY_VIDEO_WIDTH));
            int imageHeight = Integer.valueOf(metaRetriever.
                    extractMetadata(MediaMetadataRetriever.
                    METADATA_KEY_VIDEO_HEIGHT));
            return new ImageVideoDimension(imageWidth, imageHeight);

        } catch (Exception e) {
            Timber.tag(TAG).i("error");
        } finally {
            // Release runs in finally so the retriever's native resources are freed even after an
            // exception.
            try {
                metaRetriever.release();
            } catch (IOException ignored) {
            }
        }
        return null;
    }

    /**
     * Creates or overwrites dst; for a 2500-byte source the loop writes 1024, 1024, then 452
     * bytes, stopping when read returns -1. Both streams close even if a read or write throws.
     */
    public static void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src)) {
            try (OutputStream out = new FileOutputStream(dst)) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }
}
