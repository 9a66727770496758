/*
 * Runs uploads and downloads through FileApi against a local server started by
 * TestSupport.startStandIn, then checks what reached the server's folder. Compression is on, with
 * images at most 100 pixels wide and temporary copies kept in their own folder. JPEGs are made as
 * needed from random pixels, and the files map passed to upload is read back afterwards, because
 * the upload puts the compressed copy in place of the original. Progress values show the stages:
 * -1 compression, -2 encryption, -3 decryption.
 */
package com.elvalio.api.fileApi;

import static com.elvalio.api.fileApi.TestSupport.PASSWORD;
import static com.elvalio.api.fileApi.TestSupport.USER;
import static com.elvalio.api.fileApi.TestSupport.awaitMain;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import com.elvalio.crypto.file.FileEncryptionParameters;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Compression and encryption of FileApi's uploads and downloads, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompressionEncryptionTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The server processes started for this test; tearDown destroys them.
     */
    private final List<Process> processes = new ArrayList<>();
    private File serverFolder;
    private File tempFolder;
    private String url;

    @Before
    public void setUp() throws Exception {
        // The server saves received files in serverFolder and compressed copies go to tempFolder,
        // so each side can be inspected.
        serverFolder = temp.newFolder("server");
        tempFolder = temp.newFolder("compressed");
        url = TestSupport.startStandIn(processes, serverFolder);
        KtFileApi.baseUrl = null;
        // API's statics outlive a single test, so the nonce an earlier test left is cleared.
        API.lastNonce = "";
        FileApi.startFileApi(RuntimeEnvironment.getApplication());
        configure(url, tempFolder.getAbsolutePath());
        // Robolectric's native graphics set up their JNI class references on first decode, and
        // abort when two threads race to do that: decode once here first.
        BitmapFactory.decodeFile(image("warm-up.jpg", 2, 2).getAbsolutePath());
    }

    @After
    public void tearDown() {
        FileApi.stopFileApi();
        processes.forEach(Process::destroy);
    }

    /**
     * Tests call this again to change the URL or drop the temporary folder; the other settings
     * stay the same.
     */
    private static void configure(String url, String tempFileDirectory) {
        FileApi.configureWith(ApiConfig.newBuilder().withUrl(url).withUserName(USER).withPassword(PASSWORD)
                .witFileCompressionConfig(new FileCompressionConfig.FileCompressionConfigBuilder()
                        .withFileCompressionEnabled(true).withImageMaxWidth(100)
                        .withTempFileDirectory(tempFileDirectory).build())
                .build());
    }

    /**
     * Writes a width × height JPEG at quality 90 into the temp root. Seeding the random source
     * with width makes images of the same width repeatable, and the 0xff000000 mask keeps every
     * pixel opaque.
     */
    private File image(String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Random random = new Random(width);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, 0xff000000 | random.nextInt(0xffffff));
            }
        }
        File file = new File(temp.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * Names files file0, file1 and so on in argument order; the map is mutable because upload may
     * replace its entries.
     */
    private static Map<String, File> files(File... files) {
        Map<String, File> map = new HashMap<>();
        for (int i = 0; i < files.length; i++) map.put("file" + i, files[i]);
        return map;
    }

    /**
     * Uploads to the upload endpoint and blocks through awaitMain until the listener reports that
     * it is done.
     */
    private TestSupport.Upload upload(Map<String, String> formDatas, Map<String, File> files) throws Exception {
        TestSupport.Upload listener = new TestSupport.Upload();
        FileApi.Upload.upload("upload", formDatas, files, null, listener);
        awaitMain(listener::done);
        return listener;
    }

    @Test
    public void wideImageIsTurnedScaledAndSentAsJpeg() throws Exception {
        File picture = image("wide.jpg", 400, 200);
        // Tagging the JPEG as turned 90 degrees means that a 400×200 picture becomes 200×400 once
        // it is turned.
        ExifInterface exif = new ExifInterface(picture.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Map<String, File> files = files(picture);

        TestSupport.Upload listener = upload(new HashMap<>(), files);

        assertNull(listener.error);
        // Compression reports -1 before the first sending percent, 0.
        assertEquals(List.of(-1, 0), listener.progress.subList(0, 2));
        // The caller's map now points at the compressed copy in tempFolder.
        assertEquals(tempFolder, files.get("file0").getParentFile());
        Bitmap sent = BitmapFactory.decodeFile(new File(serverFolder, "wide.jpg").getAbsolutePath());
        // Trace: 400×200 turned gives 200×400; 200 is above the 100 limit, so both sides are
        // halved to 100×200.
        assertEquals(100, sent.getWidth());
        assertEquals(200, sent.getHeight());
    }

    @Test
    public void narrowImageAndRawFileAreSentAsTheyWere() throws Exception {
        // 80 pixels is within the 100 limit, so the server gets the file's exact bytes.
        File narrow = image("narrow.jpg", 80, 40);
        assertNull(upload(new HashMap<>(), files(narrow)).error);
        assertArrayEquals(Files.readAllBytes(narrow.toPath()), Files.readAllBytes(new File(serverFolder, "narrow.jpg").toPath()));

        File raw = image("raw.jpg", 400, 200);
        Map<String, String> formDatas = new HashMap<>();
        // IS_RAW_FILE set to 1 skips compression even for a 400-pixel-wide image: there is no -1
        // progress and the bytes stay identical.
        formDatas.put(FileApi.IS_RAW_FILE, "1");
        TestSupport.Upload listener = upload(formDatas, files(raw));
        assertFalse(listener.progress.contains(-1));
        assertArrayEquals(Files.readAllBytes(raw.toPath()), Files.readAllBytes(new File(serverFolder, "raw.jpg").toPath()));
    }

    @Test
    public void videoGoesThroughTheCompressorAndATinyResultIsNotSent() throws Exception {
        // Random bytes named .mp4 count as video by their extension; they are not a real clip.
        byte[] video = new byte[5000];
        new Random(1).nextBytes(video);
        File clip = new File(temp.getRoot(), "clip.mp4");
        Files.write(clip.toPath(), video);
        Map<String, File> files = files(clip);
        assertNull(upload(new HashMap<>(), files).error);
        // A temp copy with the same name replaces the map entry, yet the server receives the
        // original bytes.
        assertEquals(new File(tempFolder, "clip.mp4"), files.get("file0"));
        assertArrayEquals(video, Files.readAllBytes(new File(serverFolder, "clip.mp4").toPath()));

        File tiny = new File(temp.getRoot(), "tiny.mp4");
        // For a 100-byte clip, the map keeps the original file.
        Files.write(tiny.toPath(), new byte[100]);
        Map<String, File> tinyFiles = files(tiny);
        assertNull(upload(new HashMap<>(), tinyFiles).error);
        assertEquals(tiny, tinyFiles.get("file0"));
    }

    @Test
    public void severalFilesAreSentOnceAfterTheLastIsCompressed() throws Exception {
        // This test's own server counts the requests: one nonce reply and one upload reply.
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{\"nonce\":\"n\"}"));
        server.enqueue(new MockResponse().setBody("{\"status\":0}"));
        server.start();
        configure(server.url("/").toString(), tempFolder.getAbsolutePath());

        // Both images are wider than 100 pixels, so each one goes through compression.
        assertNull(upload(new HashMap<>(), files(image("one.jpg", 300, 100), image("two.jpg", 200, 100))).error);
        // Leaves time for any extra request to arrive before the count is read.
        Thread.sleep(1500);
        server.shutdown();

        // Two requests means one nonce fetch and a single upload that carries both files, sent
        // only after both were compressed.
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void missingTempFolderIsAnError() throws Exception {
        // Compression stays on but there is no temp folder, so an image that needs scaling fails
        // with this message.
        configure(url, null);
        TestSupport.Upload listener = upload(new HashMap<>(), files(image("lost.jpg", 400, 200)));
        assertEquals("Temporary File Directory Not Set in FileCompressionConfig", listener.error.getMessage());
    }

    @Test
    public void encryptedUploadAndDownloadGiveBackTheOriginal() throws Exception {
        // 16 ASCII bytes make an AES-128 key.
        FileEncryptionParameters key = new FileEncryptionParameters("0123456789abcdef".getBytes());
        byte[] content = "a private document".getBytes();
        File document = new File(temp.getRoot(), "doc.txt");
        Files.write(document.toPath(), content);
        TestSupport.Upload upload = new TestSupport.Upload();
        FileApi.Upload.upload("upload", new HashMap<>(), files(document), null, key, upload);
        awaitMain(upload::done);
        // -2 marks the encryption stage.
        assertTrue(upload.progress.contains(-2));
        // The upload is stored under doc_enc.txt; a word of the plain text must not appear in it.
        File stored = new File(serverFolder, "doc_enc.txt");
        assertFalse(new String(Files.readAllBytes(stored.toPath())).contains("private"));

        File destFile = new File(temp.getRoot(), "doc-back.txt");
        TestSupport.Download download = download(destFile, key);
        // -3 marks decryption, and the result must equal the original bytes.
        assertTrue(download.progress.contains(-3));
        assertArrayEquals(content, Files.readAllBytes(destFile.toPath()));
        // No file named after the destination plus .encrypted is left afterwards.
        assertFalse(new File(destFile.getPath() + ".encrypted").exists());

        File wrongDest = new File(temp.getRoot(), "doc-wrong.txt");
        // A different 16-byte key fails the GCM tag check, so an error is reported and the
        // destination never holds the plain text.
        TestSupport.Download wrong = download(wrongDest, new FileEncryptionParameters("fedcba9876543210".getBytes()));
        assertNotNull(wrong.error);
        assertFalse(wrongDest.exists() && new String(Files.readAllBytes(wrongDest.toPath())).contains("private"));
    }

    private TestSupport.Download download(File destFile, FileEncryptionParameters key) throws Exception {
        Map<String, String> formDatas = new HashMap<>();
        // Asks for the encrypted name stored on the server, doc_enc.txt.
        formDatas.put("filename", "doc_enc.txt");
        TestSupport.Download listener = new TestSupport.Download();
        FileApi.Download.download("download", destFile, formDatas, null, key, listener);
        awaitMain(listener::done);
        return listener;
    }
}
