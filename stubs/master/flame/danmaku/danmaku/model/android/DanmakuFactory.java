/*
 * Stand-in for the danmaku renderer library (not served): it draws nothing, but keeps real state.
 */
package master.flame.danmaku.danmaku.model.android;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.Duration;

public class DanmakuFactory {
    // How long an item stays on screen; scrolling items take longer at a lower speed factor.
    public static final long BASE_DURATION = 3800;

    public BaseDanmaku createDanmaku(int type, DanmakuContext context) {
        BaseDanmaku danmaku = new BaseDanmaku(type);
        long duration = type == BaseDanmaku.TYPE_SCROLL_RL
                ? (long) (BASE_DURATION * context.scrollSpeedFactor) : BASE_DURATION;
        danmaku.duration = new Duration(duration);
        return danmaku;
    }
}
