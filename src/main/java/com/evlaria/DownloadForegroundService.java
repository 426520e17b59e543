/*
 * Runs as an Android foreground service that downloads videos for a React Native front end, either
 * as a single MP4 file handed to the shared MultiFileDownloadManager or as a list of HLS TS
 * segments fetched by its own thread pools. Intents carrying ACTION_START or ACTION_STOP and a
 * task ID reach it through onStartCommand, and the downloadFileType extra picks the MP4 path only
 * when it equals "mp4". Each TS run keeps a completion counter in taskProgressMap and its pool in
 * executorServiceMap; workers and stop requests both consult these maps, and the counter object's
 * identity marks which run of a task ID is current. Start, progress, completion and error reach JS
 * as device events through the React context from ReactContextHolder, and they are dropped when
 * that context is null. onCreate enters the foreground and takes a timed partial wake lock, which
 * onDestroy releases if it is still held.
 */
package com.evlaria;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.evlaria.Mp4Downloader.DownloadTask;
import com.evlaria.Mp4Downloader.MultiFileDownloadManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadForegroundService extends Service {
    /**
     * Process-wide manager taken from getInstance in onCreate; MP4 tasks are added to it and
     * paused on it by the same task IDs the TS path uses.
     */
    private MultiFileDownloadManager mp4DownloadManager;
    // 下载相关常量
    public static final String ACTION_START = "ACTION_DOWNLOAD_START";
    public static final String ACTION_STOP = "ACTION_DOWNLOAD_STOP";
    public static final String EXTRA_TASK_ID = "TASK_ID";
    private static final String CHANNEL_ID = "download_channel";
    /**
     * The same ID is used by startForeground and by later notify calls, so updates replace the
     * foreground notification instead of adding new ones.
     */
    private static final int NOTIFICATION_ID = 1;
    private NotificationManager notificationManager;
    /**
     * The limit applies per TS task, since each task creates its own pool; two running tasks can
     * fetch up to ten segments at once.
     */
    private static final int MAX_CONCURRENT_DOWNLOADS = 5;
    // 存储多个 MP4 下载任务的监听器
    private final Map<String, DownloadTask.DownloadListener> mp4TaskListeners = new HashMap<>();
    public static final String EXTRA_MP4_URL = "mp4Url";
    public static final String EXTRA_DOWNLOAD_FILE_TYPE = "downloadFileType";
    public static final String EXTRA_DOWNLOAD_DIR = "downloadDir";
    public static final String EXTRA_TS_URLS = "tsUrls";

    // 下载任务相关
    // Pool threads read and remove entries while the main thread adds them.
    private final Map<String, AtomicInteger> taskProgressMap = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, ExecutorService> executorServiceMap = Collections.synchronizedMap(new HashMap<>());

    // WakeLock 相关变量
    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept for the later notify calls from updateNotification and
        // updateNotificationToComplete.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mp4DownloadManager = MultiFileDownloadManager.getInstance();
        // On Android 8.0 and later the channel must exist before buildNotification, because the
        // builder posts to CHANNEL_ID.
        createNotificationChannel();

        // 构建通知并启动前台服务
        Notification notification = buildNotification("视频正在下载");
        try {
            // From Android 10 the call takes a type mask, here data sync plus media playback;
            // older versions use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (Exception e) {
            // Failing to enter the foreground is rethrown unchecked, so onCreate itself fails.
            throw new RuntimeException(e);
        }
        // 获取 PowerManager 服务
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen is off, so workers continue
        // downloading.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DownloadService::WakeLock");
        // The timeout is 30 × 60 × 1000 = 1,800,000 ms. The lock then releases itself even if
        // downloads continue, and a later START intent does not renew it, because it is acquired
        // only in onCreate.
        wakeLock.acquire(30 * 60 * 1000L); // 设置最长持有时间为 30 分钟
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service restarted by the system receives a null intent; nothing is started or
        // stopped in that case.
        if (intent != null) {
            String taskId = intent.getStringExtra(EXTRA_TASK_ID);
            String downloadFileType = intent.getStringExtra(EXTRA_DOWNLOAD_FILE_TYPE);
            String downloadDir = intent.getStringExtra(EXTRA_DOWNLOAD_DIR);
            String action = intent.getAction();
            if (ACTION_START.equals(action)) {
                // Objects.equals tolerates a missing type extra; a null type goes to the TS
                // branch.
                if (Objects.equals(downloadFileType, "mp4")){
                    String mp4Url = intent.getStringExtra(EXTRA_MP4_URL);
                    startMp4DownloadTask(taskId,mp4Url,downloadDir);
                }else {
                    String[] tsUrls = intent.getStringArrayExtra(EXTRA_TS_URLS);
                    startDownloadTask(taskId, tsUrls, downloadDir);
                }

            } else if (ACTION_STOP.equals(action)) {
                // A null task ID is ignored inside stopDownloadTask.
                stopDownloadTask(taskId);
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, redelivering no
        // intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // 释放 WakeLock
        if (wakeLock != null && wakeLock.isHeld()) {
            // The isHeld check is needed because the timed lock may already have expired, and
            // releasing a lock that is not held throws.
            wakeLock.release();
        }
        super.onDestroy();
    }

    private void startDownloadTask(String taskId, String[] tsUrls, String downloadDir) {
        startBackgroundDownloads(taskId, tsUrls, downloadDir);
    }

    private void startMp4DownloadTask(String taskId, String mp4Url, String downloadDir) {
        // A new listener is made for each MP4 task; its callbacks report through the task object,
        // not through any captured ID.
        DownloadTask.DownloadListener listener = createMp4DownloadListener(0);

        // Every MP4 task saves under the fixed name video.mp4 inside its own downloadDir.
        mp4DownloadManager.addTask(
                taskId,
                mp4Url,
                downloadDir,
                "video.mp4",
                listener
        );
        // 存储下载任务的监听器
        mp4TaskListeners.put(taskId, listener);
    }

    private void stopDownloadTask(String taskId) {
        if (taskId != null) {
            // Stop acts on both paths: it pauses any MP4 task with this ID and interrupts the TS
            // workers. Interrupted workers stop retrying. The task's counter goes, so its late
            // segments report nothing.
            mp4DownloadManager.pauseTask(taskId);
            taskProgressMap.remove(taskId);
            ExecutorService executorService = executorServiceMap.get(taskId);
            if (executorService != null) {
                // shutdownNow interrupts running workers and discards queued segments that have
                // not started yet.
                executorService.shutdownNow();
                executorServiceMap.remove(taskId);
            }
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        // The service offers no binding; it is driven only through started intents.
        return null;
    }

    private DownloadTask.DownloadListener createMp4DownloadListener(int index) {
        return new DownloadTask.DownloadListener() {
            @Override
            public void onProgress(DownloadTask task, long downloadedBytes, long totalBytes) {
                // 处理下载进度
                UiThreadUtil.runOnUiThread(() -> {
                    // The byte counts arrive as longs and are widened to doubles by
                    // sendProgressEvent, so MP4 and TS progress share the downloadProgress event.
                    sendProgressEvent(task.getTaskId(), task.getUrl(), task.getSavePath(), downloadedBytes, totalBytes);
                });
            }

            // No event is sent when an MP4 task starts or pauses; JS only learns of progress,
            // completion and errors.
            @Override
            public void onStart(DownloadTask task) {
            }

            @Override
            public void onCompleted(DownloadTask task) {
                // 处理下载任务完成事件，发送事件到 JS
                UiThreadUtil.runOnUiThread(() -> {
                    // MP4 completion reports total 1, as one finished file, in the same event the
                    // TS path uses.
                    sendEvent("downloadComplete", task.getTaskId(), 1);
                });
            }

            @Override
            public void onError(DownloadTask task, int errorCode, String errorMessage) {
                // 处理下载任务错误事件，发送事件到 JS
                UiThreadUtil.runOnUiThread(() -> {
                    // The downloader's error code is not forwarded, and the index is always 0 for
                    // an MP4 task.
                    sendErrorEvent(task.getTaskId(), 0, errorMessage);
                });
            }

            @Override
            public void onPaused(DownloadTask task) {
            }
        };
    }

    /**
     * 创建通知渠道，适用于 Android 8.0 及以上版本
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // High importance applies only when the channel is first created; creating it again
            // with the same ID does not change an existing channel.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "下载通知", importance);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * 构建前台服务的通知，使用传入的内容文本
     */
    private Notification buildNotification(String contentText) {
        // The React context can be null before the JS runtime is up; the notification then has no
        // content intent and tapping it opens nothing.
        ReactApplicationContext reactContext = getReactContext();
        PendingIntent pendingIntent = null;
        if (reactContext != null) {
            Intent notificationIntent = new Intent(reactContext, MainActivity.class);
            // NEW_TASK with CLEAR_TASK starts MainActivity in a fresh task, clearing any
            // activities already in that task.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later; request code
            // 0 with UPDATE_CURRENT reuses one PendingIntent across rebuilds.
            pendingIntent = PendingIntent.getActivity(getReactContext(), 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // setOnlyAlertOnce keeps repeated notify calls on NOTIFICATION_ID from sounding or
        // vibrating again.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("享趣视频")
                .setContentText(contentText)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent)
                .build();
    }

    /**
     * 更新通知内容
     */
    private void updateNotification(String contentText, int progress, int total) {
        // Only the text changes; the notification is rebuilt whole and replaces the one under
        // NOTIFICATION_ID.
        Notification notification = buildNotification(contentText);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * 更新通知内容，显示下载完成
     */
    private void updateNotificationToComplete() {
        // Called from a pool thread when the last running TS task finishes.
        Notification notification = buildNotification("所有视频已下载完成~");
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * 在后台异步下载 TS 文件
     *
     * @param taskId  任务 ID
     * @param tsUrls  TS 文件的 URL 数组
     * @param hlsPath 保存路径
     */
    private void startBackgroundDownloads(String taskId, String[] tsUrls, String hlsPath) {
        // An empty array gives total 0: the start event is sent, no worker runs, and no completion
        // event ever follows, so the counter stays in the map.
        final int total = tsUrls.length;
        final AtomicInteger counter = new AtomicInteger(0);
        // Putting a new counter under an existing ID replaces the previous run's counter, so that
        // run's workers stop reporting; its pool is replaced at the next put without being shut
        // down, so its workers keep downloading.
        taskProgressMap.put(taskId, counter);

        // Each TS task gets its own pool, so up to 5 segments per task download at the same time.
        // The pool is shut down once the segments are queued, so its threads end with the last one.
        ExecutorService executorService = Executors.newFixedThreadPool(MAX_CONCURRENT_DOWNLOADS);
        executorServiceMap.put(taskId, executorService);

        // 发送下载开始的事件给 UI 层
        sendEvent("downloadStart", taskId, total);

        try {
            for (int i = 0; i < tsUrls.length; i++) {
                final String tsUrl = tsUrls[i];
                // The index is captured for error events; segment files are named from the URL
                // alone.
                final int index = i;
                executorService.execute(() -> {
                    try {
                        // Because the file name comes from the URL hash, two tasks saving the same
                        // URL into one directory write the same file.
                        String path = downloadTs(tsUrl, hlsPath, index);
                        // The counter is shared by every worker of this task. incrementAndGet is
                        // atomic, so exactly one worker sees the value equal to total, and only
                        // that worker sends the completion event.
                        // A stopped, failed or restarted task no longer holds this run's counter,
                        // and its late segments report nothing.
                        if (taskProgressMap.get(taskId) != counter) return;
                        int completed = counter.incrementAndGet();
                        // Unlike the MP4 path, this runs on the pool thread. current is the count
                        // of finished segments; with total 3, the worker whose increment returns 3
                        // sends 3 of 3 and then the completion event.
                        sendProgressEvent(taskId, tsUrl, path, completed, total);
                        if (completed == total) {
                            sendEvent("downloadComplete", taskId, total);
                            // The two-argument removes act only while the maps still hold this
                            // run's counter and pool, so a newer run under the same ID is left
                            // alone.
                            taskProgressMap.remove(taskId, counter);
                            executorServiceMap.remove(taskId, executorService);
                            // 当所有任务完成时，发送下载完成通知
                            if (taskProgressMap.isEmpty()) {
                                updateNotificationToComplete();
                            }
                        }
                    } catch (IOException e) {
                        // 处理下载失败的情况，发送错误事件给 UI 层
                        sendErrorEvent(taskId, index, e.getMessage());
                        // The task can no longer complete, so it no longer counts as running.
                        taskProgressMap.remove(taskId, counter);
                    }
                });
            }
            // shutdown, unlike shutdownNow, still runs every queued segment; it only refuses new
            // ones.
            executorService.shutdown();
        } catch (RuntimeException e) {
            // 包装并重新抛出运行时异常
            throw new RuntimeException(e);
        }
    }

    private String getMD5(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the name depends on that charset for
            // non-ASCII URLs.
            md.update(str.getBytes());
            byte[] digest = md.digest();
            // Signum 1 makes the digest a positive number. toString(16) drops leading zeros, so
            // the loop pads to 32 hex digits; a digest whose first byte is 0x0a prints 31 digits
            // and gets one zero prepended.
            BigInteger bigInt = new BigInteger(1, digest);
            StringBuilder hash = new StringBuilder(bigInt.toString(16));
            while (hash.length() < 32) {
                hash.insert(0, "0");
            }
            return hash.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("MD5算法不可用", e);
        }
    }

    private String getFileNameFromTsUrl(String tsUrl) {
        // The same URL always maps to the same name, so downloading it again overwrites the
        // earlier file.
        return getMD5(tsUrl);
    }

    /**
     * 下载单个 TS 文件
     *
     * @param tsUrl     TS 文件的 URL
     * @param saveDir   保存目录
     * @param sequence  文件序列号
     * @return          下载后的文件完整路径
     * @throws IOException 下载过程中发生异常
     */
    private String downloadTs(String tsUrl, String saveDir, int sequence) throws IOException {
        String fileName = getFileNameFromTsUrl(tsUrl);
        // The body is written to .tmp and renamed only after it is fully written, so a .ts file
        // appears only for a finished copy; a failed attempt can leave the .tmp behind.
        String tempFileName = fileName + ".tmp";
        String finalFileName = fileName + ".ts";
        InputStream in = null;
        HttpURLConnection connection = null;


        // 重试机制
        int retryCount = 5;
        // Five attempts in all; each one starts over, including the redirect chain and the whole
        // body.
        for (int i = 0; i < retryCount; i++) {
            try {
                File dir = new File(saveDir);
                // If another worker creates the directory between these two calls, mkdirs returns
                // false; that attempt fails and the retry finds the directory present.
                if (!dir.exists() && !dir.mkdirs()) {
                    throw new IOException("无法创建目录: " + saveDir);
                }

                File tempFile = new File(dir, tempFileName);
                File finalFile = new File(dir, finalFileName);

                // 手动跟踪重定向，直到获得最终的连接
                String url = tsUrl;
                int redirectCount = 0;
                while (true) {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    // Redirects are followed by hand so relative Location values can be resolved
                    // and the hop count capped.
                    connection.setInstanceFollowRedirects(false);
                    // A 15 s limit to connect and 30 s per read; a stalled read throws and counts
                    // as a failed attempt.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(30000);

                    connection.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");

                    // getResponseCode sends the request and blocks until the status line arrives.
                    int responseCode = connection.getResponseCode();

                    // 处理重定向
                    if (responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                            responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                            responseCode == HttpURLConnection.HTTP_SEE_OTHER ||
                            responseCode == 307 || responseCode == 308) {

                        redirectCount++;
                        final int MAX_REDIRECTS = 5;
                        // The count is per attempt and checked after incrementing, so five
                        // redirects are followed and the sixth fails the attempt.
                        if (redirectCount > MAX_REDIRECTS) {
                            throw new IOException("重定向次数超过限制: " + MAX_REDIRECTS);
                        }

                        String location = connection.getHeaderField("Location");

                        // 如果Location为null，抛出异常
                        if (location == null) {
                            throw new IOException("收到重定向响应 " + responseCode + "，但缺少Location头");
                        }

                        // 处理相对URL
                        URL baseUrl = new URL(url);
                        url = new URL(baseUrl, location).toString();

                        // Each redirect's connection is closed before the next hop opens a new
                        // one.
                        connection.disconnect();
                        System.out.println("重定向 [" + redirectCount + "] 从 " + url + " 到 " + location);
                        continue;
                    }
                    // Only 200 is accepted; any other non-redirect status, including 206, fails
                    // the attempt.
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP错误: " + responseCode + " url："+url);
                    }
                    break;
                }

                in = new BufferedInputStream(connection.getInputStream());
                BufferedOutputStream out = null;
                try {
                    out = new BufferedOutputStream(new FileOutputStream(tempFile));
                    byte[] buffer = new byte[4096];
                    int len;
                    // read returns -1 at end of stream; each pass copies up to 4096 bytes.
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                    out.flush();
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                connection.disconnect();

                // A failed rename counts as a failed attempt and is retried like a network error.
                if (!tempFile.renameTo(finalFile)) {
                    throw new IOException("文件重命名失败: " + tempFileName);
                }

                return finalFile.getAbsolutePath();

            } catch (IOException e) {
                // Only attempts 1 to 4 (i from 0 to 3) wait and retry.
                if (i < retryCount - 1) {
                    try {
                        // The waits after failed attempts 1 to 4 are 2 s, 4 s, 8 s and 16 s. The
                        // fifth failure is rethrown. If the sleep is interrupted, the task was
                        // stopped: the interrupt flag is restored and this failure is rethrown.
                        Thread.sleep((long) (1000 * Math.pow(2, i + 1))); // 指数退避
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        throw e;
                    }
                } else {
                    throw e; // 重试次数达到上限，抛出异常
                }
            } finally {
                if (in != null) {
                    in.close();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        // Every pass of the loop returns or throws, so this line runs only if retryCount is not
        // positive.
        return fileName + ".ts";
    }

    /**
     * 获取 ReactApplicationContext 实例
     *
     * @return ReactApplicationContext 实例
     */
    private ReactApplicationContext getReactContext() {
        return ReactContextHolder.getReactContext();
    }

    /**
     * 发送下载进度事件到 UI 层
     *
     * @param url       TS 文件的 URL
     * @param filePath  下载后的文件路径
     * @param progress  当前下载进度
     * @param total     总下载任务数
     */
    private void sendProgressEvent(String taskId, String url, String filePath, double progress, double total) {
        // With no React context the event is dropped, not queued; JS never receives it.
        ReactApplicationContext reactContext = getReactContext();
        if (reactContext != null) {
            WritableMap params = Arguments.createMap();
            params.putString("taskId", taskId);
            // Doubles, so MP4 byte counts past 2 GB reach JS whole.
            params.putDouble("current", progress);
            params.putDouble("total", total);
            params.putString("url", url);
            params.putString("filePath", filePath);
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("downloadProgress", params);
        }
    }

    /**
     * Sends int counts under its own event name, mp4DownloadProgress, separate from
     * downloadProgress.
     */
    private void sendMp4ProgressEvent(String taskId, String url, String filePath, int progress, int total) {
        ReactApplicationContext reactContext = getReactContext();
        if (reactContext != null) {
            WritableMap params = Arguments.createMap();
            params.putString("taskId", taskId);
            params.putInt("current", progress);
            params.putInt("total", total);
            params.putString("url", url);
            params.putString("filePath", filePath);
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("mp4DownloadProgress", params);
        }
    }

    /**
     * 发送下载事件到 UI 层
     *
     * @param eventName 事件名称
     * @param taskId    任务 ID
     * @param total     总下载任务数或总文件数
     */
    private void sendEvent(String eventName, String taskId, int total) {
        // Used for both downloadStart and downloadComplete; total is the segment count for TS and
        // 1 for MP4.
        ReactApplicationContext reactContext = getReactContext();
        if (reactContext != null) {
            WritableMap params = Arguments.createMap();
            params.putString("taskId", taskId);
            params.putInt("total", total);
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }
    }

    /**
     * 发送下载错误事件到 UI 层
     *
     * @param taskId    任务 ID
     * @param index     出错的文件索引
     * @param error     错误信息
     */
    private void sendErrorEvent(String taskId, int index, String error) {
        ReactApplicationContext reactContext = getReactContext();
        if (reactContext != null) {
            WritableMap params = Arguments.createMap();
            params.putString("taskId", taskId);
            // The segment index for TS failures, and 0 for MP4 failures.
            params.putInt("index", index);
            params.putString("error", error);
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("downloadError", params);
        }
    }

    /**
     * 根据 TS 文件的 URL 和序列号生成文件名
     *
     * @param tsUrl     TS 文件的 URL
     * @param sequence  文件序列号
     * @return          生成的文件名
     */
    private String generateFileName(String tsUrl, int sequence) {
        // Combines the sequence with the hex form of String.hashCode; a negative hash prints as
        // eight two's-complement hex digits, and sequence 3 gives segment_3_ followed by that hex
        // and .ts.
        return String.format("segment_%d_%s.ts", sequence, Integer.toHexString(tsUrl.hashCode()));
    }
}
