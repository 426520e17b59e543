/*
 * Stand-in for the DLNA cast library's device control (not served): Renderer is an in-memory
 * media renderer that keeps its state and answers each action from it.
 */
package com.android.cast.dlna.dmc.control

import org.fourthline.cling.model.meta.Device
import org.fourthline.cling.support.lastchange.EventedValue
import org.fourthline.cling.support.model.MediaInfo
import org.fourthline.cling.support.model.PositionInfo
import org.fourthline.cling.support.model.TransportInfo
import org.fourthline.cling.support.model.TransportState

interface ServiceActionCallback<T> {
  fun onSuccess(data: T)
  fun onFailure(errMsg: String)
}

interface OnDeviceControlListener {
  fun onConnected(device: Device<*, *, *>) {}
  fun onDisconnected(device: Device<*, *, *>) {}
  fun onEventChanged(state: EventedValue<*>) {}
  fun onAvTransportStateChanged(state: TransportState) {}
  fun onRendererVolumeChanged(volume: Int) {}
  fun onRendererVolumeMuteChanged(mute: Boolean) {}
}

interface DeviceControl {
  fun setAVTransportURI(uri: String, title: String, callback: ServiceActionCallback<Unit>? = null)
  fun play(callback: ServiceActionCallback<Unit>? = null)
  fun pause(callback: ServiceActionCallback<Unit>? = null)
  fun stop(callback: ServiceActionCallback<Unit>? = null)
  fun seek(millSeconds: Long, callback: ServiceActionCallback<Unit>? = null)
  fun setVolume(volume: Int, callback: ServiceActionCallback<Unit>? = null)
  fun getVolume(callback: ServiceActionCallback<Int>?)
  fun getMediaInfo(callback: ServiceActionCallback<MediaInfo>?)
  fun getPositionInfo(callback: ServiceActionCallback<PositionInfo>?)
  fun getTransportInfo(callback: ServiceActionCallback<TransportInfo>?)
}

/** A renderer whose media lasts [mediaDurationSeconds] once a URI is set. */
class Renderer(private val mediaDurationSeconds: Long) : DeviceControl {
  var uri: String? = null
    private set
  var title: String? = null
    private set
  var state = TransportState.NO_MEDIA_PRESENT
    private set
  var volume = 50
    private set
  var positionMillis = 0L
    private set
  private var listener: OnDeviceControlListener? = null

  internal fun connect(device: Device<*, *, *>, listener: OnDeviceControlListener) {
    this.listener = listener
    listener.onConnected(device)
  }

  internal fun disconnect(device: Device<*, *, *>) {
    listener?.onDisconnected(device)
    listener = null
  }

  private fun changeState(newState: TransportState, callback: ServiceActionCallback<Unit>?) {
    if (uri == null) return callback?.onFailure("no media") ?: Unit
    state = newState
    listener?.onAvTransportStateChanged(newState)
    callback?.onSuccess(Unit)
  }

  override fun setAVTransportURI(uri: String, title: String, callback: ServiceActionCallback<Unit>?) {
    this.uri = uri
    this.title = title
    positionMillis = 0
    changeState(TransportState.STOPPED, callback)
  }

  override fun play(callback: ServiceActionCallback<Unit>?) = changeState(TransportState.PLAYING, callback)

  override fun pause(callback: ServiceActionCallback<Unit>?) = changeState(TransportState.PAUSED_PLAYBACK, callback)

  override fun stop(callback: ServiceActionCallback<Unit>?) {
    positionMillis = 0
    changeState(TransportState.STOPPED, callback)
  }

  override fun seek(millSeconds: Long, callback: ServiceActionCallback<Unit>?) {
    if (uri == null) return callback?.onFailure("no media") ?: Unit
    positionMillis = millSeconds.coerceIn(0, mediaDurationSeconds * 1000)
    callback?.onSuccess(Unit)
  }

  override fun setVolume(volume: Int, callback: ServiceActionCallback<Unit>?) {
    this.volume = volume.coerceIn(0, 100)
    listener?.onRendererVolumeChanged(this.volume)
    callback?.onSuccess(Unit)
  }

  override fun getVolume(callback: ServiceActionCallback<Int>?) {
    callback?.onSuccess(volume)
  }

  override fun getMediaInfo(callback: ServiceActionCallback<MediaInfo>?) {
    if (uri == null) callback?.onFailure("no media") else callback?.onSuccess(MediaInfo(mediaDurationSeconds.toString()))
  }

  override fun getPositionInfo(callback: ServiceActionCallback<PositionInfo>?) {
    val duration = if (uri == null) 0 else mediaDurationSeconds
    callback?.onSuccess(PositionInfo(duration, positionMillis / 1000))
  }

  override fun getTransportInfo(callback: ServiceActionCallback<TransportInfo>?) {
    callback?.onSuccess(TransportInfo(state))
  }
}
