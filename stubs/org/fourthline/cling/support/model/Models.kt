/*
 * Stand-in for the UPnP library's AV transport model (not served).
 */
package org.fourthline.cling.support.model

enum class TransportState { STOPPED, PLAYING, TRANSITIONING, PAUSED_PLAYBACK, NO_MEDIA_PRESENT }

class TransportInfo(val currentTransportState: TransportState)

class MediaInfo(val mediaDuration: String)

class PositionInfo(val trackDurationSeconds: Long, val trackElapsedSeconds: Long)
