/*
 * Uploads one file and downloads it again through FileApi, using the system properties
 * example.url, example.user and example.password for the server and account, example.file as the
 * source and example.download as the copy. It prints the upload reply, the download result and
 * both file sizes instead of asserting, so a failed call is reported rather than failing the test.
 * Each call is followed by awaitMain, so each listener is read only after the main looper has run
 * its callbacks.
 */
package com.elvalio.api.fileApi;

import static com.elvalio.api.fileApi.TestSupport.awaitMain;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: an app's part, under Robolectric, against a running server. Run only by
 * the README's command (-Dtest=ReadmeExample), never by the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {

    @Test
    public void uploadThenDownload() throws Exception {
        // new File(null) throws NullPointerException, so a missing example.file or
        // example.download property stops the run here.
        File file = new File(System.getProperty("example.file"));
        File copy = new File(System.getProperty("example.download"));

        FileApi.startFileApi(RuntimeEnvironment.getApplication());
        FileApi.configureWith(ApiConfig.newBuilder()
                .withUrl(System.getProperty("example.url"))
                .withUserName(System.getProperty("example.user"))
                .withPassword(System.getProperty("example.password"))
                .build());

        Map<String, File> files = new HashMap<>();
        files.put("file", file);
        TestSupport.Upload upload = new TestSupport.Upload();
        FileApi.Upload.upload("UploadDownloadFile.do", new HashMap<>(), files, null, upload);
        awaitMain(upload::done);
        System.out.println("upload reply: " + (upload.error == null ? upload.response : upload.error.getMessage()));

        Map<String, String> formDatas = new HashMap<>();
        formDatas.put("filename", file.getName());
        TestSupport.Download download = new TestSupport.Download();
        FileApi.Download.download("UploadDownloadFile.do", copy, formDatas, null, download);
        awaitMain(download::done);
        System.out.println("download reply: " + (download.error == null ? download.path : download.error.getMessage()));
        System.out.println("downloaded " + copy.length() + " bytes of " + file.length());

        FileApi.stopFileApi();
    }
}
