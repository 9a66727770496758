package com.elvalio.api.fileApi;

import okhttp3.Call;

/**
 * The class containing the message id and okhttp.call that represents the ongoing upload/download progress
 * along with cancellation feature
 */
public class FileUploadDownloadParams {
    private String messageId;
    private Call okhttpCall;
    private boolean isCancelled = false;

    /**
     * Fields are set only here; cancelProcess later clears okhttpCall but never restores it.
     */
    public FileUploadDownloadParams(String messageId, Call okhttpCall) {
        this.messageId = messageId;
        this.okhttpCall = okhttpCall;
    }

    /**
     * Signals the ongoing upload/download progress to cancel
     */
    public void cancelProcess() {
        // The flag is set before the call is cancelled, so code that sees the call fail can
        // already read isCancelled as true.
        isCancelled = true;
        if (okhttpCall != null) {
            okhttpCall.cancel();
        }
        // Dropping the reference makes repeated calls skip cancel() and only set the flag again.
        okhttpCall = null;
    }

    public String getMessageId() {
        return messageId;
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    @Override
    public String toString() {
        return "FileUploadDownloadParams{" +
                "messageId='" + messageId + '\'' +
                ", okhttpCall=" + okhttpCall +
                ", isCancelled=" + isCancelled +
                '}';
    }
}
