package com.beldedor.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.beldedor.stub.Host;
import com.beldedor.stub.StubServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The download engine's rules: resume offsets, the answers it takes, the three tries and error codes. */
@RunWith(RobolectricTestRunner.class)
public class DownloadEngineTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private final Host host = new Host();

    /** Records what the engine reports for its requests. */
    private static class Reports implements DownloadQueue.DownloadListener {
        final List<String> events = Collections.synchronizedList(new ArrayList<>());

        public void onStart(DownloadTask2 r) {
        }

        public void onProgress(DownloadTask2 r, long downloaded, long total, long speed) {
            events.add(r.url + " progress " + downloaded + "/" + total);
        }

        public void onError(Exception e, int code, DownloadTask2 r) {
            events.add(r.url + " error " + code);
        }

        public void onFinish(DownloadTask2 r) {
            events.add(r.url + " finish");
        }
    }

    private DownloadTask2 request(String url, long size, Reports reports) throws Exception {
        DownloadTask2 req = new DownloadTask2();
        req.url = url;
        req.size = size;
        req.savePath = new File(dir.getRoot(), "f" + url.hashCode() + ".ziptmp").getAbsolutePath();
        req.listener = reports;
        return req;
    }

    @Test
    public void aResumeAsksForTheSavedOffsetEvenWithOneByteLeft() throws Exception {
        StubServer server = StubServer.start();
        server.useAsProxy();
        try {
            byte[] zip = server.zip("gem-swap");
            int len = zip.length;
            Reports reports = new Reports();
            DownloadTask2 req = request(server.game("gem-swap").get("resUrl").getAsString(), len, reports);
            // What a paused download left: the file but its last byte, and its piece record.
            Files.write(new File(req.savePath).toPath(), Arrays.copyOf(zip, len - 1));
            PieceStore saved = new PieceStore(req.url, req.savePath);
            saved.setTotalLength(len);
            saved.addPiece(0, len - 1, 0);
            saved.addProgress(len - 1, 0);
            assertTrue(saved.saveRecord());

            new DownloadQueue().addAndStart(req);
            assertTrue(host.runUntil(() -> reports.events.contains(req.url + " finish"), 10000));
            assertEquals(Collections.singletonList("bytes=" + (len - 1) + "-"), server.ranges());
            assertEquals(req.url + " progress " + (len - 1) + "/" + len, reports.events.get(0));
            assertArrayEquals(zip, Files.readAllBytes(new File(req.savePath).toPath()));
            assertFalse(new File(req.savePath + ".tmp").exists());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aRangeAnsweredWith200FailsAfterThreeTriesAndTheQueueMovesOn() throws Exception {
        byte[] body = new byte[5000];
        Arrays.fill(body, (byte) 7);
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            seen.add(ex.getRequestURI().getPath() + " " + ex.getRequestHeaders().getFirst("Range")
                    + " " + ex.getRequestHeaders().getFirst("Accept-Encoding"));
            // "/whole" ignores the range; "/chunked" honours it with no Content-Length.
            boolean whole = ex.getRequestURI().getPath().equals("/whole");
            ex.sendResponseHeaders(whole ? 200 : 206, whole ? body.length : 0);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        try {
            String base = "http://127.0.0.1:" + http.getAddress().getPort();
            Reports reports = new Reports();
            DownloadTask2 whole = request(base + "/whole", body.length, reports);
            DownloadTask2 chunked = request(base + "/chunked", body.length, reports);
            DownloadQueue queue = new DownloadQueue();
            queue.addAndStart(whole);
            queue.addAndStart(chunked);

            assertTrue(host.runUntil(() -> reports.events.contains(chunked.url + " finish"), 15000));
            assertEquals(Arrays.asList("/whole bytes=0- identity", "/whole bytes=0- identity",
                    "/whole bytes=0- identity", "/chunked bytes=0- identity"), seen);
            assertTrue(reports.events.contains(whole.url + " error 200"));
            assertFalse(reports.events.contains(whole.url + " finish"));
            assertArrayEquals(body, Files.readAllBytes(new File(chunked.savePath).toPath()));
        } finally {
            http.stop(0);
        }
    }
}
