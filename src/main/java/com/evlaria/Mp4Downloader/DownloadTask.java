/*
 * Downloads one URL to a file on whichever thread calls run, and reports start, progress,
 * completion, error or pause to a listener. Bytes are written to a sibling .tmp file, which takes
 * the target name only after the whole body has been read. pause may be called from another
 * thread: it sets a flag and cancels the in-flight call. run then reports the IOException that
 * follows as onPaused instead of onError.
 */
package com.evlaria.Mp4Downloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 单个文件的下载任务：数据先写入 .tmp 文件，完整读取后才重命名为目标文件名
 */
public class DownloadTask implements Runnable {

    public interface DownloadListener {
        void onStart(DownloadTask task);

        /**
         * totalBytes is the body's Content-Length, or -1 when the response has none;
         * downloadedBytes counts the bytes written to the .tmp file so far.
         */
        void onProgress(DownloadTask task, long downloadedBytes, long totalBytes);

        void onCompleted(DownloadTask task);

        /**
         * errorCode is the HTTP status for an unsuccessful response, or ERROR_IO for an
         * IOException raised while the task is not paused.
         */
        void onError(DownloadTask task, int errorCode, String errorMessage);

        void onPaused(DownloadTask task);
    }

    // errorCode for failures that have no HTTP status, such as a broken connection
    public static final int ERROR_IO = -1;

    private final String taskId;
    private final String url;
    private final String savePath;
    private final DownloadListener listener;
    private final OkHttpClient client;
    /**
     * Both fields are volatile because pause runs on a different thread from run: run must see the
     * flag, and pause must see the call that run assigned.
     */
    private volatile boolean paused = false;
    private volatile Call call;

    DownloadTask(String taskId, String url, String savePath, DownloadListener listener, OkHttpClient client) {
        this.taskId = taskId;
        this.url = url;
        this.savePath = savePath;
        this.listener = listener;
        this.client = client;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getUrl() {
        return url;
    }

    public String getSavePath() {
        return savePath;
    }

    /**
     * 暂停：中断正在进行的传输，onPaused 在下载线程上回调
     */
    void pause() {
        paused = true;
        // The field is read once into a local, so the null check and the cancel act on the same
        // call. A null here means run has not created its call yet, and run checks the flag again
        // right after creating it.
        Call current = call;
        if (current != null) current.cancel();
    }

    @Override
    public void run() {
        // A task paused while still queued ends here, without onStart and without touching the
        // network.
        if (paused) {
            listener.onPaused(this);
            return;
        }
        listener.onStart(this);
        File finalFile = new File(savePath);
        File tempFile = new File(savePath + ".tmp");
        try {
            File dir = finalFile.getParentFile();
            if (dir != null && !dir.exists() && !dir.mkdirs()) {
                throw new IOException("无法创建目录: " + dir);
            }
            call = client.newCall(new Request.Builder().url(url).build());
            // This covers a pause that ran before call was assigned. Cancelling before execute
            // makes execute throw, and the catch below reports that as paused.
            if (paused) call.cancel();
            try (Response response = call.execute()) {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    listener.onError(this, response.code(), "HTTP错误: " + response.code() + " url：" + url);
                    return;
                }
                long total = body.contentLength();
                long downloaded = 0;
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(tempFile)) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                        downloaded += len;
                        // Progress is reported once per read. With the 8 KiB buffer, a 64 KiB body
                        // gives at least 8 calls.
                        listener.onProgress(this, downloaded, total);
                    }
                }
            }
            // renameTo reports failure only through its return value, so the failure is turned
            // into an IOException to reach the catch below.
            if (!tempFile.renameTo(finalFile)) {
                throw new IOException("文件重命名失败: " + tempFile.getName());
            }
            listener.onCompleted(this);
        } catch (IOException e) {
            if (paused) {
                listener.onPaused(this);
            } else {
                listener.onError(this, ERROR_IO, e.getMessage());
            }
        }
    }
}
