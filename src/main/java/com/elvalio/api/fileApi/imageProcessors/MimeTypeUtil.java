/*
 * Sorts a path into image, video or other through Android's table that maps extensions to MIME
 * types.
 */
package com.elvalio.api.fileApi.imageProcessors;

import android.webkit.MimeTypeMap;

import java.util.Locale;

public class MimeTypeUtil {

    /**
     * Tells images and videos from other files by the file name's extension, ignoring the "[{#"
     * marker that a name may hold.
     */
    public static MimeType getMimeTypeFromFilePath(String filePath) {
        String name = filePath.replace("[{#", "");
        // Only the last path segment counts, so a dot in a folder name is never taken for the
        // extension: "/a.b/clip" has no dot left and gives Other.
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return MimeType.Other;
        }
        // Lower-casing lets "PHOTO.JPG" match the same entry as "photo.jpg".
        String mimeType = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        if (mimeType == null) {
            return MimeType.Other;
        }
        if (mimeType.startsWith("image/")) {
            return MimeType.Image;
        }
        if (mimeType.startsWith("video/")) {
            return MimeType.Video;
        }
        return MimeType.Other;
    }
}
