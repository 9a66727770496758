/*
 * Marks whether a transfer sends a file to the server or fetches one.
 */
package com.elvalio.api.fileApi.types;

public enum RequestType {
    UPLOAD,
    DOWNLOAD
}
