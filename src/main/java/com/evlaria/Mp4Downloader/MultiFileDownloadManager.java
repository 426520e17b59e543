/*
 * A process-wide lazy singleton that runs DownloadTasks on three pool threads, all sharing one
 * OkHttpClient with 15 s connect and 30 s read timeouts. Each queued or running task is kept by id
 * so that pauseTask can find it. pauseTask takes the entry out and pauses the task, which then
 * reports onPaused on its pool thread.
 */
package com.evlaria.Mp4Downloader;

import java.io.File;
import java.util.Map;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * 多文件下载管理器：每个任务在后台线程中下载，同一时间最多运行 3 个任务
 */
public class MultiFileDownloadManager {
    private static final int MAX_CONCURRENT_TASKS = 3;
    private static MultiFileDownloadManager instance;

    private final ExecutorService executor = Executors.newFixedThreadPool(MAX_CONCURRENT_TASKS);
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();
    private final Map<String, DownloadTask> tasks = Collections.synchronizedMap(new HashMap<>());

    private MultiFileDownloadManager() {
    }

    public static synchronized MultiFileDownloadManager getInstance() {
        if (instance == null) {
            instance = new MultiFileDownloadManager();
        }
        return instance;
    }

    public void addTask(String taskId, String url, String dir, String fileName, DownloadTask.DownloadListener listener) {
        DownloadTask task = new DownloadTask(taskId, url, new File(dir, fileName).getAbsolutePath(), listener, client);
        tasks.put(taskId, task);
        executor.execute(() -> {
            task.run();
            // Removing by both key and value means that a newer task added under the same id keeps
            // its entry when the older task finishes.
            tasks.remove(taskId, task);
        });
    }

    public void pauseTask(String taskId) {
        DownloadTask task = tasks.remove(taskId);
        if (task != null) task.pause();
    }
}
