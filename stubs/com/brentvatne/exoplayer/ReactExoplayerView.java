/*
 * Stand-in for the video library's player view: the served package keeps its player private, and
 * the danmaku module reads it directly. It only holds the ExoPlayer it is given.
 */
package com.brentvatne.exoplayer;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.media3.exoplayer.ExoPlayer;

public class ReactExoplayerView extends FrameLayout {
    public ExoPlayer player;

    public ReactExoplayerView(Context context) {
        super(context);
    }
}
