package com.evlaria.reactpackage

import com.android.cast.dlna.dmc.control.ServiceActionCallback
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.fourthline.cling.support.model.PositionInfo

/**
 * Receives the renderer's position info: gives the module the track's duration, which seek needs,
 * and sends position and duration (whole seconds) to JS.
 */
open class PositionInfoCallback(
    private val module: DlnaCastModule,
    private val reactContext: ReactApplicationContext,
) : ServiceActionCallback<PositionInfo> {

  override fun onSuccess(data: PositionInfo) {
    module.durationMillSeconds = data.trackDurationSeconds * 1000
    val params = Arguments.createMap().also {
      it.putString("position", data.trackElapsedSeconds.toString())
      it.putString("duration", data.trackDurationSeconds.toString())
    }
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit("NativePositionInfoChanged", params)
  }

  override fun onFailure(errMsg: String) {}
}
