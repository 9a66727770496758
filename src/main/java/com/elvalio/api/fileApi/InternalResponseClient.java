package com.elvalio.api.fileApi;

import timber.log.Timber;

/**
 * Callback for the receiver of the request response
 */
public abstract class InternalResponseClient {
    /**
     * Subclasses must implement onResponse and onErrorResponse(Exception). The other hooks only
     * log under this tag unless overridden.
     */
    private final String TAG = "FileApi";
    /**
     * Gets called with response when the request went successful
     * @param response the response
     */
    abstract void onResponse(String response);

    /**
     * Gets called when the request failed
     * @param e cause of the error
     */
    abstract void onErrorResponse(Exception e);

    /**
     * Gets called when the request failed with error message
     * @param e cause of the error
     * @param message the response
     */
    public void onErrorResponse(Exception e, String message) {
        // The default logs only the message and ignores e; it does not forward to the one-argument
        // onErrorResponse.
        Timber.tag(TAG).e(message);
    }

    /**
     * Updates with upload/download progress
     * @param percentage progress of the upload/download
     */
    public void onProgress(int percentage) {
        // The value is logged as given, and its range is not checked.
        Timber.tag(TAG).d("%s", percentage);
    }

    /**
     * Gets called when the server needs a new nonce for the request
     */
    public void needNonceAgain() {
        Timber.tag(TAG).d("Need nonce again");
    }
}
