/*
 * Robolectric tests of DownloadForegroundService, driven by start and stop intents. A
 * MockWebServer serves segments, redirect chains, a self-redirect, a body cut mid-transfer, a
 * throttled file and 404s, and JsSide records every event sent to JS. The tests expect TS segments
 * under the hex MD5 of their URL and an mp4 download under video.mp4. Downloads run on other
 * threads, so each test uses waitFor, which polls while idling the main looper.
 */
package com.evlaria;

import static com.evlaria.JsSide.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class DownloadForegroundServiceTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Filled with random bytes from seed 7 in setUp, so every run gets the same 64 KiB and an mp4
     * comparison catches any lost or misplaced chunk.
     */
    private final byte[] video = new byte[64 * 1024];
    // answers to /held.ts wait for a permit, the longest-waiting request first
    private final Semaphore held = new Semaphore(0, true);
    private JsSide js;
    private File dir;
    private ServiceController<DownloadForegroundService> service;

    @Before
    public void setUp() throws Exception {
        new Random(7).nextBytes(video);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.equals("/held.ts")) {
                    try {
                        // A request waits up to 10 s for a permit. After the timeout it is
                        // answered anyway, so a test that never releases the permit still ends.
                        held.tryAcquire(10, TimeUnit.SECONDS);
                    } catch (InterruptedException ignored) {}
                }
                if (path.startsWith("/seg/") || path.equals("/held.ts")) return new MockResponse().setBody("bytes of " + path);
                if (path.startsWith("/redirect/")) {
                    // substring(10) drops "/redirect/". So /redirect/4 answers 302 to /redirect/3,
                    // and so on down to /redirect/0, which points at /seg/end.ts: five redirects
                    // in all.
                    int left = Integer.parseInt(path.substring(10));
                    String next = left == 0 ? "/seg/end.ts" : "/redirect/" + (left - 1);
                    return new MockResponse().setResponseCode(302).setHeader("Location", next);
                }
                // /loop redirects to itself forever, so only the client's redirect limit ends it.
                if (path.equals("/loop")) return new MockResponse().setResponseCode(301).setHeader("Location", "/loop");
                if (path.equals("/cut.ts")) {
                    // chunked, so the cut is seen as a broken read rather than an early end
                    return new MockResponse().setChunkedBody(new Buffer().write(video), 1024)
                            .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
                }
                if (path.equals("/video.mp4")) return new MockResponse().setBody(new Buffer().write(video));
                if (path.equals("/slow.mp4")) {
                    // The body goes out at 4096 bytes per 50 ms, so 64 KiB takes 16 × 50 ms = 800
                    // ms, which leaves time to stop the download part way.
                    return new MockResponse().setBody(new Buffer().write(video)).throttleBody(4096, 50, TimeUnit.MILLISECONDS);
                }
                // Every other path answers 404, including /missing.ts and /gone.mp4.
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        Context app = RuntimeEnvironment.getApplication();
        js = new JsSide(app);
        // The service's events are expected to come back through this holder, so they all land in
        // js.
        ReactContextHolder.setReactContext(js);
        dir = new File(app.getFilesDir(), "download");
        // create() runs only onCreate. Each start or stop below delivers its intent through
        // startCommand.
        service = Robolectric.buildService(DownloadForegroundService.class).create();
    }

    @After
    public void tearDown() throws Exception {
        service.destroy();
        server.shutdown();
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    private void start(String taskId, String type, String... urls) {
        Intent intent = new Intent(DownloadForegroundService.ACTION_START)
                .putExtra(DownloadForegroundService.EXTRA_TASK_ID, taskId)
                .putExtra(DownloadForegroundService.EXTRA_DOWNLOAD_FILE_TYPE, type)
                .putExtra(DownloadForegroundService.EXTRA_DOWNLOAD_DIR, dir.getAbsolutePath());
        // Only the "mp4" type sends a single URL extra. Any other type, null included, sends the
        // whole array as TS segment URLs.
        if ("mp4".equals(type)) intent.putExtra(DownloadForegroundService.EXTRA_MP4_URL, urls[0]);
        else intent.putExtra(DownloadForegroundService.EXTRA_TS_URLS, urls);
        service.withIntent(intent).startCommand(0, 1);
    }

    private void stop(String taskId) {
        service.withIntent(new Intent(DownloadForegroundService.ACTION_STOP)
                .putExtra(DownloadForegroundService.EXTRA_TASK_ID, taskId)).startCommand(0, 2);
    }

    private static File tsFile(File dir, String url) throws Exception {
        // The expected path of a segment: the 128-bit MD5 of the URL's bytes as 32 lowercase hex
        // digits, zero-padded, followed by .ts.
        byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes());
        return new File(dir, String.format("%032x", new BigInteger(1, digest)) + ".ts");
    }

    @Test
    public void tsSegmentsLandUnderTheMd5OfTheirUrl() throws Exception {
        String[] urls = {url("/seg/1.ts"), url("/redirect/0"), url("/seg/3.ts")};
        start("task-ts", null, urls);
        // Reads the service's private map of per-task pools by reflection, before the task can
        // finish. The test can then check that the pool terminates and the entry is dropped.
        Field pools = DownloadForegroundService.class.getDeclaredField("executorServiceMap");
        pools.setAccessible(true);
        Map<?, ?> running = (Map<?, ?>) pools.get(service.get());
        ExecutorService pool = (ExecutorService) running.get("task-ts");
        waitFor(() -> js.emitted("downloadComplete").size() == 1);
        // the task's threads end with it
        waitFor(pool::isTerminated);
        // The finished task's entry has left the map.
        assertTrue(running.isEmpty());

        assertEquals(3, js.emitted("downloadStart").get(0).getInt("total"));
        // One progress event per segment: 3 URLs give 3 events.
        assertEquals(3, js.emitted("downloadProgress").size());
        assertEquals("task-ts", js.emitted("downloadComplete").get(0).getString("taskId"));
        assertEquals("bytes of /seg/1.ts", Files.readString(tsFile(dir, urls[0]).toPath()));
        // The segment for /redirect/0 is stored under that URL's MD5, but it holds the body of
        // /seg/end.ts, where the redirect led.
        assertEquals("bytes of /seg/end.ts", Files.readString(tsFile(dir, urls[1]).toPath()));
        assertEquals("bytes of /seg/3.ts", Files.readString(tsFile(dir, urls[2]).toPath()));
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The completion text is read from the notification with id 1.
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("所有视频已下载完成~", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void failedSegmentsEndInAnErrorWithTheirIndexAndLeaveNoTsFile() throws Exception {
        String[] urls = {url("/seg/ok.ts"), url("/missing.ts"), url("/cut.ts")};
        start("task-err", "ts", urls);
        // the first attempts fail, then stop ends the retries in the 2 s backoff
        waitFor(() -> server.getRequestCount() >= 3 && js.emitted("downloadProgress").size() == 1);
        // Stop is sent only after the three URLs have been requested and the one good segment has
        // reported progress.
        stop("task-err");
        waitFor(() -> js.emitted("downloadError").size() == 2);

        List<JavaOnlyMap> errors = js.emitted("downloadError");
        int first = errors.get(0).getInt("index");
        // Indices are 0-based. The failures are 1 and 2, which sum to 3 in either order of
        // arrival.
        assertEquals(3, first + errors.get(1).getInt("index"));
        // The error with index 1 belongs to /missing.ts and must mention 404.
        assertTrue(errors.get(first == 1 ? 0 : 1).getString("error").contains("404"));
        assertTrue(tsFile(dir, urls[0]).exists());
        // Neither failure may leave a .ts file, including the cut one whose body partly arrived.
        assertFalse(tsFile(dir, urls[1]).exists());
        assertFalse(tsFile(dir, urls[2]).exists());
        assertTrue(js.emitted("downloadComplete").isEmpty());
    }

    @Test
    public void aRestartedTaskCountsOnlyItsOwnSegments() throws Exception {
        String[] urls = {url("/held.ts"), url("/seg/a.ts")};
        start("task-again", "ts", urls);
        // Waits until /seg/a.ts has reported and the first /held.ts request is blocked on the
        // semaphore.
        waitFor(() -> js.emitted("downloadProgress").size() == 1 && held.getQueueLength() == 1);
        stop("task-again");
        // Restarting under the same id while the old request is still blocked puts a second
        // /held.ts request in the queue, one for each run.
        start("task-again", "ts", urls);
        waitFor(() -> js.emitted("downloadProgress").size() == 2 && held.getQueueLength() == 2);

        // the stopped run's segment arrives late, while the new run still waits for its own
        held.release();
        Thread.sleep(500);
        // Delivers whatever the late segment posted to the main looper before the check below.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(js.emitted("downloadComplete").isEmpty());
        held.release();
        waitFor(() -> js.emitted("downloadComplete").size() == 1);
        // Three progress events: a.ts from each run plus the new run's held.ts. The old run's late
        // segment adds none.
        assertEquals(3, js.emitted("downloadProgress").size());
    }

    @Test
    public void redirectsAreFollowedUpToFive() throws Exception {
        // /redirect/4 takes five redirects, which must still succeed.
        start("task-5", "ts", url("/redirect/4"));
        waitFor(() -> js.emitted("downloadComplete").size() == 1);
        assertEquals("bytes of /seg/end.ts", Files.readString(tsFile(dir, url("/redirect/4")).toPath()));

        start("task-6", "ts", url("/loop"));
        // The server counts requests across this test: 6 for task-5, plus 6 for one /loop attempt.
        // That attempt makes an initial request and five followed redirects before the sixth
        // redirect exceeds the limit.
        waitFor(() -> server.getRequestCount() >= 6 + 6);
        stop("task-6");
        waitFor(() -> js.emitted("downloadError").size() == 1);
        // The error text must name the limit of 5.
        assertTrue(js.emitted("downloadError").get(0).getString("error").contains("重定向次数超过限制: 5"));
    }

    @Test
    public void mp4DownloadsToVideoMp4() throws Exception {
        start("task-mp4", "mp4", url("/video.mp4"));
        waitFor(() -> js.emitted("downloadComplete").size() == 1);

        assertArrayEquals(video, Files.readAllBytes(new File(dir, "video.mp4").toPath()));
        List<JavaOnlyMap> progress = js.emitted("downloadProgress");
        JavaOnlyMap last = progress.get(progress.size() - 1);
        // The last progress event reports all 65,536 bytes as both current and total, because
        // /video.mp4 is sent with a Content-Length.
        assertEquals(video.length, last.getInt("current"));
        assertEquals(video.length, last.getInt("total"));
        assertEquals(new File(dir, "video.mp4").getAbsolutePath(), last.getString("filePath"));

        // A 404 on an mp4 reaches JS as downloadError under its own task id.
        start("task-404", "mp4", url("/gone.mp4"));
        waitFor(() -> js.emitted("downloadError").size() == 1);
        assertEquals("task-404", js.emitted("downloadError").get(0).getString("taskId"));
        assertTrue(js.emitted("downloadError").get(0).getString("error").contains("404"));
    }

    @Test
    public void stopPausesARunningMp4Download() throws Exception {
        start("task-slow", "mp4", url("/slow.mp4"));
        waitFor(() -> !js.emitted("downloadProgress").isEmpty());
        // Stops after the first progress event, while most of the roughly 800 ms of throttled body
        // is still to come.
        stop("task-slow");
        // the whole body would have arrived within this time
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();

        // A stopped mp4 sends neither complete nor error, and no video.mp4 may exist.
        assertTrue(js.emitted("downloadComplete").isEmpty());
        assertTrue(js.emitted("downloadError").isEmpty());
        assertFalse(new File(dir, "video.mp4").exists());
    }
}
