/*
 * Drives DownloadQueue against local HTTP servers and checks both the Range headers it sends and
 * the bytes it writes. The server is either StubServer used as a proxy or a JDK HttpServer with
 * its own handler. Resume tests first save a PieceStore record beside the target file, at savePath
 * plus ".tmp", so the engine starts from it. Each test then waits through the Host until the
 * listener reports finish and compares the file with the served body. The cases are a resume at a
 * saved offset, a 200 answer to a range request, a two-piece record, a stream that ends early, a
 * damaged record, and a start racing the queue's hand-over to its next request.
 */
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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The download engine's rules: resume offsets, the answers it takes, the three tries and error codes. */
@RunWith(RobolectricTestRunner.class)
public class DownloadEngineTest {

    /**
     * TemporaryFolder deletes its contents after each test, so target files and piece records
     * never carry over between tests.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    /**
     * Polls a condition under a time limit; every result is asserted true, so a timeout fails the
     * test.
     */
    private final Host host = new Host();

    /** Records what the engine reports for its requests. */
    private static class Reports implements DownloadQueue.DownloadListener {
        /**
         * A synchronized list, since the listener calls and the test's reads run on different
         * threads.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());

        /**
         * Starts are not recorded, so events.get(0) is the first progress report.
         */
        public void onStart(DownloadRequest r) {
        }

        public void onProgress(DownloadRequest r, long downloaded, long total, long speed) {
            // Entries look like "<url> progress 4999/5000" and are matched by the tests as whole
            // strings.
            events.add(r.url + " progress " + downloaded + "/" + total);
        }

        public void onError(Exception e, int code, DownloadRequest r) {
            // The tests check the code, e.g. 200 for a range request answered with the whole body.
            events.add(r.url + " error " + code);
        }

        public void onFinish(DownloadRequest r) {
            events.add(r.url + " finish");
        }
    }

    private DownloadRequest request(String url, long size, Reports reports) throws Exception {
        DownloadRequest req = new DownloadRequest();
        req.url = url;
        req.size = size;
        // The name depends only on the URL, so each URL gets its own target file; its piece record
        // sits beside it with ".tmp" appended.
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
            DownloadRequest req = request(server.game("gem-swap").get("resUrl").getAsString(), len, reports);
            // What a paused download left: the file but its last byte, and its piece record.
            Files.write(new File(req.savePath).toPath(), Arrays.copyOf(zip, len - 1));
            // One piece from 0 to len-1 (index 0) with len-1 bytes of progress leaves only the
            // last byte due.
            PieceStore saved = new PieceStore(req.url, req.savePath);
            saved.setTotalLength(len);
            saved.addPiece(0, len - 1, 0);
            saved.addProgress(len - 1, 0);
            assertTrue(saved.saveRecord());

            new DownloadQueue().addAndStart(req);
            assertTrue(host.runUntil(() -> reports.events.contains(req.url + " finish"), 10000));
            // The engine asks from the saved offset to the piece end; with len 1000 that is
            // bytes=999-999, a one-byte range rather than a fresh start.
            assertEquals(Collections.singletonList("bytes=" + (len - 1) + "-" + (len - 1)), server.ranges());
            // The first progress report already counts the saved bytes: len-1 of len.
            assertEquals(req.url + " progress " + (len - 1) + "/" + len, reports.events.get(0));
            assertArrayEquals(zip, Files.readAllBytes(new File(req.savePath).toPath()));
            // Once the file is complete, its piece record is deleted.
            assertFalse(new File(req.savePath + ".tmp").exists());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aRangeAnsweredWith200FailsAfterThreeTriesAndTheQueueMovesOn() throws Exception {
        // A 5000-byte body, so a full range is bytes=0-4999.
        byte[] body = new byte[5000];
        Arrays.fill(body, (byte) 7);
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        // Port 0 lets the system pick a free port, read back below to build the URLs.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            seen.add(ex.getRequestURI().getPath() + " " + ex.getRequestHeaders().getFirst("Range")
                    + " " + ex.getRequestHeaders().getFirst("Accept-Encoding"));
            // "/whole" ignores the range; "/chunked" honours it with no Content-Length.
            boolean whole = ex.getRequestURI().getPath().equals("/whole");
            // A length of 0 makes HttpServer use chunked transfer encoding.
            ex.sendResponseHeaders(whole ? 200 : 206, whole ? body.length : 0);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        try {
            String base = "http://127.0.0.1:" + http.getAddress().getPort();
            Reports reports = new Reports();
            DownloadRequest whole = request(base + "/whole", body.length, reports);
            DownloadRequest chunked = request(base + "/chunked", body.length, reports);
            DownloadQueue queue = new DownloadQueue();
            // Both requests go on one queue; the order in `seen` shows /chunked is only asked for
            // after all three tries on /whole.
            queue.addAndStart(whole);
            queue.addAndStart(chunked);

            assertTrue(host.runUntil(() -> reports.events.contains(chunked.url + " finish"), 15000));
            // Three identical requests for /whole, then one for /chunked, each asking for
            // bytes=0-4999 with Accept-Encoding set to identity.
            assertEquals(Arrays.asList("/whole bytes=0-4999 identity", "/whole bytes=0-4999 identity",
                    "/whole bytes=0-4999 identity", "/chunked bytes=0-4999 identity"), seen);
            // The reported error code is the HTTP status 200, and the /whole request never
            // finishes.
            assertTrue(reports.events.contains(whole.url + " error 200"));
            assertFalse(reports.events.contains(whole.url + " finish"));
            // The chunked 206 body is accepted without a Content-Length and written in full.
            assertArrayEquals(body, Files.readAllBytes(new File(chunked.savePath).toPath()));
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void aTwoPieceRecordAsksForEachPieceAloneAndFinishes() throws Exception {
        StubServer server = StubServer.start();
        server.useAsProxy();
        try {
            byte[] zip = server.zip("gem-swap");
            int len = zip.length;
            // Integer halving: for len 1001, half is 500 and the pieces are 0-499 and 500-1000.
            int half = len / 2;
            Reports reports = new Reports();
            DownloadRequest req = request(server.game("gem-swap").get("resUrl").getAsString(), len, reports);
            PieceStore saved = new PieceStore(req.url, req.savePath);
            saved.setTotalLength(len);
            // No progress is saved, so each piece is asked for in full.
            saved.addPiece(0, half - 1, 0);
            saved.addPiece(half, len - 1, 1);
            assertTrue(saved.saveRecord());

            new DownloadQueue().addAndStart(req);
            assertTrue(host.runUntil(() -> reports.events.contains(req.url + " finish"), 10000));
            // Sorted, because the two piece requests can reach the server in either order.
            List<String> ranges = new ArrayList<>(server.ranges());
            Collections.sort(ranges);
            assertEquals(Arrays.asList("bytes=0-" + (half - 1), "bytes=" + half + "-" + (len - 1)), ranges);
            assertArrayEquals(zip, Files.readAllBytes(new File(req.savePath).toPath()));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aStreamThatEndsEarlyIsAskedForAgainFromWhereItStopped() throws Exception {
        byte[] body = new byte[5000];
        // Each byte holds its index mod 256, so data written at the wrong offset shows in the
        // final comparison.
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) i;
        }
        List<String> ranges = Collections.synchronizedList(new ArrayList<>());
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            // The start is parsed from the header, e.g. bytes=2500-4999 gives 2500.
            int from = Integer.parseInt(range.substring("bytes=".length(), range.indexOf('-')));
            // The first answer ends halfway, as a connection closed early does.
            int to = ranges.size() == 1 ? body.length / 2 : body.length;
            // A 206 with a chunked body, so the end of the stream is the only sign of where the
            // data stops.
            ex.sendResponseHeaders(206, 0);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body, from, to - from);
            }
        });
        http.start();
        try {
            Reports reports = new Reports();
            DownloadRequest req = request("http://127.0.0.1:" + http.getAddress().getPort() + "/short", body.length, reports);
            new DownloadQueue().addAndStart(req);
            assertTrue(host.runUntil(() -> reports.events.contains(req.url + " finish"), 10000));
            // After the first answer stops at byte 2500, the second request starts there rather
            // than at 0.
            assertEquals(Arrays.asList("bytes=0-4999", "bytes=2500-4999"), ranges);
            assertArrayEquals(body, Files.readAllBytes(new File(req.savePath).toPath()));
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void aRecordCutShortInItsPieceListIsDroppedWhole() throws Exception {
        StubServer server = StubServer.start();
        server.useAsProxy();
        try {
            byte[] zip = server.zip("gem-swap");
            int len = zip.length;
            Reports reports = new Reports();
            DownloadRequest req = request(server.game("gem-swap").get("resUrl").getAsString(), len, reports);
            PieceStore saved = new PieceStore(req.url, req.savePath);
            saved.setTotalLength(len);
            // Pieces 0-99 and 100 to len-1, with 50 bytes of the first already done.
            saved.addPiece(0, 99, 0);
            saved.addPiece(100, len - 1, 1);
            saved.addProgress(50, 0);
            assertTrue(saved.saveRecord());
            // The record loses the end of its last piece.
            File record = new File(req.savePath + ".tmp");
            byte[] bytes = Files.readAllBytes(record.toPath());
            // Dropping the last 8 bytes leaves the record's piece list short.
            Files.write(record.toPath(), Arrays.copyOf(bytes, bytes.length - 8));

            new DownloadQueue().addAndStart(req);
            assertTrue(host.runUntil(() -> reports.events.contains(req.url + " finish"), 10000));
            // One range covering the whole file shows the damaged record was ignored entirely, its
            // first piece included.
            assertEquals(Collections.singletonList("bytes=0-" + (len - 1)), server.ranges());
            assertArrayEquals(zip, Files.readAllBytes(new File(req.savePath).toPath()));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aStartWhileTheEndedTaskHandsOverStartsThePendingRequestOnce() throws Exception {
        StubServer server = StubServer.start();
        server.useAsProxy();
        try {
            // `inside` is counted down once the finisher is in hasPending; `started` once the test
            // thread has called startNext.
            CountDownLatch inside = new CountDownLatch(1);
            CountDownLatch started = new CountDownLatch(1);
            // The hand-over of the ended task waits after its hasPending for the start on this thread.
            DownloadQueue queue = new DownloadQueue() {
                @Override
                public boolean hasPending() {
                    // Other threads get the real answer at once, without waiting.
                    boolean pending = super.hasPending();
                    if (Thread.currentThread().getName().equals("finisher")) {
                        inside.countDown();
                        try {
                            // The wait is capped at one second, so the finisher cannot hang if
                            // `started` is never counted down.
                            started.await(1, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                        }
                    }
                    return pending;
                }
            };
            Reports reports = new Reports();
            DownloadRequest req = request(server.game("gem-swap").get("resUrl").getAsString(), server.zip("gem-swap").length, reports);
            queue.submit(req);
            List<Throwable> thrown = Collections.synchronizedList(new ArrayList<>());
            // The finisher thread plays an ended task handing over to the next request; any
            // RuntimeException it throws is kept for the check below.
            Thread finisher = new Thread(() -> {
                try {
                    queue.onTaskFinished();
                } catch (RuntimeException e) {
                    thrown.add(e);
                }
            }, "finisher");
            finisher.start();
            // startNext runs while the finisher is paused inside hasPending, after it has already
            // read the pending flag.
            inside.await();
            queue.startNext();
            started.countDown();
            finisher.join();

            assertTrue(host.runUntil(() -> reports.events.contains(req.url + " finish"), 10000));
            // The hand-over threw nothing, and a single range request shows the pending request
            // ran once, not twice.
            assertEquals(Collections.emptyList(), thrown);
            assertEquals(1, server.ranges().size());
        } finally {
            server.stop();
        }
    }
}
