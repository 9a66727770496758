/*
 * Checks the small helpers around FileApi one at a time under Robolectric: the files directory
 * from FilePathProvider, ImageVideoCompressUtil's compress, dimension and copy calls, ApiRequest's
 * builder checks, and SOUT's dependence on FileApi.DEBUG. None of these needs the server process;
 * their input files are written into the temporary folder by write.
 */
package com.elvalio.api.fileApi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import com.elvalio.api.fileApi.apiInterfaces.ApiResponseListener;
import com.elvalio.api.fileApi.imageProcessors.ImageVideoCompressUtil;
import com.elvalio.api.fileApi.imageProcessors.ImageVideoDimension;
import com.elvalio.api.fileApi.util.SOUT;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Unlike temp.newFile, Files.write creates or truncates the file, so an existing name does not
     * make this helper fail.
     */
    private File write(String name, byte[] content) throws Exception {
        File file = new File(temp.getRoot(), name);
        Files.write(file.toPath(), content);
        return file;
    }

    @Test
    public void filesDirectoryIsCreatedUnderTheContextsFilesFolder() {
        Context context = RuntimeEnvironment.getApplication();
        File directory = FilePathProvider.INSTANCE.getFilesDirectory(context);

        // The directory is expected at "app/files" under the context's files folder, and it must
        // exist after the call. A null context gives null rather than an exception.
        assertEquals(new File(context.getFilesDir(), "app/files"), directory);
        assertTrue(directory.isDirectory());
        assertNull(FilePathProvider.INSTANCE.getFilesDirectory(null));
    }

    @Test
    public void compressFileHandsBackImagesAndOtherFilesAndACopiedVideo() throws Exception {
        ImageVideoCompressUtil util = ImageVideoCompressUtil.getInstance();
        File cache = temp.newFolder("cache");
        File image = write("photo.jpg", new byte[]{1});
        File other = write("notes.pdf", new byte[]{2});
        File video = write("movie.mp4", new byte[]{3, 4, 5});
        AtomicReference<File> result = new AtomicReference<>();

        util.compressFile(RuntimeEnvironment.getApplication(), image, cache, result::set);
        // assertSame requires the very same File object back for an image and for a file that is
        // neither image nor video.
        assertSame(image, result.get());
        util.compressFile(RuntimeEnvironment.getApplication(), other, cache, result::set);
        assertSame(other, result.get());
        util.compressFile(RuntimeEnvironment.getApplication(), video, cache, result::set);
        // A video is expected to come back as a new file with the same name inside the cache
        // folder, holding the original bytes.
        assertEquals(new File(cache, "movie.mp4"), result.get());
        assertArrayEquals(new byte[]{3, 4, 5}, Files.readAllBytes(result.get().toPath()));
    }

    @Test
    public void dimensionComesFromMetadataOrIsNull() throws Exception {
        String path = write("clip.mp4", new byte[]{0}).getAbsolutePath();
        // The shadow answers metadata queries for this exact path only, so bare.mp4, with nothing
        // registered, is expected to give null.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");

        ImageVideoDimension dimension = ImageVideoCompressUtil.getInstance().getImageOrVideoDimension(path);

        assertEquals(640, dimension.getWidth());
        assertEquals(360, dimension.getHeight());
        String bare = write("bare.mp4", new byte[]{0}).getAbsolutePath();
        assertNull(ImageVideoCompressUtil.getInstance().getImageOrVideoDimension(bare));
    }

    @Test
    public void copyCopiesByteForByte() throws Exception {
        byte[] content = new byte[5000];
        // For example, i = 40 gives (byte) 280 = 24. The 5000 bytes repeat with no simple pattern
        // of zeros.
        for (int i = 0; i < content.length; i++) content[i] = (byte) (i * 7);
        File copy = new File(temp.getRoot(), "copy.bin");

        ImageVideoCompressUtil.copy(write("source.bin", content), copy);

        assertArrayEquals(content, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void apiRequestNeedsARouteAndAListener() {
        // A route of only spaces counts as blank and fails in builder() itself. A missing listener
        // fails only at build().
        assertThrows(IllegalArgumentException.class, () -> ApiRequest.builder("  "));
        assertThrows(IllegalStateException.class, () -> ApiRequest.builder("route").build());
        ApiResponseListener listener = new ApiResponseListener() {
            @Override public void onSuccess(String response) { }
            @Override public void onFailed(String message) { }
        };
        assertEquals("route", ApiRequest.builder("route").listener(listener).build().getRoute());
    }

    @Test
    public void soutPrintsOnlyWhileDebugIsOn() {
        // The original stream and DEBUG value are restored in finally, so later tests see them
        // unchanged even if SOUT throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        boolean debug = FileApi.DEBUG;
        System.setOut(new PrintStream(printed, true));
        try {
            FileApi.DEBUG = false;
            SOUT.pnt("hidden");
            FileApi.DEBUG = true;
            SOUT.pnt("shown");
        } finally {
            System.setOut(out);
            FileApi.DEBUG = debug;
        }
        // Only "shown" may appear; trim drops the line end that pnt printed after it.
        assertEquals("shown", printed.toString().trim());
    }
}
