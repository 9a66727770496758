/*
 * A callback that hands over the single file that compression chose to send.
 */
package com.elvalio.api.fileApi.imageProcessors;

import java.io.File;

public interface CompressionCompleteListener {
    /** The file to send: the compressed copy, or the original when it was not compressed. */
    void onCompressionCompleted(File file);
}
