/*
 * Takes the danmaku engine's time from the given ExoPlayer.
 */
package com.evlaria.danmaku;

import androidx.media3.exoplayer.ExoPlayer;

import master.flame.danmaku.danmaku.model.AbsDanmakuSync;

/**
 * 弹幕时钟跟随播放器：弹幕时间即播放器的当前播放位置（毫秒），暂停时位置不再前进
 */
public class VideoSync extends AbsDanmakuSync {
    private final ExoPlayer player;

    public VideoSync(ExoPlayer player) {
        this.player = player;
    }

    @Override
    public long getUptimeMillis() {
        // This returns playback position rather than uptime, so seeking backwards moves danmaku
        // time backwards too.
        return player.getCurrentPosition();
    }
}
