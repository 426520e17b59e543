package com.evlaria.danmaku;

import com.brentvatne.exoplayer.ReactExoplayerView;

/**
 * 在主线程中接收按 React 标签解析出的播放器视图，解析失败时为 null
 */
public interface ReactVideoPlayerCallback {
    void call(ReactExoplayerView view);
}
