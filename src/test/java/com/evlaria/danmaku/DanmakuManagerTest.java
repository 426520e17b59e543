/*
 * Drives the danmaku module against a real DanmakuView that DanmakuViewManager creates and that is
 * registered in the JsSide view map under TAG, so every command addressed by TAG reaches that
 * view. The setUp order matters: the view needs the themed context before it is attached and
 * registered, and the module is built last on the same JsSide. The tests cover loading JSON rows,
 * sending single items, playback controls and settings, and following a video player's clock.
 * After each command the tests idle the main looper before asserting, and loads also poll with
 * waitFor until the view holds the expected count.
 */
package com.evlaria.danmaku;

import static com.evlaria.JsSide.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;

import com.brentvatne.exoplayer.ReactExoplayerView;
import com.evlaria.JsSide;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.touch.JSResponderHandler;
import com.facebook.react.uimanager.ThemedReactContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.ui.widget.DanmakuView;

@RunWith(RobolectricTestRunner.class)
public class DanmakuManagerTest {
    /**
     * The two tags only have to be distinct keys in js.views, one for the danmaku view and one for
     * the player view.
     */
    private static final int TAG = 11;
    private static final int PLAYER_TAG = 12;
    private Activity activity;
    private JsSide js;
    private DanmakuView view;
    private DanmakuManager module;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        js = new JsSide(activity.getApplication());
        // JS creates the view through the view manager; the host attaches it and resolves its tag
        view = new DanmakuViewManager().createView(TAG, new ThemedReactContext(js, activity), null, null, new JSResponderHandler());
        activity.setContentView(view);
        js.views.put(TAG, view);
        module = new DanmakuManager(js);
    }

    /**
     * Reads the private mDanmakuContext by reflection, because the settings under test (text
     * scale, line limits, speed factor, sync) are stored there and not on the view; renaming that
     * field breaks these tests.
     */
    private DanmakuContext context() throws Exception {
        Field field = DanmakuManager.class.getDeclaredField("mDanmakuContext");
        field.setAccessible(true);
        return (DanmakuContext) field.get(module);
    }

    /**
     * The main looper does not run posted work on its own here, so any module work posted to it
     * runs only when this is called.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The expected count is the view's running total, not the size of this batch, because loads
     * add to the items already there (the second batch test expects 121 after 120).
     */
    private void loadAndWait(String json, int expected) throws Exception {
        module.setDanmakuJsonCmd(TAG, json);
        idle();
        waitFor(() -> view.getDanmakus().size() == expected);
    }

    @Test
    public void loadsItemsFilteredColouredAndMarked() throws Exception {
        // The allowed-colour list mixes short hex, long hex and a bare number; a row whose colour
        // is not in the list, such as #123456, is expected to fall back to white.
        module.setDanmakuValidColorCmd(TAG, JavaOnlyArray.of("#0f0", "#ff0000", 7));
        module.setDanmakuUserIdCmd(TAG, "u42");
        // Each row holds the time in seconds as a string, the type, the colour, a fourth field and
        // the text, with a user id at index 8; "1.5" becomes 1500 ms and "3.25" becomes 3250 ms.
        loadAndWait("[[\"1.5\",\"top\",\"#0f0\",0,\"hello\"],"
                + "[\"2\",\"scroll\",\"#123456\",0,\"odd colour\"],"
                + "[\"3.25\",\"scroll\",\"#ff0000\",0,\"mine\",0,0,0,\"u42\"],"
                + "[\"4\",\"scroll\",\"#ff0000\",0,\"theirs\",0,0,0,\"u7\"]]", 4);

        assertTrue(view.isPrepared() && !view.isPaused());
        List<BaseDanmaku> items = view.getDanmakus();
        BaseDanmaku top = items.get(0);
        assertEquals(BaseDanmaku.TYPE_FIX_TOP, top.getType());
        assertEquals(1500, top.getTime());
        assertEquals("hello", top.text);
        assertEquals(Color.parseColor("#00ff00"), top.textColor);
        // The expected size is 20 sp converted to pixels for this context.
        assertEquals(DanmakuViewManager.sp2px(js, 20F), top.textSize, 0.001);
        assertEquals(Color.WHITE, items.get(1).textColor);
        assertEquals(BaseDanmaku.TYPE_SCROLL_RL, items.get(1).getType());
        BaseDanmaku mine = items.get(2);
        assertEquals(3250, mine.getTime());
        assertEquals(Color.RED, mine.textColor);
        // Only the row whose user id matches the id set above is raised to priority 1 with a white
        // border; the u7 row stays at priority 0.
        assertEquals(1, mine.priority);
        assertEquals(Color.WHITE, mine.borderColor);
        assertEquals(2, mine.index);
        assertEquals(0, items.get(3).priority);
    }

    @Test
    public void loadsInBatchesAndDropsBadInput() throws Exception {
        // The first row has no text field and the second element is a bare string, so both are
        // expected to be dropped, leaving 120 of the 122 elements.
        StringBuilder json = new StringBuilder("[[\"1\",\"top\",\"#fff\",0],\"not an item\"");
        for (int i = 0; i < 120; i++) json.append(",[\"").append(i).append("\",\"scroll\",\"#fff\",0,\"n").append(i).append("\"]");
        loadAndWait(json.append("]").toString(), 120);
        // The last of the 120 rows must still hold its own text, so order survives the whole load.
        assertEquals("n119", view.getDanmakus().get(119).text);

        // Truncated JSON is expected to add nothing; in the next load the row whose time is the
        // number 2 instead of a string is dropped, so the total grows by only one, from 120 to
        // 121.
        module.setDanmakuJsonCmd(TAG, "[[\"1\",\"top\"");
        loadAndWait("[[\"1\",\"top\",\"#fff\",0,\"a\"],[2,\"top\",\"#fff\",0,\"b\"]]", 121);
        assertEquals("a", view.getDanmakus().get(120).text);
    }

    @Test
    public void sendsOneItemJustAheadOfTheView() throws Exception {
        // Loading an empty array still prepares the view, with zero items.
        loadAndWait("[]", 0);
        module.seekCmd(TAG, 10);
        module.sendDanmakuCmd(TAG, "hi", "#0f0");
        idle();

        BaseDanmaku sent = view.getDanmakus().get(0);
        // After a seek to 10 s, the sent item lands at 11200 ms, 1.2 s ahead of the view's
        // position.
        assertEquals(11200, sent.getTime());
        assertEquals("hi", sent.text);
        assertEquals(Color.parseColor("#00ff00"), sent.textColor);
        // A sent item takes its text colour as its border colour as well.
        assertEquals(Color.parseColor("#00ff00"), sent.borderColor);
        assertEquals(1, sent.priority);

        // An empty, null or unparsable colour is still expected to send an item, coloured white,
        // so the count becomes 1 + 3 = 4.
        for (String colour : new String[]{"", null, "not a colour"}) module.sendDanmakuCmd(TAG, "plain", colour);
        idle();
        assertEquals(4, view.getDanmakus().size());
        assertEquals(Color.WHITE, view.getDanmakus().get(3).textColor);
    }

    @Test
    public void controlsAndSettingsChangeTheViewAndContext() throws Exception {
        loadAndWait("[[\"1\",\"top\",\"#fff\",0,\"a\"]]", 1);
        module.setDanmakuPauseStateCmd(TAG, true);
        module.setDanmakuShowStateCmd(TAG, false);
        module.seekCmd(TAG, 12.5);
        idle();
        assertTrue(view.isPaused());
        assertFalse(view.isShown());
        // A seek of 12.5 s becomes 12500 ms on the view.
        assertEquals(12500, view.getCurrentTime());

        module.setDanmakuPauseStateCmd(TAG, false);
        module.setDanmakuShowStateCmd(TAG, true);
        module.setDanmakuTextSizeCmd(TAG, 1.5);
        module.setDanmakuOpacityCmd(TAG, 0.4);
        // A line count of 3.7 is expected to give 3 lines for both scrolling and top items, so the
        // fraction is dropped, not rounded.
        module.setDanmakuLineNumCmd(TAG, 3.7);
        module.setDanmakuSpeedCmd(TAG, 1.0);
        module.setDanmakuClearCmd(TAG);
        idle();
        assertFalse(view.isPaused());
        assertTrue(view.isShown());
        assertTrue(view.getDanmakus().isEmpty());
        assertEquals(0.4f, view.getAlpha(), 0.001);
        DanmakuContext context = context();
        assertEquals(1.5f, context.scaleTextSize, 0.001);
        assertEquals(Map.of(BaseDanmaku.TYPE_SCROLL_RL, 3, BaseDanmaku.TYPE_FIX_TOP, 3), context.maximumLines);
        // A speed of 1.0 is expected to become a factor of 1.95 on the context.
        assertEquals(1.95f, context.scrollSpeedFactor, 0.001);

        module.setDanmakuStopCmd(TAG);
        idle();
        // Stop is expected to leave the view unprepared, unlike the pause above.
        assertFalse(view.isPrepared());
    }

    @Test
    public void followsTheVideoPlayersClock() throws Exception {
        // A real ExoPlayer is given to the player view, whose player field the module reads, and
        // the view is registered under PLAYER_TAG.
        ExoPlayer player = new ExoPlayer.Builder(activity).build();
        ReactExoplayerView playerView = new ReactExoplayerView(activity);
        playerView.player = player;
        js.views.put(PLAYER_TAG, playerView);
        // The player tag is set before the load, so the context prepared by the load is expected
        // to use VideoSync.
        module.setVideoPlayerReactTag(PLAYER_TAG);
        loadAndWait("[]", 0);

        assertTrue(context().danmakuSync instanceof VideoSync);
        // not prepared: the player keeps the position it was sent to
        player.setMediaItem(MediaItem.fromUri("file:///video.mp4"));
        player.seekTo(5000);
        // The view's time is expected to read the player's position: the 5000 ms seek on the
        // unprepared player shows up directly.
        assertEquals(5000, view.getCurrentTime());
        player.release();
    }
}
