/*
 * Runs FileApi end to end against a BackEndServer process in nonce mode, which setUp starts on a
 * free port with its own server folder, so every test checks real stored files and real replies.
 * setUp sets KtFileApi.baseUrl to null and API.lastNonce to empty before starting FileApi, so
 * static values left by another test do not carry into this one. tearDown stops FileApi and kills
 * the process. Each helper starts one request, then waits in awaitMain, which runs the main
 * looper's posted callbacks until the listener's done() is true. Several tests run a failing
 * request first and a good one after it, to show that a failure does not block later requests.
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

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** FileApi as an app calls it, against the server stand-in in nonce mode. */
@RunWith(RobolectricTestRunner.class)
public class FileApiTest {
    /**
     * Holds the server folder and every local file. JUnit deletes it after each test, so names
     * only need to be unique within one test.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Every process startStandIn launches is added here, so tearDown can destroy it even when the
     * test failed.
     */
    private final List<Process> processes = new ArrayList<>();
    private File serverFolder;
    private String url;

    @Before
    public void setUp() throws Exception {
        serverFolder = temp.newFolder("server");
        url = TestSupport.startStandIn(processes, serverFolder);
        KtFileApi.baseUrl = null;
        API.lastNonce = "";
        FileApi.startFileApi(RuntimeEnvironment.getApplication());
        // Configuration comes after startFileApi. stopThenStartAgainUploads repeats the same order
        // after a restart.
        configure(url, PASSWORD);
    }

    @After
    public void tearDown() {
        // FileApi is stopped before the server process is killed.
        FileApi.stopFileApi();
        processes.forEach(Process::destroy);
    }

    /**
     * The user name is always USER. Tests vary only the URL and the password, to produce the
     * empty-URL case and the 109 refusal.
     */
    private static void configure(String url, String password) {
        FileApi.configureWith(ApiConfig.newBuilder().withUrl(url).withUserName(USER).withPassword(password).build());
    }

    /**
     * Writes content as UTF-8 to a new temp file, uploads it with an empty form map, and blocks
     * until the listener has a reply or an error. temp.newFile throws if the name already exists,
     * so each call within a test needs a distinct name.
     */
    private TestSupport.Upload upload(String name, String content) throws Exception {
        File file = temp.newFile(name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        Map<String, File> files = new HashMap<>();
        // "file" is only the part name. The server stores each part under the uploaded file's own
        // name, so "notes.txt" becomes serverFolder/notes.txt.
        files.put("file", file);
        TestSupport.Upload listener = new TestSupport.Upload();
        // An empty map is passed because a null form map ends in an error, as
        // uploadWithNoFormMapEndsInErrorAndFreesTheNextUpload shows.
        FileApi.Upload.upload("UploadDownloadFile.do", new HashMap<>(), files, null, listener);
        awaitMain(listener::done);
        return listener;
    }

    /**
     * formDatas may be null; the empty-URL test passes null and still expects an error rather than
     * an exception.
     */
    private TestSupport.Download download(File destFile, Map<String, String> formDatas) throws Exception {
        TestSupport.Download listener = new TestSupport.Download();
        FileApi.Download.download("UploadDownloadFile.do", destFile, formDatas, null, listener);
        awaitMain(listener::done);
        return listener;
    }

    @Test
    public void uploadSendsTheFileAndGivesTheServersReply() throws Exception {
        TestSupport.Upload listener = upload("notes.txt", "hello server");

        assertNull(listener.error);
        // Status 0 is the server's nonce-mode success reply. A nonce or password refusal would
        // carry 106 or 109 instead.
        assertEquals(0, new JSONObject(listener.response).getInt("status"));
        assertEquals("hello server", new String(Files.readAllBytes(new File(serverFolder, "notes.txt").toPath()), StandardCharsets.UTF_8));
        // The test expects a progress callback of exactly 100 among the recorded values.
        assertTrue(listener.progress.contains(100));
    }

    @Test
    public void downloadWithFormDataWritesTheFile() throws Exception {
        byte[] content = new byte[10_000];
        // The byte cast wraps, so the values cycle 0 to 255; for example, i = 300 gives (byte) 300
        // = 44. Over 10,000 bytes, a dropped or reordered block changes the compared array.
        for (int i = 0; i < content.length; i++) content[i] = (byte) i;
        Files.write(new File(serverFolder, "report.bin").toPath(), content);
        File destFile = new File(temp.getRoot(), "report.bin");
        Map<String, String> formDatas = new HashMap<>();
        // The server keeps only the last path element, so "some/folder/report.bin" finds
        // report.bin. The folder part shows the field reaches the server as given.
        formDatas.put("filename", "some/folder/report.bin");

        TestSupport.Download listener = download(destFile, formDatas);

        assertNull(listener.error);
        // The finished callback is expected to carry destFile's absolute path.
        assertEquals(destFile.getAbsolutePath(), listener.path);
        assertArrayEquals(content, Files.readAllBytes(destFile.toPath()));
        assertTrue(listener.progress.contains(100));
    }

    @Test
    public void downloadWithJsonBodyWritesTheFile() throws Exception {
        Files.write(new File(serverFolder, "a.txt").toPath(), "json body".getBytes(StandardCharsets.UTF_8));
        File destFile = new File(temp.getRoot(), "a.txt");
        TestSupport.Download listener = new TestSupport.Download();

        // Uses the overload that takes the form as a JSON string. The server reads flat JSON
        // objects into the same fields as a form.
        FileApi.Download.download("UploadDownloadFile.do", destFile, "{\"filename\":\"a.txt\"}", null, listener);
        awaitMain(listener::done);

        assertNull(listener.error);
        assertEquals("json body", new String(Files.readAllBytes(destFile.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void stopThenStartAgainUploads() throws Exception {
        FileApi.stopFileApi();
        FileApi.startFileApi(RuntimeEnvironment.getApplication());
        // Configuration is applied again after the restart, as setUp does after the first start.
        configure(url, PASSWORD);

        assertNotNull(upload("again.txt", "again").response);
    }

    @Test
    public void staleNonceIsReplacedByTheOneIn106Reply() throws Exception {
        API.lastNonce = "stale";
        // With the fetch time set to now, the test expects the upload still to succeed and
        // lastNonce to change. The server answers an unknown nonce with status 106 and a new nonce
        // in that reply.
        API.nonceFetchTime = System.currentTimeMillis();

        TestSupport.Upload listener = upload("fresh.txt", "fresh");

        assertNull(listener.error);
        assertFalse("stale".equals(API.lastNonce));
    }

    @Test
    public void refusedUploadEndsInErrorAndFreesTheNextUpload() throws Exception {
        // A wrong password makes the server answer status 109, which the error message is expected
        // to contain. No file is stored.
        configure(url, "wrong password");
        TestSupport.Upload refused = upload("refused.txt", "no");
        assertNotNull(refused.error);
        assertTrue(refused.error.getMessage(), refused.error.getMessage().contains("109"));
        assertFalse(new File(serverFolder, "refused.txt").exists());

        // After the refusal the right password is restored. The next upload must get a reply, so
        // the refused request left nothing holding the upload path.
        configure(url, PASSWORD);
        assertNotNull(upload("accepted.txt", "yes").response);
    }

    @Test
    public void uploadWithNoFormMapEndsInErrorAndFreesTheNextUpload() throws Exception {
        Map<String, File> files = new HashMap<>();
        files.put("file", temp.newFile("lost.txt"));
        TestSupport.Upload refused = new TestSupport.Upload();
        // A null form map instead of an empty one is expected to end in an error callback, not an
        // exception on the test thread.
        FileApi.Upload.upload("UploadDownloadFile.do", null, files, null, refused);
        awaitMain(refused::done);
        assertNotNull(refused.error);

        assertNotNull(upload("after.txt", "after").response);
    }

    @Test
    public void missingFileEndsInDownloadErrorAndFreesItsDestFile() throws Exception {
        File destFile = new File(temp.getRoot(), "missing.bin");
        Map<String, String> formDatas = new HashMap<>();
        formDatas.put("filename", "missing.bin");

        TestSupport.Download listener = download(destFile, formDatas);
        assertNotNull(listener.error);
        // The server replies HTTP 404 with the body {"status":404}. The test also expects the
        // half-made destination file to be removed.
        assertTrue(listener.error.getMessage(), listener.error.getMessage().contains("404"));
        assertFalse(destFile.exists());

        Files.write(new File(serverFolder, "missing.bin").toPath(), new byte[]{1, 2, 3});
        // Once the server has the file, the same destFile and form are expected to download, so
        // the failed attempt left no block on that path.
        assertNotNull(download(destFile, formDatas).path);
    }

    @Test
    public void emptyUrlIsReportedAndLaterUploadsStillRun() throws Exception {
        configure("", PASSWORD);
        TestSupport.Upload listener = upload("nowhere.txt", "x");
        // An empty URL is expected to give exactly this message, for uploads and for downloads
        // with a null form map alike.
        assertEquals("Api configured with invalid billing url", listener.error.getMessage());
        TestSupport.Download download = download(new File(temp.getRoot(), "x.bin"), null);
        assertEquals("Api configured with invalid billing url", download.error.getMessage());

        configure(url, PASSWORD);
        assertNotNull(upload("somewhere.txt", "y").response);
    }
}
