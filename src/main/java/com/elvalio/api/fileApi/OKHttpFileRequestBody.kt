/*
 * Streams a file as an OkHttp request body, reading it in pieces of up to 2048 bytes. Each piece
 * is flushed to the sink, and the listener is told the running byte total against the file length.
 */
package com.elvalio.api.fileApi

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.internal.closeQuietly
import okio.BufferedSink
import okio.Source
import okio.source
import java.io.File
import java.io.IOException

internal class OKHttpFileRequestBody(
    private val file: File,
    private val contentType: String,
    private val listener: ProgressListener
) : RequestBody() {

    override fun contentLength(): Long {
        return file.length()
    }

    override fun contentType(): MediaType? {
        // An unparsable content type string yields null, so the request goes out with no media
        // type.
        return contentType.toMediaTypeOrNull()
    }

    @Throws(IOException::class)
    override fun writeTo(sink: BufferedSink) {
        var source: Source? = null
        try {
            source = file.source()
            var total: Long = 0
            var read: Long

            // read returns -1 only at end of file. Each pass adds at most SEGMENT_SIZE bytes, so a
            // 5000-byte file reports 2048, 4096 and 5000.
            while (source.read(sink.buffer, SEGMENT_SIZE.toLong()).also { read = it } != -1L) {
                total += read
                sink.flush()
                this.listener.transferred(total, file.length())
            }
        } finally {
            // The source is closed even when reading, flushing or the listener throws.
            source?.closeQuietly()
        }
    }

    internal interface ProgressListener {
        fun transferred(num: Long, total: Long)
    }

    companion object {

        private const val SEGMENT_SIZE = 2048
    }
}
