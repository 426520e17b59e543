package com.evlaria.danmaku;

import master.flame.danmaku.ui.widget.DanmakuView;

/**
 * 在主线程中接收按 React 标签解析出的弹幕视图，解析失败时为 null
 */
public interface ReactDanmakuViewCallback {
    void call(DanmakuView view);
}
