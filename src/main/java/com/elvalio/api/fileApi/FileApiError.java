/*
 * Carries only a message, which listeners read through getMessage.
 */
package com.elvalio.api.fileApi;

/**
 * The reason an upload or download failed, handed to its listener.
 */
public class FileApiError extends Exception {
    public FileApiError(String message) {
        super(message);
    }
}
