/*
 * Checks FileApi's upload and download rules against a MockWebServer whose replies are scripted in
 * order. setUp restarts FileApi, configures it with the server's /api/ URL and the test
 * credentials, and queues the nonce reply n-1, so each test's first request is the nonce fetch and
 * the later replies follow it. Tests read the recorded requests to check multipart fields, headers
 * and request counts.
 */
package com.elvalio.api.fileApi;

import static com.elvalio.api.fileApi.TestSupport.PASSWORD;
import static com.elvalio.api.fileApi.TestSupport.USER;
import static com.elvalio.api.fileApi.TestSupport.awaitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elvalio.api.fileApi.imageProcessors.ImageHashGenerator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** FileApi's rules against scripted replies. */
@RunWith(RobolectricTestRunner.class)
public class FileApiRulesTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        KtFileApi.baseUrl = null;
        // Cleared so that a nonce left by an earlier test is not sent in place of n-1.
        API.lastNonce = "";
        FileApi.startFileApi(RuntimeEnvironment.getApplication());
        FileApi.configureWith(ApiConfig.newBuilder().withUrl(server.url("/api/").toString())
                .withUserName(USER).withPassword(PASSWORD).build());
        // Queued first, because each test's first request is the nonce fetch.
        server.enqueue(new MockResponse().setBody("{\"nonce\":\"n-1\"}"));
    }

    @After
    public void tearDown() throws Exception {
        FileApi.stopFileApi();
        server.shutdown();
    }

    /**
     * Pulls a multipart field's value: after the name="..." line it skips the part's header lines
     * up to the blank line and captures the next line. The body is cloned so it can be read again,
     * and the method returns null when the field is absent.
     */
    static String field(RecordedRequest request, String name) {
        Matcher matcher = Pattern.compile("name=\"" + name + "\"\r\n(?:.+\r\n)*\r\n(.*)\r\n")
                .matcher(request.getBody().clone().readUtf8());
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * 16,000 zero bytes at 1,000 bytes per 50 ms take about 800 ms, which is long enough to act
     * while the download runs.
     */
    private static MockResponse slowFile() {
        return new MockResponse().setHeader("Content-Type", "application/octet-stream")
                .setBody(new Buffer().write(new byte[16_000])).throttleBody(1000, 50, TimeUnit.MILLISECONDS);
    }

    /**
     * Starts the download without waiting, so a test can act while it runs.
     */
    private TestSupport.Download startDownload(File destFile, Map<String, String> formDatas) {
        TestSupport.Download listener = new TestSupport.Download();
        FileApi.Download.download("files", destFile, formDatas, null, listener);
        return listener;
    }

    @Test
    public void profilePictureUploadSendsAuthenticationAndHash() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"status\":0}"));
        File picture = temp.newFile("face.jpg");
        Files.write(picture.toPath(), new byte[]{1, 2, 3, 4});
        Map<String, File> files = new HashMap<>();
        files.put("imageFile", picture);
        TestSupport.Upload listener = new TestSupport.Upload();

        // The true argument marks a profile picture, which adds the hash field.
        FileApi.Upload.upload("upload", new HashMap<>(), files, null, true, listener);
        awaitMain(listener::done);

        assertNull(listener.error);
        // The first request is the nonce fetch, recognised by its requesttype field.
        assertEquals("getNonce", server.takeRequest().getBody().readUtf8().replaceAll(".*requesttype=(\\w+).*", "$1"));
        RecordedRequest upload = server.takeRequest();
        assertEquals("/api/upload", upload.getPath());
        assertTrue(upload.getBody().clone().readUtf8().contains("filename=\"face.jpg\""));
        assertEquals(USER, field(upload, "username"));
        assertEquals("n-1", field(upload, "nonce"));
        // The password field is the MD5 hex of the nonce, user name and password joined in that
        // order: "n-1" + USER + PASSWORD.
        assertEquals(TestSupport.md5Hex("n-1" + USER + PASSWORD), field(upload, "password"));
        // hash is the decimal text of computeHash over the file's four bytes; changing the last
        // byte gives a different value.
        String hash = String.valueOf(ImageHashGenerator.computeHash(new byte[]{1, 2, 3, 4}));
        assertEquals(hash, field(upload, "hash"));
        assertNotEquals(hash, String.valueOf(ImageHashGenerator.computeHash(new byte[]{1, 2, 3, 5})));
    }

    @Test
    public void status115EndsTheDownloadAtOnce() throws Exception {
        // A status of 115 in the reply ends the download with a PP_NOT_SET error, even though the
        // content type is text/html.
        server.enqueue(new MockResponse().setHeader("Content-Type", "text/html").setBody("{\"status\":115}"));
        File destFile = new File(temp.getRoot(), "picture.jpg");

        TestSupport.Download listener = startDownload(destFile, null);
        awaitMain(listener::done);

        assertTrue(listener.error.getMessage(), listener.error.getMessage().contains("PP_NOT_SET"));
        // There are only the nonce fetch and one download request, so there is no retry after 115.
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void cancelProcessStopsTheDownloadCarryingItsMessageId() throws Exception {
        server.enqueue(slowFile());
        Map<String, String> formDatas = new HashMap<>();
        // The MESSAGE_ID field ties the download to message-7, so it can be cancelled by that id.
        formDatas.put(FileApi.MESSAGE_ID, "message-7");
        TestSupport.Download listener = startDownload(new File(temp.getRoot(), "big.bin"), formDatas);
        // Waits for the nonce fetch and then the download request, so the download is running when
        // it is cancelled.
        server.takeRequest();
        server.takeRequest();

        FileApi.cancelProcess("message-7");
        // The id stays marked as cancelled right after the call.
        assertTrue(FileApi.isProcessCanceled("message-7"));
        awaitMain(listener::done);

        assertEquals("process canceled", listener.error.getMessage());
    }

    @Test
    public void partialReplyIsWrittenAfterTheBytesAlreadyThere() throws Exception {
        // 206 means the body continues the file, so it is appended.
        server.enqueue(new MockResponse().setResponseCode(206).setHeader("Content-Type", "application/octet-stream").setBody("world"));
        File destFile = temp.newFile("greeting.txt");
        Files.write(destFile.toPath(), "hello ".getBytes(StandardCharsets.UTF_8));

        TestSupport.Download listener = startDownload(destFile, null);
        awaitMain(listener::done);

        server.takeRequest();
        // The destination already holds 6 bytes ("hello "), so the request asks for everything
        // from byte 6 on.
        assertEquals("bytes=6-", server.takeRequest().getHeader("Range"));
        assertEquals("hello world", new String(Files.readAllBytes(destFile.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void secondDownloadToTheSameDestFileIsSkipped() throws Exception {
        server.enqueue(slowFile());
        File destFile = new File(temp.getRoot(), "once.bin");
        TestSupport.Download first = startDownload(destFile, null);
        server.takeRequest();
        server.takeRequest();

        // Targets the same destination while the first download is still receiving.
        TestSupport.Download second = startDownload(destFile, null);
        awaitMain(first::done);
        // Waits past the end of the first download and gives any late callback of the second one
        // time to arrive.
        Thread.sleep(700);
        awaitMain(() -> true);

        assertEquals(destFile.getAbsolutePath(), first.path);
        assertEquals(16_000, destFile.length());
        // The second download never reported progress or finished, and the server saw no third
        // request.
        assertTrue(!second.done() && second.progress.isEmpty());
        assertEquals(2, server.getRequestCount());
    }
}
