/*
 * Receives an upload's progress, the server's reply or its error; a negative progress value marks
 * a stage rather than a percent.
 */
package com.elvalio.api.fileApi.fileApiInterfaces;

import com.elvalio.api.fileApi.FileApiError;

/**
 * Implemented by the library's caller; every method is called on the main looper.
 */
public interface FileUploadListener {
    /** Percent sent; -1 while compressing, -2 while encrypting. */
    void onUploadProgress(int progress);

    /** The server's JSON reply. */
    void onUploadFinished(String response);

    void onUploadError(FileApiError error);
}
