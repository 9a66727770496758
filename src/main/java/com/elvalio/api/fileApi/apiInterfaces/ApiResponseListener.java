/*
 * Callback for a string success result or a failure message.
 */
package com.elvalio.api.fileApi.apiInterfaces;

public interface ApiResponseListener {
    void onSuccess(String response);
    void onFailed(String message);
    default void onFailed(Exception exception, String message) {}
}
