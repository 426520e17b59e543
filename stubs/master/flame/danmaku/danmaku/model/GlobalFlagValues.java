/*
 * Stand-in for the danmaku renderer library (not served): it draws nothing, but keeps real state.
 */
package master.flame.danmaku.danmaku.model;

public class GlobalFlagValues {
}
