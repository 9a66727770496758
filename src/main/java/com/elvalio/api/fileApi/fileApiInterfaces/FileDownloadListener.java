/*
 * Receives a download's progress, its finished path or its error; a negative progress value marks
 * a stage rather than a percent.
 */
package com.elvalio.api.fileApi.fileApiInterfaces;

import com.elvalio.api.fileApi.FileApiError;

/**
 * Implemented by the library's caller; every method is called on the main looper.
 */
public interface FileDownloadListener {
    /** Percent received; -3 while decrypting. */
    void onDownloadProgress(int progress);

    /** The path of the downloaded file. */
    void onDownloadFinished(String filePath);

    void onDownloadError(FileApiError error);
}
