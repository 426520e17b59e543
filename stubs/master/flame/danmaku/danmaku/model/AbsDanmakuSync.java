/*
 * Stand-in for the danmaku renderer library (not served): it draws nothing, but keeps real state.
 */
package master.flame.danmaku.danmaku.model;

/**
 * An outside clock for the danmaku view, such as a video player's position.
 */
public abstract class AbsDanmakuSync {
    public abstract long getUptimeMillis();
}
