/*
 * Tests ApkDownloader against a local TestServer that serves a fixed 100000-byte body. The
 * downloaderCCTCount setting sets the part count to 3. A download is split into ranged part files,
 * which are merged into one APK inside a TemporaryFolder. The tests cover the merge and progress
 * order, resuming a part left on disk, a server that ignores Range, a refused connection, an
 * interrupted wait, and two downloads of the same task at once. server.gate is a latch that some
 * tests set before the download and count down afterwards.
 */
package com.qq.e.v2.plugin.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qq.e.v2.managers.GDTADManager;
import com.qq.e.v2.plugin.TestServer;
import com.qq.e.v2.plugin.storage.FilePaths;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApkDownloaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final byte[] apk = new byte[100000];
    private File dir;

    @Before
    public void setUp() throws Exception {
        // Seed 1 gives the body the same bytes on every run.
        new Random(1).nextBytes(apk);
        GDTADManager.getInstance().initWith(RuntimeEnvironment.getApplication(), "app1");
        // With 3 parts, part 0 covers bytes 0 to 33332, part 1 covers 33333 to 66665 and part 2
        // covers 66666 to 99999. The resume test depends on these bounds.
        GDTADManager.getInstance().getSM().updateSettings(new JSONObject().put("downloaderCCTCount", 3));
        dir = folder.getRoot();
    }

    private DownloadTaskInfo task(String url) {
        // Every task uses the same package name, so the finished file is always
        // com.example.app.apk.
        return new DownloadTaskInfo(url, "com.example.app", "App", null, null);
    }

    private void assertDownloaded(DownloadTaskInfo task) throws Exception {
        assertArrayEquals(apk, Files.readAllBytes(FilePaths.getApkFile(dir, task).toPath()));
        // Apart from the content, the folder must hold only the merged APK, so any part file left
        // behind fails this check.
        assertEquals(Collections.singletonList("com.example.app.apk"), Arrays.asList(dir.list()));
    }

    @Test
    public void downloadsInPartsMergedInOrder() throws Exception {
        try (TestServer server = new TestServer(apk, true)) {
            DownloadTaskInfo task = task(server.url("/app.apk"));
            ApkDownloader downloader = new ApkDownloader(task, dir);
            // Progress can be reported from other threads, which is why this list is synchronized
            // and the thread set below is concurrent.
            List<Long> progress = Collections.synchronizedList(new ArrayList<Long>());
            Set<Thread> threads = ConcurrentHashMap.newKeySet();
            downloader.setProgressListener((downloaded, total) -> {
                progress.add(downloaded);
                threads.add(Thread.currentThread());
            });
            assertEquals(DownloadStatus.SUCC, downloader.download());
            // Waits until every thread that reported progress has ended or is this thread, so no
            // late report can arrive while the list is being checked.
            TestServer.eventually(() -> threads.stream().allMatch(t -> t == Thread.currentThread() || !t.isAlive()));
            assertDownloaded(task);
            // One request for each of the 3 parts.
            assertEquals(3, server.requests.size());
            List<Long> sorted = new ArrayList<>(progress);
            Collections.sort(sorted);
            // The reports must already be in non-decreasing order, so the running total never goes
            // backwards, even while parts run on several threads.
            assertEquals(sorted, progress);
            // The last report equals the whole length, 100000.
            assertEquals(Long.valueOf(apk.length), progress.get(progress.size() - 1));
        }
    }

    @Test
    public void resumesAPartLeftByABrokenTry() throws Exception {
        try (TestServer server = new TestServer(apk, true)) {
            DownloadTaskInfo task = task(server.url("/app.apk"));
            // Part 1 starts at 33333. Its first 10000 bytes are written as a broken try would have
            // left them.
            Files.write(FilePaths.getPartFile(dir, task, 1).toPath(), Arrays.copyOfRange(apk, 33333, 43333));
            assertEquals(DownloadStatus.SUCC, new ApkDownloader(task, dir).download());
            assertDownloaded(task);
            // The resumed request starts at 33333 + 10000 = 43333 and ends at the last byte of
            // part 1, 66665.
            assertTrue(server.requests.toString(), server.requests.contains("/app.apk bytes=43333-66665"));
        }
    }

    @Test
    public void serverThatIgnoresRangeGivesOnePlainDownload() throws Exception {
        try (TestServer server = new TestServer(apk, false)) {
            DownloadTaskInfo task = task(server.url("/app.apk"));
            assertEquals(DownloadStatus.SUCC, new ApkDownloader(task, dir).download());
            assertDownloaded(task);
            // The downloader first asks for bytes=0-. With this server it then makes a single
            // request with no Range.
            assertEquals(Arrays.asList("/app.apk bytes=0-", "/app.apk"), server.requests);
        }
    }

    @Test
    public void refusedConnectionIsANetworkError() throws Exception {
        int port;
        // Binds a free port and releases it at once, so nothing is listening there when the
        // download connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        assertEquals(DownloadStatus.NetworkError,
                new ApkDownloader(task("http://127.0.0.1:" + port + "/app.apk"), dir).download());
    }

    @Test
    public void interruptedWaitForThePartsIsNoSuccess() throws Exception {
        try (TestServer server = new TestServer(apk, true)) {
            server.gate = new CountDownLatch(1);
            // Sets the interrupt flag on the test thread before download runs, so the wait for the
            // parts ends with UnKnownError and not SUCC.
            Thread.currentThread().interrupt();
            DownloadStatus status = new ApkDownloader(task(server.url("/app.apk")), dir).download();
            // Counted down only after download has returned, whatever status it gave.
            server.gate.countDown();
            assertEquals(DownloadStatus.UnKnownError, status);
        }
    }

    @Test
    public void secondDownloadOfATaskIsRefusedWhileTheFirstRuns() throws Exception {
        try (TestServer server = new TestServer(apk, true)) {
            DownloadTaskInfo task = task(server.url("/app.apk"));
            server.gate = new CountDownLatch(1);
            // The first download runs on its own thread so that this thread can start a second
            // download while the first is still running.
            Future<DownloadStatus> first = Executors.newSingleThreadExecutor()
                    .submit(() -> new ApkDownloader(task, dir).download());
            // Once a request from the first download reaches the server, that download is known to
            // be in progress.
            server.await("/app.apk");
            // A second downloader for the same task is refused while the first one is still
            // running.
            assertEquals(DownloadStatus.ConcurrentWritingError, new ApkDownloader(task, dir).download());
            // Opening the latch lets the first download finish with the full file.
            server.gate.countDown();
            assertEquals(DownloadStatus.SUCC, first.get());
            assertDownloaded(task);
        }
    }
}
