/*
 * Shrinks an image or video before upload and reports the file to use through a
 * CompressionCompleteListener callback. compressFile picks a branch by the MIME type derived from
 * the file path. Images are decoded, turned upright from their EXIF orientation, scaled down to a
 * fixed width and rewritten as JPEG in the temp directory. Videos are handed to VideoCompressor,
 * which writes into the temp directory under the same name, and any other type is passed through
 * untouched. Failure and cancel paths hand the original file to the listener, and all calls share
 * the settings held in mutable companion fields.
 */
package com.elvalio.api.fileApi.imageProcessors

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.util.Log
import com.abedelazizshe.lightcompressorlibrary.CompressionListener
import com.abedelazizshe.lightcompressorlibrary.VideoCompressor
import com.abedelazizshe.lightcompressorlibrary.VideoQuality
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ImageVideoCompressUtilKt {
    companion object {
        /**
         * Read each time a video compression is launched, and shared by every caller because it
         * sits in the companion object.
         */
        var videoQuality: VideoQuality = VideoQuality.MEDIUM

        // compressedImageMaxWidth * aspectRatio = compressedImageMaxHeight
        var compressedImageMaxWidth: Int = 720
        /**
         * JPEG quality passed to Bitmap.compress, which accepts 0 to 100; at 100 the size saving
         * comes mainly from the downscaling.
         */
        var compressedImageQuality: Int = 100

        /**
         * The result arrives only through compressionCompleteListener, never as a return value:
         * for images and videos it comes after this method has returned, and for other types it
         * comes before.
         */
        fun compressFile(
            applicationContext: Context,
            uploadingFile: File,
            tempFileDirectory: File,
            compressionCompleteListener: CompressionCompleteListener
        ) {
            when (MimeTypeUtil.getMimeTypeFromFilePath(uploadingFile.absolutePath)) {
                MimeType.Image -> {
                    // Decoding and writing run on the IO dispatcher, so for images the listener is
                    // called on that background thread and callers must switch threads themselves
                    // before touching UI.
                    GlobalScope.launch {
                        withContext(Dispatchers.IO) {
                            var path = uploadingFile.absolutePath
                            try {
                                // The marker "[{#" is stripped only from the path used for
                                // reading; uploadingFile keeps it, and so do the output name and
                                // the fallback result derived from it.
                                if(path.contains("[{#")) {
                                    path= path.replace("[{#", "")
                                }
                                var bitmap = BitmapFactory.decodeFile(path)

                                // ORIENTATION_NORMAL is the default when the tag is missing, and
                                // values other than the three rotations, such as mirrored ones,
                                // leave the angle at 0.
                                val exif = ExifInterface(path)

                                var rotationAngle = 0f
                                when (exif.getAttributeInt(
                                    ExifInterface.TAG_ORIENTATION,
                                    ExifInterface.ORIENTATION_NORMAL
                                )) {
                                    ExifInterface.ORIENTATION_ROTATE_90 -> rotationAngle = 90f
                                    ExifInterface.ORIENTATION_ROTATE_180 -> rotationAngle = 180f
                                    ExifInterface.ORIENTATION_ROTATE_270 -> rotationAngle = 270f
                                }

                                // Rotating before measuring makes the width check and aspect ratio
                                // apply to the upright image: a 4000x3000 photo tagged ROTATE_90
                                // becomes 3000x4000 here.
                                if (rotationAngle != 0f) {
                                    val matrix = Matrix()
                                    matrix.postRotate(rotationAngle)
                                    bitmap = Bitmap.createBitmap(
                                        bitmap,
                                        0,
                                        0,
                                        bitmap.width,
                                        bitmap.height,
                                        matrix,
                                        true
                                    )
                                }

                                Log.d("ImageVideoCompress", "rotation angle $rotationAngle")

                                // When decoding yields no bitmap, the original file is returned
                                // unchanged.
                                if (bitmap != null) {
                                    Log.d("ImageVideoCompress", "${bitmap.height} ${bitmap.width}")
                                    // Height over width: 0.75 for a 4000x3000 image.
                                    val aspectRatio: Float = bitmap.height.toFloat() / bitmap.width
                                    // Images narrower than the limit keep their original file and
                                    // format, so a 600 pixel wide image is not re-encoded; one
                                    // exactly 720 wide still goes through the re-encode below.
                                    if (bitmap.width < compressedImageMaxWidth) {
                                        compressionCompleteListener.onCompressionCompleted(uploadingFile)
                                    } else {
                                        // Width is fixed to compressedImageMaxWidth and the height
                                        // follows the ratio, truncated by toInt: 4000x3000 with
                                        // ratio 0.75 gives 720x540.
                                        val resizedBitmap = Bitmap.createScaledBitmap(
                                            bitmap,
                                            compressedImageMaxWidth,
                                            (compressedImageMaxWidth * aspectRatio).toInt(),
                                            false
                                        )

                                        // The output always gets a .jpg extension whatever the
                                        // input format, so photo.png becomes photo.jpg in
                                        // tempFileDirectory, and FileOutputStream overwrites any
                                        // existing file of that name.
                                        val fileName = uploadingFile.nameWithoutExtension + ".jpg"
                                        val file = File(tempFileDirectory.absolutePath, fileName)
                                        // use closes the stream even if compress throws, before
                                        // the exception reaches the catch below.
                                        FileOutputStream(file).use { out ->
                                            resizedBitmap.compress(
                                                Bitmap.CompressFormat.JPEG,
                                                compressedImageQuality,
                                                out
                                            )
                                        }

                                        compressionCompleteListener.onCompressionCompleted(file)
                                    }

                                } else {
                                    compressionCompleteListener.onCompressionCompleted(uploadingFile)
                                }
                            } catch (e: Exception) {
                                // Any failure in decoding, EXIF reading, scaling or writing falls
                                // back to the original file, so the upload can still go ahead
                                // uncompressed.
                                e.printStackTrace()
                                compressionCompleteListener.onCompressionCompleted(uploadingFile)
                            }
                        }
                    }
                }
                MimeType.Video -> {
                    var path = uploadingFile.absolutePath
                    // The cleaned path is both the source Uri and the path handed to
                    // VideoCompressor, while the output name below still comes from the unmodified
                    // uploadingFile.
                    if(path.contains("[{#")) {
                        path= path.replace("[{#", "")
                    }
                    val newUploadingFile =
                        File(path)

                    Log.d(
                        "ImageVideoCompress",
                        "Compressing video : ${newUploadingFile.absoluteFile}"
                    )
                    // The output keeps the input's full name and extension but sits in
                    // tempFileDirectory.
                    val file = File(tempFileDirectory.absolutePath, uploadingFile.name)

                    // No dispatcher is given, so the launch runs on the default dispatcher and
                    // compressFile returns before compression ends.
                    GlobalScope.launch {
                        VideoCompressor.start(
                            applicationContext,
                            Uri.fromFile(newUploadingFile),
                            path,
                            file.absolutePath,
                            object :
                                CompressionListener {
                                // Cancel and failure both fall back to the original file, matching
                                // the image branch's catch.
                                override fun onCancelled() {
                                    Log.d(
                                        "ImageVideoCompress",
                                        "Compress cancelled video : ${newUploadingFile.absoluteFile}"
                                    )
                                    compressionCompleteListener.onCompressionCompleted(uploadingFile)
                                }

                                override fun onFailure(failureMessage: String) {
                                    Log.d(
                                        "ImageVideoCompress",
                                        "Compress failed $failureMessage video : ${newUploadingFile.absoluteFile}"
                                    )
                                    compressionCompleteListener.onCompressionCompleted(uploadingFile)
                                }

                                // Progress and start are only logged; the listener hears nothing
                                // until the end.
                                override fun onProgress(percent: Float) {
                                    Log.d(
                                        "ImageVideoCompress",
                                        "Compress progress $percent video : ${newUploadingFile.absoluteFile}"
                                    )
                                }

                                override fun onStart() {
                                    Log.d(
                                        "ImageVideoCompress",
                                        "Compress stated video : ${newUploadingFile.absoluteFile}"
                                    )
                                }

                                // Only here does the listener receive the compressed file from
                                // tempFileDirectory.
                                override fun onSuccess() {
                                    Log.d(
                                        "ImageVideoCompress",
                                        "Compress completed video : ${newUploadingFile.absoluteFile}"
                                    )
                                    compressionCompleteListener.onCompressionCompleted(file)
                                }
                            },
                            isMinBitRateEnabled = true,
                            quality = videoQuality,
                            keepOriginalResolution = false
                        )
                    }
                }
                else -> {
                    // Files that are neither image nor video are returned at once, on the caller's
                    // thread.
                    compressionCompleteListener.onCompressionCompleted(uploadingFile)
                }
            }
        }
    }
}
