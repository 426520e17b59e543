/*
 * Lets React Native JavaScript drive a danmaku (scrolling comment overlay) view and tie its timing
 * to a video player, with every command addressed by a React view tag. Each command posts its work
 * to the main thread, where performOnDanmakuView or performOnPlayerView resolves the tag and hands
 * the view, or null, to a lambda. All prepared views share one DanmakuContext, so text scale,
 * speed, line limits and the video sync apply to every view this module prepares.
 * setDanmakuJsonCmd prepares a view once and starts it when ready. It then parses the JSON on a
 * background thread, reading currentUserId and validColors, and posts the parsed items back to the
 * view in batches.
 */
package com.evlaria.danmaku;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.media3.exoplayer.ExoPlayer;

import com.brentvatne.exoplayer.ReactExoplayerView;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.uimanager.UIManagerHelper;
import com.facebook.react.uimanager.common.UIManagerType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.danmaku.util.DanmakuUtils;
import master.flame.danmaku.ui.widget.DanmakuView;

/**
 * 弹幕管理器类
 *
 * 该类继承自 ReactContextBaseJavaModule，负责管理弹幕相关的功能。
 * 包括弹幕的添加、删除、显示、隐藏等操作。
 */
public class DanmakuManager extends ReactContextBaseJavaModule{
    // 弹幕上下文
    private final DanmakuContext mDanmakuContext;
    // 播放器
    private ExoPlayer videoPlayer;
    // 弹幕同步
    private VideoSync mVideoSync;

    // 当前用户id
    private String currentUserId = "";

    // 有效颜色列表 (replaced on the main thread while parse threads read it)
    private final List<String> validColors = new CopyOnWriteArrayList<>();

    // 播放进度
    private double playProgress = 0.0;

    // 上下文
    private final ReactApplicationContext reactContext;

    /**
     * 弹幕管理器类的构造函数
     *
     * @param reactContext ReactApplicationContext 对象，用于与 React 运行环境进行交互
     *
     * 该构造函数主要做了以下几件事：
     * 1. 将 ReactApplicationContext 对象保存为实例变量，以便后续使用
     * 2. 调用父类（ReactContextBaseJavaModule）的构造函数，确保父类的初始化操作得以执行
     * 3. 创建弹幕上下文
     */
    public DanmakuManager(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // The context is built once per module instance and reused by every prepare call and
        // setting command, so a change made for one tag affects the others too.
        mDanmakuContext = DanmakuViewManager.generateDanmakuContext();
    }

    @Override
    public String getName() {
        // JavaScript finds this module under this name in NativeModules.
        return "DanmakuManager";
    }

    // ===================================== 帮助函数 start ========================================
    // 处理UI线程中的弹幕视图操作
    private void performOnDanmakuView(int reactTag, ReactDanmakuViewCallback callback) {
        // The result comes later, through the posted task. Only a failure while creating or
        // posting the Handler calls back synchronously, on the caller's thread.
        try {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                // 获取UI管理器，根据React标签解析对应的视图
                UIManager uiManager = UIManagerHelper.getUIManager(reactContext, UIManagerType.FABRIC);
                // Only the Fabric UI manager is queried. If it is unavailable, the view is treated
                // as missing.
                View reactTagView = uiManager == null ? null : uiManager.resolveView(reactTag);
                // instanceof is false for null, so a missing view and a view of another type both
                // reach the callback as null, and every callback must check for it.
                if (!(reactTagView instanceof DanmakuView)) {
                    callback.call(null); // 如果视图不是 DanmakuView 类型，调用回调方法并传入 null
                    return;
                }
                callback.call((DanmakuView) reactTagView); // 如果视图是 DanmakuView 类型，调用回调方法并传入该视图对象
            });
        } catch (Exception e) {
            callback.call(null); // 捕获异常并调用回调方法，传入 null
        }
    }

    // 处理UI线程中的视频播放器操作
    private void performOnPlayerView(int reactTag, ReactVideoPlayerCallback callback) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            // Here the try sits inside the posted task, so an exception thrown on the main thread
            // while resolving the tag becomes a null callback.
            try {
                // 获取UI管理器，根据React标签解析对应的视图
                UIManager uiManager = UIManagerHelper.getUIManager(reactContext, UIManagerType.FABRIC);
                View reactTagView = uiManager == null ? null : uiManager.resolveView(reactTag);
                if (!(reactTagView instanceof ReactExoplayerView)) {
                    callback.call(null); // 如果视图不是 ReactExoplayerView 类型，调用回调方法并传入 null
                    return;
                }
                callback.call((ReactExoplayerView) reactTagView); // 如果视图是 ReactExoplayerView 类型，调用回调方法并传入该视图对象
            } catch (Exception e) {
                callback.call(null); // 捕获异常并调用回调方法，传入 null
            }
        });
    }

    // ===================================== 帮助函数 end ==========================================

    // ===================================== 弹幕相关方法 start ====================================

    /**
     * 设置当前用户id
     * @param reactTag 标签
     * @param userId 用户id
     */
    @ReactMethod
    public void setDanmakuUserIdCmd(int reactTag, String userId) {
        // reactTag is not used: the ID is module-wide. It is read by createDanmakuItem during
        // parsing, so only rows parsed after this call are matched against the new ID.
        currentUserId = userId;
    }

    /**
     * 清空全部弹幕
     * @param reactTag 标签
     */
    @ReactMethod
    public void setDanmakuClearCmd(int reactTag) {
        // The progress is reset at once on the calling thread, before the posted removal runs.
        playProgress = 0.0;
        performOnDanmakuView(reactTag, (view) -> {
            if (view != null) view.removeAllDanmakus(true);
        });
    }

    /**
     * 由上层传递播放进度
     * @param progress 进度
     */
    @ReactMethod
    public void setPlayerProgressCmd(double progress) {
        playProgress = progress;
    }

    @ReactMethod
    public void setVideoPlayerReactTag(int reactTag) {
        performOnPlayerView(reactTag, (view) -> {
            // If the tag does not resolve to a player view, the previous player and sync stay
            // installed.
            if (null == view) return;
            videoPlayer = view.player;
            // A new VideoSync replaces any earlier one in the shared context, so the sync follows
            // the most recently registered player.
            mVideoSync = new VideoSync(view.player);
            mDanmakuContext.setDanmakuSync(mVideoSync);
        });
    }

    /**
     * 初始化弹幕并加载弹幕数据
     * @param reactTag 标签
     * @param danmakuJson 弹幕json
     */
    @ReactMethod
    public void setDanmakuJsonCmd(int reactTag, String danmakuJson) {
        // A null or empty JSON string leaves the view as it is: no callback, no prepare, no load.
        performOnDanmakuView(reactTag, (view) -> {
            if(null == view) return;

            // 设置弹幕参数
            if (danmakuJson != null && !danmakuJson.isEmpty()) {
                // 准备完成后开始播放弹幕
                view.setCallback(new DrawHandler.Callback() {
                    @Override
                    public void prepared() {
                        view.start();
                    }

                    @Override
                    public void updateTimer(DanmakuTimer timer) {}

                    @Override
                    public void danmakuShown(BaseDanmaku danmaku) {}

                    @Override
                    public void drawingFinished() {}
                });
                // Prepare runs only once per view, and the drawing cache is enabled only then.
                // Later calls skip both and only add the new rows on top of the items already
                // loaded.
                if(!view.isPrepared()) {
                    // The parser yields no items, so the view starts empty and all of its content
                    // arrives through addDanmaku.
                    view.prepare(getDefaultDanmakuParser(), mDanmakuContext);
                    view.enableDanmakuDrawingCache(true);
                }
                // Loading starts without waiting for prepared(). Items arrive later, through posts
                // to the view's queue.
                updateDanmakuList(view, danmakuJson);
            }
        });
    }

    /**
     * 设置暂停/恢复状态
     * @param reactTag 标签
     * @param isPause 是否暂停
     */
    @ReactMethod
    public void setDanmakuPauseStateCmd(int reactTag, boolean isPause) {
        performOnDanmakuView(reactTag, (view) -> {
            if (null == view) return;
            if(isPause) {
                // Pausing an unprepared view is ignored, and resume is called only when the view
                // reports itself paused, so repeated calls in either direction do nothing.
                if(view.isPrepared()) view.pause();
            } else {
                if (view.isPrepared() && view.isPaused()) view.resume();
            }
        });
    }

    /**
     * 停止全部弹幕
     * @param reactTag 标签
     */
    @ReactMethod
    public void setDanmakuStopCmd(int reactTag) {
        performOnDanmakuView(reactTag, (view) -> {
            if (null == view) return;
            // Unlike pause and seek, stop is called without checking whether the view is prepared.
            view.stop();
        });
    }

    /**
     * 显示/隐藏弹幕层
     *
     * @param reactTag    目标弹幕视图的唯一标识
     * @param isShowLayer 是否显示弹幕层，true表示显示，false表示隐藏
     * <p>
     * 该方法通过传入的反应标签和布尔值，实现对指定弹幕视图层的显示和隐藏操作
     */
    @ReactMethod
    public void setDanmakuShowStateCmd(int reactTag, boolean isShowLayer) {
        performOnDanmakuView(reactTag, (view) -> {
            if (null == view) return;
            if (isShowLayer) {
                if(view.isPrepared() && !view.isShown())  view.show();
            } else {
                if(view.isPrepared() && view.isShown())  view.hide();
            }
        });
    }

    /**
     * 发送弹幕消息
     *
     * @param reactTag        目标弹幕视图的唯一标识
     * @param message         要发送的弹幕消息
     * @param danmakuColorStr 要弹幕目标颜色的字符串
     */
    @ReactMethod
    public void sendDanmakuCmd(int reactTag, String message, String danmakuColorStr) {
        performOnDanmakuView(reactTag, (view) -> {
            // The item is created before the view is checked, and a null from the factory also
            // ends the command without sending anything.
            BaseDanmaku danmaku = mDanmakuContext.mDanmakuFactory.createDanmaku(BaseDanmaku.TYPE_SCROLL_RL, mDanmakuContext);
            if (danmaku == null || null == view) return;
            danmaku.priority = 1;
            // 设置弹幕的优先级为1（优先级越高，弹幕越可能保留
            // An empty, null or unknown color string gives white, as for loaded items.
            int danmakuColor = Color.WHITE;
            try {
                // A three-digit form is expanded first, e.g. "#f0a" becomes "#ff00aa". Sent colors
                // are not checked against validColors, unlike loaded rows.
                danmakuColor = Color.parseColor(convertToLongFormat(danmakuColorStr));
            } catch (RuntimeException ignored) {}
            // Sent items get a border in their own text color. Loaded items get a border only when
            // they belong to the current user.
            danmaku.borderColor = danmakuColor;
            // 设置弹幕边框颜色
            danmaku.textSize = DanmakuViewManager.sp2px(this.reactContext, 20F);
            // 设置弹幕的文本大小
            DanmakuUtils.fillText(danmaku, message);
            // 填充弹幕文本内容
            danmaku.flags = mDanmakuContext.mGlobalFlagValues;
            // 设置弹幕的标志值
            danmaku.textColor = danmakuColor;
            // 设置弹幕的文本颜色
            danmaku.textShadowColor = Color.BLACK;
            // 设置弹幕的文本阴影颜色为黑色
            danmaku.setTime(view.getCurrentTime() + 1200);
            // 设置弹幕的时间
            view.addDanmaku(danmaku);
            // 将弹幕添加到弹幕视图中
        });
    }

    /**
     * 设置播放时间
     * @param reactTag 标签
     * @param time 时间
     */
    @ReactMethod
    public void seekCmd(int reactTag, double time) {
        performOnDanmakuView(reactTag, (view) -> {
            if(null == view || !view.isPrepared()) return;
            // Seconds become milliseconds, truncated toward zero, e.g. 12.3456 s gives 12345 ms.
            // The seek is ignored until the view is prepared.
            view.seekTo((long)(time * 1000));
        });
    }

    /**
     * 设置弹幕文本大小
     * @param reactTag 标签
     * @param textSize 字体大小
     */
    @ReactMethod
    public void setDanmakuTextSizeCmd(int reactTag, double textSize) {
        performOnDanmakuView(reactTag, (view) -> {
            if(null == view) return;
            // The view only serves as an existence check. The scale is set on the shared context
            // and so applies to every view using it.
            mDanmakuContext.setScaleTextSize((float)textSize);
        });
    }

    /**
     * 设置透明度
     * @param reactTag 标签
     * @param opacity 透明度
     */
    @ReactMethod
    public void setDanmakuOpacityCmd(int reactTag, double opacity) {
        performOnDanmakuView(reactTag, (view) -> {
            if (view != null) view.setAlpha((float)opacity);
        });
    }

    /**
     * 设置显示行数
     * @param reactTag 标签
     * @param num 行数
     */
    @ReactMethod
    public void setDanmakuLineNumCmd(int reactTag, double num) {
        performOnDanmakuView(reactTag, (view) -> {
            if(null == view) return;
            HashMap<Integer, Integer> number = new HashMap<>(2);
            // The double is truncated, e.g. 3.7 gives a limit of 3. Only scrolling and top-fixed
            // items get a limit.
            number.put(BaseDanmaku.TYPE_SCROLL_RL, (int) num);
            number.put(BaseDanmaku.TYPE_FIX_TOP, (int) num);
            mDanmakuContext.setMaximumLines(number);
        });
    }

    /**
     * 设置弹幕运行速度
     * @param reactTag 标签
     * @param speed 速度
     */
    @ReactMethod
    public void setDanmakuSpeedCmd(int reactTag, double speed) {
        performOnDanmakuView(reactTag, (view) -> {
            if(null == view) return;
            // The JS value is scaled before it reaches the context, e.g. 1.0 gives a factor of
            // 1.95.
            double convert_speed = speed * 1.95;
            mDanmakuContext.setScrollSpeedFactor((float)convert_speed);
        });
    }

    /**
     * 设置颜色过滤
     * @param reactTag 标签
     * @param colors 颜色数组
     */
    @ReactMethod
    public void setDanmakuValidColorCmd(int reactTag, ReadableArray colors) {
        performOnDanmakuView(reactTag, (view) -> {
            // The lambda does not check the view, so the list is replaced even when the tag does
            // not resolve.
            validColors.clear();
            // 将接收到的颜色数组中的字符串项加入有效颜色列表
            for (int i = 0; i < colors.size(); i++) {
                if (colors.getType(i) == ReadableType.String) {
                    String color = colors.getString(i);
                    // Colors are later matched by exact string equality, so "#FFF" and "#fff" are
                    // different entries.
                    validColors.add(color);
                }
            }
        });
    }

    // ===================================== 弹幕相关方法 end ======================================

    // ========================================= 辅助函数 start ========================================
    /**
     * 更新弹幕列表
     * @param view 弹幕视图
     * @param danmakuJson 弹幕JSON数据
     */
    private void updateDanmakuList(DanmakuView view, String danmakuJson) {
        // 创建一个新线程来处理弹幕列表的更新
        new Thread(() -> {
            // Parsing runs off the UI thread. An item that throws, such as one with a non-string
            // time or an unparsable number, is skipped. JSON that does not parse stops the whole
            // load, and because batches are posted only after parsing ends, nothing is added.
            try {
                // 创建弹幕解析类
                FreeJSONSource source = new FreeJSONSource(danmakuJson);
                // 创建BaseDanmaku对象列表
                List<BaseDanmaku> tempDanmakus = new ArrayList<>();
                // 从JSON获取弹幕数据并解析为BaseDanmaku对象
                int index = 0;
                // index advances for every row, including rows that return null or throw, so each
                // item's index is its position in the source data.
                for (List<Object> data : source.data()) {
                    try {
                        BaseDanmaku danmaku = createDanmakuItem(data, index++);
                        if (null != danmaku) tempDanmakus.add(danmaku);
                    } catch (RuntimeException ignored) {}
                }
                // Each posted task adds at most 50 items, so the main thread gets short tasks. For
                // example, 120 items give posts of 50, 50 and 20.
                int batchSize = 50;
                int totalSize = tempDanmakus.size();
                // 分批在UI线程中将弹幕添加到弹幕视图
                for (int i = 0; i < totalSize; i += batchSize) {
                    int endIndex = Math.min(i + batchSize, totalSize);
                    // Each batch is a subList view of tempDanmakus, which is not changed after
                    // this point, so the views stay valid when the posts run.
                    List<BaseDanmaku> batch = tempDanmakus.subList(i, endIndex);
                    view.post(() -> {
                        for (BaseDanmaku item : batch) {
                            // Items whose duration is still null when the batch runs are skipped,
                            // not added.
                            if (null == item.duration) continue;
                            view.addDanmaku(item);
                        }
                    });
                }
            } catch (Exception ignored) {}
        }).start();
    }
    /**
     * 获取默认的弹幕解析器
     *
     * @return 返回一个新的BaseDanmakuParser实例，该实例不解析任何数据，始终返回一个空的IDanmakus对象
     */
    private BaseDanmakuParser getDefaultDanmakuParser() {
        // A fresh parser is made for each prepare. It returns an empty collection, so no items
        // come from the parser itself.
        return new BaseDanmakuParser() {
            @Override
            protected IDanmakus parse() {
                // 返回一个空的Danmakus对象
                return new Danmakus();
            }
        };
    }

    /**
     * 创建弹幕项
     * @param item 弹幕数据列表，包含弹幕的相关信息
     * @param index 弹幕的索引
     * @return 返回创建好的弹幕对象，如果传入的数据不合法则返回null
     */
    private BaseDanmaku createDanmakuItem(List<Object> item, int index) {
        // Rows are positional: 0 is the time in seconds as a string, 1 the type, 2 the color
        // string, 4 the text and 8 the user ID. Rows with fewer than 5 elements give null.
        if (null == item || item.size() < 5) return null;
        int danmakuType = BaseDanmaku.TYPE_SCROLL_RL; // 默认滚动弹幕
        // Only the exact string "top" makes a top-fixed item. Any other value, or null, gives a
        // right-to-left scrolling item.
        if (Objects.equals(item.get(1), "top")) danmakuType = BaseDanmaku.TYPE_FIX_TOP;
        // The fields are parsed even if the factory returns null, so a malformed row throws before
        // the null check and is dropped by the caller's catch.
        BaseDanmaku danmaku = mDanmakuContext.mDanmakuFactory.createDanmaku(danmakuType, mDanmakuContext);
        // 创建弹幕
        double timeSeconds = Double.parseDouble((String) item.get(0));
        // A null text element makes toString throw, and the row is skipped.
        String danmakuText = item.get(4).toString();
        // A color that is not a string throws ClassCastException and skips the row. A null color
        // is simply not found in validColors and stays white.
        String danmakuColorHex = (String) item.get(2);
        boolean isCurrentUser = false;
        // The user ID is read only when the row has exactly 9 elements. Rows of 5 to 8 or of 10
        // and more are never marked as the current user's.
        if (item.size() == 9) {
            String userId = item.get(8).toString();
            isCurrentUser = Objects.equals(currentUserId, userId); // 判断是否为当前用户
        }
        int danmakuColor = Color.WHITE; // 默认颜色
        // With an empty validColors list, every loaded item is white. A listed color that
        // Color.parseColor rejects throws, and the row is skipped.
        if (validColors.contains(danmakuColorHex)) {
            danmakuColor = Color.parseColor(convertToLongFormat(danmakuColorHex));
        }
        if (null != danmaku) {
            DanmakuUtils.fillText(danmaku, danmakuText);
            // 填充弹幕文本
            danmaku.setTime((long) (timeSeconds * 1000)); // 弹幕出现时间：毫秒
            danmaku.textSize = DanmakuViewManager.sp2px(this.reactContext, 20F); // 弹幕字体大小：像素
            danmaku.textColor = danmakuColor; // 弹幕颜色
            danmaku.flags = mDanmakuContext.mGlobalFlagValues;
            danmaku.textShadowColor = Color.BLACK; // 弹幕阴影颜色：黑色
            danmaku.index = index; // 弹幕索引
            // The current user's items get priority 1 and a white border, which sets them apart
            // from other white items.
            if (isCurrentUser) {
                danmaku.priority = 1;
                danmaku.borderColor = Color.WHITE;
            }
        }
        return danmaku;
    }

    /**
     * 将短格式的颜色转为长格式
     *
     * @param shortFormat 短格式颜色
     * @return 返回长格式颜色代码
     */
    private String convertToLongFormat(String shortFormat) {
        // Only a four-character string beginning with "#" is expanded, e.g. "#abc" becomes
        // "#aabbcc". Any other string, including "#aabbcc" or a color name, is returned unchanged,
        // and a null input throws.
        if (shortFormat.startsWith("#") && shortFormat.length() == 4) {
            // 构建长格式颜色字符串
            StringBuilder longFormat = new StringBuilder("#");
            for (int i = 1; i < shortFormat.length(); i++) {
                char c = shortFormat.charAt(i);
                longFormat.append(c).append(c);
            }
            return longFormat.toString();
        }
        return shortFormat;
    }
    // ========================================= 辅助函数 end ==========================================
}
