package com.evlaria.reactpackage

import android.os.Handler
import android.os.Looper

/**
 * Runs [block] on the main looper every [intervalMs] from start until stop.
 */
class CircleMessageHandler(private val intervalMs: Long, private val block: () -> Unit) {
  private val handler = Handler(Looper.getMainLooper())
  private var started = false

  private val tick = object : Runnable {
    override fun run() {
      block()
      handler.postDelayed(this, intervalMs)
    }
  }

  fun start() {
    if (started) return
    started = true
    handler.postDelayed(tick, intervalMs)
  }

  fun stop() {
    started = false
    handler.removeCallbacks(tick)
  }
}
