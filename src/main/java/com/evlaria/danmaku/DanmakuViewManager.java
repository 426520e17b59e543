/*
 * Exposes DanmakuView to JS as the native view "DanmakuView", and builds a new view on the themed
 * React context for each element. Two static helpers create a default danmaku context and convert
 * sp to pixels.
 */
package com.evlaria.danmaku;

import android.content.Context;
import android.util.TypedValue;

import androidx.annotation.NonNull;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.ui.widget.DanmakuView;

/**
 * JS 端通过该视图管理器创建弹幕视图，DanmakuManager 再按 React 标签找到它
 */
public class DanmakuViewManager extends SimpleViewManager<DanmakuView> {

    @NonNull
    @Override
    public String getName() {
        return "DanmakuView";
    }

    @NonNull
    @Override
    protected DanmakuView createViewInstance(@NonNull ThemedReactContext reactContext) {
        return new DanmakuView(reactContext);
    }

    /**
     * 生成弹幕上下文
     */
    public static DanmakuContext generateDanmakuContext() {
        return DanmakuContext.create();
    }

    /**
     * sp 转像素
     */
    public static float sp2px(Context context, float sp) {
        // COMPLEX_UNIT_SP scales by the display's scaled density, which includes the font size
        // setting. For example, 14 sp at a scaled density of 3.0 gives 42 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }
}
