/*
 * Exercises KtFileApi against a BackEndServer process in kt mode, where the client sends the MD5
 * of user name plus password with no nonce and downloads arrive as Base64 text. It also drives
 * FileApi, which the tests expect to hand requests to KtFileApi once KtFileApi is configured.
 * setUp starts the server, starts KtFileApi and configures it with withKtUrl; tearDown stops it
 * and sets baseUrl to null so no later test finds it set. Two tests swap in a MockWebServer to
 * produce replies the process never sends: a chunked Base64 body and a body that is not
 * text/plain. The file and form helpers build the single-entry maps the calls take.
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
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.elvalio.crypto.file.FileEncryptionParameters;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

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
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** KtFileApi alone and through FileApi, against the server stand-in in kt mode. */
@RunWith(RobolectricTestRunner.class)
public class KtFileApiTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    private final List<Process> processes = new ArrayList<>();
    private File serverFolder;
    private String url;

    @Before
    public void setUp() throws Exception {
        serverFolder = temp.newFolder("server");
        // The extra "kt" argument switches the server out of nonce mode.
        url = TestSupport.startStandIn(processes, serverFolder, "kt");
        KtFileApi.startFileApi(RuntimeEnvironment.getApplication());
        configure(PASSWORD);
    }

    @After
    public void tearDown() {
        KtFileApi.stopFileApi();
        KtFileApi.baseUrl = null;
        processes.forEach(Process::destroy);
    }

    private void configure(String password) {
        // Uses withKtUrl rather than withUrl; configureWithoutKtUrlIsRefused shows a config
        // without it is rejected.
        KtFileApi.configureWith(ApiConfig.newBuilder().withKtUrl(url).withUserName(USER).withPassword(password).build());
    }

    /**
     * temp.newFile throws on an existing name, so each call within a test uses a new name.
     */
    private Map<String, File> file(String name, byte[] content) throws Exception {
        File file = temp.newFile(name);
        Files.write(file.toPath(), content);
        Map<String, File> files = new HashMap<>();
        files.put("file", file);
        return files;
    }

    private static Map<String, String> form(String key, String value) {
        Map<String, String> form = new HashMap<>();
        form.put(key, value);
        return form;
    }

    @Test
    public void uploadThenBase64DownloadGiveBackTheSameBytes() throws Exception {
        byte[] content = "kt round trip \u00e9".getBytes(StandardCharsets.UTF_8);
        TestSupport.Upload upload = new TestSupport.Upload();
        // The server stores every form field but acts on none besides password and filename, so
        // the message id only rides along.
        KtFileApi.Upload.upload("uploadIMFiles", form(FileApi.MESSAGE_ID, "kt-1"), file("kt.txt", content), upload);
        awaitMain(upload::done);
        assertNull(upload.error);
        // Success in kt mode is the string "true", not the number 0 used in nonce mode.
        assertEquals("true", new JSONObject(upload.response).getString("status"));

        File destFile = new File(temp.getRoot(), "back.txt");
        TestSupport.Download download = new TestSupport.Download();
        // The server answers with the file's Base64 as text/plain. The test expects the
        // destination to hold the decoded original bytes.
        KtFileApi.Download.download("downloadIMFiles", destFile, form("filename", "kt.txt"), download);
        awaitMain(download::done);

        assertEquals(destFile.getAbsolutePath(), download.path);
        assertArrayEquals(content, Files.readAllBytes(destFile.toPath()));
    }

    @Test
    public void encryptedUploadAndDownloadGiveBackTheOriginal() throws Exception {
        // A 16-byte key built from the text's bytes. The same object is used again for the
        // download, so both directions share it.
        FileEncryptionParameters key = new FileEncryptionParameters("0123456789abcdef".getBytes());
        TestSupport.Upload upload = new TestSupport.Upload();
        KtFileApi.Upload.upload("uploadIMFiles", new HashMap<>(), file("secret.txt", new byte[]{4, 2}), key, upload);
        awaitMain(upload::done);
        // The file is expected to be stored as "secret_enc.txt", with _enc inserted before the
        // extension. A length above 2 shows the stored bytes are longer than the two plain bytes.
        assertTrue(new File(serverFolder, "secret_enc.txt").length() > 2);

        File destFile = new File(temp.getRoot(), "secret-back.txt");
        TestSupport.Download download = new TestSupport.Download();
        // Asking for the stored encrypted name with the same key is expected to give back the
        // original two bytes.
        KtFileApi.Download.download("downloadIMFiles", destFile, form("filename", "secret_enc.txt"), key, download);
        awaitMain(download::done);

        assertArrayEquals(new byte[]{4, 2}, Files.readAllBytes(destFile.toPath()));
    }

    @Test
    public void encryptedUploadOfANameWithNoDotSendsNameEnc() throws Exception {
        TestSupport.Upload upload = new TestSupport.Upload();
        KtFileApi.Upload.upload("uploadIMFiles", new HashMap<>(), file("secret", new byte[]{4, 2}),
                new FileEncryptionParameters("0123456789abcdef".getBytes()), upload);
        awaitMain(upload::done);

        assertNull(upload.error);
        // With no dot in the name, _enc is expected at the very end: "secret" becomes
        // "secret_enc".
        assertTrue(new File(serverFolder, "secret_enc").length() > 2);
    }

    @Test
    public void uploadWithNoFormMapEndsInErrorAndFreesTheNextUpload() throws Exception {
        TestSupport.Upload refused = new TestSupport.Upload();
        // A null form map is expected to end in an error callback. The following upload with an
        // empty map must then succeed.
        KtFileApi.Upload.upload("uploadIMFiles", null, file("lost.txt", new byte[]{1}), refused);
        awaitMain(refused::done);
        assertNotNull(refused.error);

        TestSupport.Upload upload = new TestSupport.Upload();
        KtFileApi.Upload.upload("uploadIMFiles", new HashMap<>(), file("kept.txt", new byte[]{2}), upload);
        awaitMain(upload::done);
        assertNull(upload.error);
    }

    @Test
    public void chunkedBase64ReplyIsDecoded() throws Exception {
        MockWebServer server = new MockWebServer();
        // The 12 bytes of "chunked file" become 16 Base64 characters, sent in chunks of at most 4,
        // so the client has to join 4 chunks before decoding.
        server.enqueue(new MockResponse().setHeader("Content-Type", "text/plain")
                .setChunkedBody(Base64.getEncoder().encodeToString("chunked file".getBytes(StandardCharsets.UTF_8)), 4));
        server.start();
        // This overrides setUp's configuration. The mock has one queued reply, so only the single
        // download below may reach it.
        KtFileApi.configureWith(ApiConfig.newBuilder().withKtUrl(server.url("/").toString()).withUserName(USER).withPassword(PASSWORD).build());
        File destFile = new File(temp.getRoot(), "chunked.txt");
        TestSupport.Download download = new TestSupport.Download();

        // The mock answers every path the same way, so the route name has no effect here.
        KtFileApi.Download.download("file", destFile, form("filename", "chunked.txt"), download);
        awaitMain(download::done);
        server.shutdown();

        assertNull(download.error);
        assertEquals("chunked file", new String(Files.readAllBytes(destFile.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void otherThanTextPlainIsWrittenAsItCame() throws Exception {
        MockWebServer server = new MockWebServer();
        // With application/octet-stream the body is expected to be written unchanged, not
        // Base64-decoded.
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/octet-stream").setBody("raw bytes"));
        server.start();
        KtFileApi.configureWith(ApiConfig.newBuilder().withKtUrl(server.url("/").toString()).withUserName(USER).withPassword(PASSWORD).build());
        File destFile = new File(temp.getRoot(), "raw.bin");
        TestSupport.Download download = new TestSupport.Download();

        KtFileApi.Download.download("file", destFile, "{\"filename\":\"raw.bin\"}", download);
        awaitMain(download::done);
        // takeRequest gives the one recorded request. Its body is read before shutdown.
        String sent = server.takeRequest().getBody().readUtf8();
        server.shutdown();

        assertEquals("raw bytes", new String(Files.readAllBytes(destFile.toPath()), StandardCharsets.UTF_8));
        JSONObject json = new JSONObject(sent);
        assertEquals("raw.bin", json.getString("filename"));
        // The password field must be the lowercase MD5 hex of USER followed by PASSWORD, the same
        // value the server checks in kt mode.
        assertEquals(TestSupport.md5Hex(USER + PASSWORD), json.getString("password"));
    }

    @Test
    public void fileApiHandsUploadsAndDownloadsToKtFileApi() throws Exception {
        TestSupport.Upload upload = new TestSupport.Upload();
        // Only KtFileApi was started in setUp. The test expects FileApi's call to reach the kt
        // server and the file to come back intact.
        FileApi.Upload.upload("route", new HashMap<>(), file("handed.txt", new byte[]{7, 8}), null, upload);
        awaitMain(upload::done);
        assertNull(upload.error);

        File destFile = new File(temp.getRoot(), "handed-back.txt");
        TestSupport.Download download = new TestSupport.Download();
        FileApi.Download.download("route", destFile, form("filename", "handed.txt"), null, download);
        awaitMain(download::done);
        assertArrayEquals(new byte[]{7, 8}, Files.readAllBytes(destFile.toPath()));
    }

    @Test
    public void passwordComesFromKtFileApisOwnAccount() throws Exception {
        // FileApi gets a different account and is then stopped. The KtFileApi upload must still
        // succeed and store own.txt, so it uses the credentials given to KtFileApi.
        FileApi.startFileApi(RuntimeEnvironment.getApplication());
        FileApi.configureWith(ApiConfig.newBuilder().withUrl(url).withUserName("mallory").withPassword("other").build());
        FileApi.stopFileApi();
        TestSupport.Upload upload = new TestSupport.Upload();

        KtFileApi.Upload.upload("uploadIMFiles", new HashMap<>(), file("own.txt", new byte[]{1}), upload);
        awaitMain(upload::done);

        assertNull(upload.error);
        assertTrue(new File(serverFolder, "own.txt").exists());
    }

    @Test
    public void statusOtherThanTrueIsResentThenAnError() throws Exception {
        // Every attempt with this password gets {"status":"false"}. The test expects the final
        // error to mention the retry limit and no file to be stored.
        configure("wrong password");
        TestSupport.Upload upload = new TestSupport.Upload();

        KtFileApi.Upload.upload("uploadIMFiles", new HashMap<>(), file("refused.txt", new byte[]{1}), upload);
        awaitMain(upload::done);

        assertTrue(upload.error.getMessage(), upload.error.getMessage().contains("Maximum retry count exceeded"));
        assertFalse(new File(serverFolder, "refused.txt").exists());
    }

    @Test
    public void configureWithoutKtUrlIsRefused() {
        // A config with only withUrl and no kt URL must throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> KtFileApi.configureWith(ApiConfig.newBuilder().withUrl(url).build()));
    }
}
