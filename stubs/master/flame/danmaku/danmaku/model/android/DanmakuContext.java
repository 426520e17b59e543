/*
 * Stand-in for the danmaku renderer library (not served): it draws nothing, but keeps real state.
 */
package master.flame.danmaku.danmaku.model.android;

import java.util.Map;

import master.flame.danmaku.danmaku.model.AbsDanmakuSync;
import master.flame.danmaku.danmaku.model.GlobalFlagValues;

/**
 * Each setter here only stores its value and returns this; the library's context also passes such
 * changes to its displayer and listeners.
 */
public class DanmakuContext {
    public final DanmakuFactory mDanmakuFactory = new DanmakuFactory();
    public final GlobalFlagValues mGlobalFlagValues = new GlobalFlagValues();
    public AbsDanmakuSync danmakuSync;
    public float scaleTextSize = 1.0f;
    public float scrollSpeedFactor = 1.0f;
    public Map<Integer, Integer> maximumLines;

    public static DanmakuContext create() {
        return new DanmakuContext();
    }

    public DanmakuContext setDanmakuSync(AbsDanmakuSync sync) {
        danmakuSync = sync;
        return this;
    }

    public DanmakuContext setScaleTextSize(float scale) {
        scaleTextSize = scale;
        return this;
    }

    public DanmakuContext setScrollSpeedFactor(float factor) {
        scrollSpeedFactor = factor;
        return this;
    }

    public DanmakuContext setMaximumLines(Map<Integer, Integer> maxLinesPair) {
        maximumLines = maxLinesPair;
        return this;
    }
}
