/*
 * Stand-in for the danmaku renderer library (not served): it draws nothing, but keeps real state.
 */
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

/**
 * Calls prepared() at once on the caller's thread inside prepare, whereas the library prepares on
 * its own handler thread and calls back later. isShown reports only the show/hide flag and ignores
 * the View's own visibility, and removeAllDanmakus ignores its argument.
 */
public class DanmakuView extends View {
    private final List<BaseDanmaku> danmakus = new ArrayList<>();
    private DrawHandler.Callback callback;
    private DanmakuContext config;
    private boolean prepared;
    private boolean started;
    private boolean paused;
    private boolean visible = true;
    // own clock: time = uptime - clockBase while running, frozen at pausedTime while paused
    private long clockBase;
    private long pausedTime;

    public DanmakuView(Context context) {
        super(context);
    }

    public void setCallback(DrawHandler.Callback callback) {
        this.callback = callback;
    }

    public void prepare(BaseDanmakuParser parser, DanmakuContext config) {
        this.config = config;
        danmakus.addAll(parser.getDanmakus().getCollection());
        prepared = true;
        if (callback != null) callback.prepared();
    }

    public boolean isPrepared() {
        return prepared;
    }

    public void enableDanmakuDrawingCache(boolean enable) {
        // draws nothing, so there is no cache to keep
    }

    public void start() {
        started = true;
        paused = false;
        clockBase = SystemClock.uptimeMillis();
    }

    public void pause() {
        if (!paused) pausedTime = getCurrentTime();
        paused = true;
    }

    public void resume() {
        if (paused) clockBase = SystemClock.uptimeMillis() - pausedTime;
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }

    /** Ends the run: the items are dropped and the view must be prepared again. */
    public void stop() {
        prepared = false;
        started = false;
        paused = false;
        danmakus.clear();
    }

    public void show() {
        visible = true;
    }

    public void hide() {
        visible = false;
    }

    @Override
    public boolean isShown() {
        return visible;
    }

    public void addDanmaku(BaseDanmaku item) {
        danmakus.add(item);
    }

    public void removeAllDanmakus(boolean isClearDanmakusOnScreen) {
        danmakus.clear();
    }

    public List<BaseDanmaku> getDanmakus() {
        return danmakus;
    }

    public long getCurrentTime() {
        if (config != null && config.danmakuSync != null) return config.danmakuSync.getUptimeMillis();
        if (!started) return 0;
        return paused ? pausedTime : SystemClock.uptimeMillis() - clockBase;
    }

    public void seekTo(Long ms) {
        if (paused) pausedTime = ms;
        clockBase = SystemClock.uptimeMillis() - ms;
    }
}
