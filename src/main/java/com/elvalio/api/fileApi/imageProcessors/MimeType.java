/*
 * The three broad kinds that MimeTypeUtil sorts a file path into.
 */
package com.elvalio.api.fileApi.imageProcessors;

public enum MimeType {
    Image,
    Video,
    Other
}
