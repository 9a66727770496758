/*
 * Supplies what the FileApi tests share: the one account used by both the server process and the
 * clients, a launcher for stubs/BackEndServer.java, a loop that drives Robolectric's main looper
 * until a listener is done, an MD5 hex helper in the server's format, and two listeners that
 * record every callback. The listener fields are volatile and the progress lists copy-on-write, so
 * values written on a callback thread are seen by the test thread polling done().
 */
package com.elvalio.api.fileApi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elvalio.api.fileApi.fileApiInterfaces.FileDownloadListener;
import com.elvalio.api.fileApi.fileApiInterfaces.FileUploadListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Starts the server stand-in, waits on the main looper, and records what listeners are told. */
class TestSupport {
    static final String USER = "alice";
    static final String PASSWORD = "secret";

    /** Runs stubs/BackEndServer.java on a free port and gives its URL; extra: auth token and/or "kt". */
    static String startStandIn(List<Process> processes, File folder, String... extra) throws Exception {
        int port;
        // Binding port 0 lets the system choose a free port. The socket is closed again so the
        // server process can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The server runs with the current JDK's java in source-file mode. The path is relative to
        // the working directory, so the tests must run from the project root.
        List<String> command = new java.util.ArrayList<>(List.of(
                System.getProperty("java.home") + "/bin/java", "stubs/BackEndServer.java",
                String.valueOf(port), folder.getAbsolutePath(), USER, PASSWORD));
        command.addAll(List.of(extra));
        // Merging stderr means a startup failure shows up as the first line read, and it is
        // reported in the assertion message.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        processes.add(process);
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line = out.readLine();
        // The server prints its "listening" line only after start(), so requests sent after this
        // check find it bound.
        assertTrue("stand-in did not start: " + line, line != null && line.contains("listening"));
        // The daemon thread keeps reading the server's log so the process never blocks on a full
        // output pipe, and it does not keep the JVM alive.
        Thread drain = new Thread(() -> out.lines().forEach(l -> { }));
        drain.setDaemon(true);
        drain.start();
        return "http://127.0.0.1:" + port + "/";
    }

    /** Runs the main looper's posted callbacks until done is true. */
    static void awaitMain(BooleanSupplier done) throws InterruptedException {
        // The wait gives up after 60 seconds with a "timed out" assertion failure.
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idle runs everything posted to the main looper so far. The 20 ms sleep lets the
            // network threads make progress between passes.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last pass runs any callbacks posted together with the one that set the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each byte becomes two lowercase hex digits, giving 32 characters, the same format the
     * server's check compares against.
     */
    static String md5Hex(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    static class Upload implements FileUploadListener {
        final List<Integer> progress = new CopyOnWriteArrayList<>();
        volatile String response;
        volatile FileApiError error;

        @Override public void onUploadProgress(int value) { progress.add(value); }
        @Override public void onUploadFinished(String value) { response = value; }
        @Override public void onUploadError(FileApiError value) { error = value; }

        /**
         * Only a result or an error ends the wait; progress callbacks alone never do.
         */
        boolean done() { return response != null || error != null; }
    }

    static class Download implements FileDownloadListener {
        final List<Integer> progress = new CopyOnWriteArrayList<>();
        volatile String path;
        volatile FileApiError error;

        @Override public void onDownloadProgress(int value) { progress.add(value); }
        @Override public void onDownloadFinished(String value) { path = value; }
        @Override public void onDownloadError(FileApiError value) { error = value; }

        boolean done() { return path != null || error != null; }
    }
}
