/*
 * Connects a DLNA casting library to React Native so that JavaScript can bind the cast service,
 * search for renderers, connect to one by UDN, send a media URI and control playback and volume.
 * Registry callbacks keep an in-memory list of discovered devices and emit
 * NativeDlanDeviceListChanged, and JavaScript then reads the list with getDlnaDevices. Connecting
 * stores a DeviceControl that every playback, volume and seek call goes through. A one-second
 * poller starts once a URI is accepted and stops on stop or disconnect, and state and volume
 * changes reach JavaScript as device events. The expected order is bindService, refreshDevices,
 * connectDlnaDevice, setVideoPlayUri, then the playback calls.
 */
package com.evlaria.reactpackage

import android.util.Log

import com.android.cast.dlna.dmc.DLNACastManager
import com.android.cast.dlna.dmc.OnDeviceRegistryListener
import com.android.cast.dlna.dmc.control.DeviceControl
import com.android.cast.dlna.dmc.control.OnDeviceControlListener
import com.android.cast.dlna.dmc.control.ServiceActionCallback
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import org.fourthline.cling.model.meta.Device
import org.fourthline.cling.support.lastchange.EventedValue
import org.fourthline.cling.support.model.MediaInfo
import org.fourthline.cling.support.model.TransportInfo
import org.fourthline.cling.support.model.TransportState

/**
 * Implements the registry listener so that it gets device add and remove callbacks; bindService
 * and refreshDevices register this module with the manager.
 */
class DlnaCastModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext),
    OnDeviceRegistryListener {

    /**
     * Declared lateinit, but init assigns it right away, so it is set before any bridge method can
     * run.
     */
    private lateinit var dlnaManager: DLNACastManager
    private var context: ReactApplicationContext

    /**
     * Filled by onDeviceAdded with no duplicates. connectDlnaDevice and disconnectDlnaDevice look
     * devices up here by UDN, and getDlnaDevices serialises it.
     */
    private val deviceList = arrayListOf<Device<*, *, *>>()
    /**
     * UDN of the device picked in connectDlnaDevice. It is stored before the connection finishes,
     * cleared on disconnect, and sent as deviceId in state events.
     */
    private var connectedDeviceId: String? = null
    /**
     * Null means no connection. Most playback calls use safe calls on it, so without a connection
     * they do nothing.
     */
    private var deviceControl: DeviceControl? = null
    private var listener: OnDeviceControlListener? = null
    /**
     * Last known transport state, written by the poller and by renderer events. togglePlayState
     * reads it, and because it starts as NO_MEDIA_PRESENT the first toggle sends play.
     */
    private var currentState: TransportState = TransportState.NO_MEDIA_PRESENT
    /**
     * Never assigned in this class. While it stays 0, seek ignores every request.
     */
    internal var durationMillSeconds: Long = 0

    // Polls the connected renderer every second for position and transport state
    private val positionHandler = CircleMessageHandler(1000) {
        // Each tick sends two asynchronous requests; the position callback is given this module
        // and the context. When deviceControl is null the tick does nothing.
        deviceControl?.getPositionInfo(object : PositionInfoCallback(this, reactContext) {})
        deviceControl?.getTransportInfo(object : ServiceActionCallback<TransportInfo> {
            override fun onSuccess(data: TransportInfo) {
                // Storing the polled state keeps togglePlayState accurate even when the renderer
                // sends no events.
                currentState = data.currentTransportState
                val params = Arguments.createMap().also {
                    it.putString("state", currentState.name)
                    it.putString("deviceId", connectedDeviceId)
                }

                reactContext?.getJSModule(
                    DeviceEventManagerModule.RCTDeviceEventEmitter::class.java
                )?.emit("NativeAvTransportStateChanged", params)
            }

            // Failures are ignored; the next tick asks again.
            override fun onFailure(errMsg: String) {

            }
        })
    }

    private fun getPlayingMediaInfo() {
        deviceControl?.getMediaInfo(object : ServiceActionCallback<MediaInfo> {
            override fun onSuccess(data: MediaInfo) {
                val params = Arguments.createMap().also {
                    it.putString("duration", data.mediaDuration)
                }

                reactApplicationContext?.getJSModule(
                    DeviceEventManagerModule.RCTDeviceEventEmitter::class.java
                )?.emit("NativeMediaInfoChanged", params)
            }

            override fun onFailure(errMsg: String) {
                val params = Arguments.createMap().also {
                    it.putString("duration", "0")
                }

                reactApplicationContext?.getJSModule(
                    DeviceEventManagerModule.RCTDeviceEventEmitter::class.java
                )?.emit("NativeMediaInfoChanged", params)
            }
        })
    }

    init {
        // The constructor's context is kept in its own field, separate from the base class's
        // reactApplicationContext that most emits here use.
        context = reactContext
        dlnaManager = DLNACastManager
    }

    /**
     * JavaScript finds the module under this name, not under the class name.
     */
    override fun getName() = "DlnaModule"

    @ReactMethod
    fun bindService(promise: Promise) {
        currentActivity?.let {
            it.runOnUiThread(Runnable {
                dlnaManager.bindCastService(it)
                dlnaManager.registerDeviceListener(this)
            })
        }
        promise.resolve(true)
    }

    @ReactMethod
    fun unbindService(promise: Promise) {
        currentActivity?.let {
            // Unlike bindService, this runs on the calling thread. It resolves false only when
            // there is no current activity.
            dlnaManager.unbindCastService(it)
            promise.resolve(true)
        } ?: promise.resolve(false)
    }

    @ReactMethod
    fun refreshDevices(promise: Promise) {
        // Registering here as well lets a search report to this module even if bindService was
        // never called.
        dlnaManager.registerDeviceListener(this)
        dlnaManager.search()
        // Resolves once the search has started; the devices arrive as NativeDlanDeviceListChanged.
        promise.resolve(true)
    }

    @ReactMethod
    fun getDlnaDevices(promise: Promise) {
        // Converted at call time, so the result is an empty array until some device is added.
        promise.resolve(convertDeviceListToRNList(deviceList))
    }

    @ReactMethod
    fun getLocalServerBaseUrl(promise: Promise) {
        // Resolves null until the local server exists; setVideoPlayUri starts it.
        promise.resolve(dlnaManager.getLocalServer()?.baseUrl)
    }

    @ReactMethod
    fun connectDlnaDevice(deviceId: String, promise: Promise) {
        // The id must be a UDN string as sent in the "id" field by convertDeviceToRNMap. An
        // unknown id leaves the connection state unchanged and resolves false.
        deviceList.find {
            it.identity.udn.identifierString == deviceId
        }?.let {
            // The id is set before onConnected fires, so state events sent during the connection
            // already carry it. The promise resolves true on onConnected and false on
            // onDisconnected.
            connectedDeviceId = deviceId
            deviceControl = dlnaManager.connectDevice(it, object : OnDeviceControlListener {
                override fun onEventChanged(state: EventedValue<*>) {
                    super.onEventChanged(state)
                }

                override fun onConnected(device: Device<*, *, *>) {
                    promise.resolve(true)
                }

                override fun onDisconnected(device: Device<*, *, *>) {
                    promise.resolve(false)
                }

                // Pushes renderer-reported state at once instead of waiting for the next poll.
                override fun onAvTransportStateChanged(state: TransportState) {
                    currentState = state
                    val params = Arguments.createMap().also {
                        it.putString("state", state.name)
                        it.putString("deviceId", connectedDeviceId)
                    }

                    reactApplicationContext.getJSModule(
                        DeviceEventManagerModule.RCTDeviceEventEmitter::class.java
                    ).emit("NativeAvTransportStateChanged", params)
                }

                override fun onRendererVolumeChanged(volume: Int) {
                    val params = Arguments.createMap()
                    // The volume is sent as a string, for example 35 becomes "35".
                    params.putString("newVolume", volume.toString())
                    reactApplicationContext?.getJSModule(
                        DeviceEventManagerModule.RCTDeviceEventEmitter::class.java
                    )?.emit("CastTVVolumeUpdate", params)
                }

                override fun onRendererVolumeMuteChanged(mute: Boolean) {
                }
            })
        } ?: promise.resolve(false)
    }

    @ReactMethod
    fun disconnectDlnaDevice(promise: Promise) {
        // Matches the stored UDN. When no device is connected, the null id matches nothing,
        // nothing changes and the promise resolves false.
        deviceList.firstOrNull {
            it.identity.udn.identifierString == connectedDeviceId
        }?.let {
            // Clearing the id and the control makes later playback calls do nothing. The local
            // HTTP server keeps running; only stopVideoPlay stops it.
            dlnaManager.disconnectDevice(it)
            connectedDeviceId = null
            deviceControl = null
            positionHandler.stop()
            promise.resolve(true)
        } ?: promise.resolve(false)
    }

    @ReactMethod
    fun setVideoPlayUri(url: String, title: String, promise: Promise) {
        // Without a connection it resolves false before the local server is started.
        deviceControl ?: return promise.resolve(false)
        dlnaManager.startLocalHttpServer()
        // Any URL starting with "http", https included, is used as is. Any other URL is treated as
        // a path on the local server, so "/movies/a.mp4" is appended to its baseUrl.
        val playUri = if (url.startsWith("http")) url
        else {
            dlnaManager.getLocalServer()?.baseUrl + url
        }
        deviceControl?.setAVTransportURI(
            playUri,
            title,
            object : ServiceActionCallback<Unit> {
                override fun onSuccess(data: Unit) {
                    // Polling starts only after the renderer has accepted the URI.
                    positionHandler.start()
                    promise.resolve(true)

                }

                override fun onFailure(errorMsg: String) {
                    promise.resolve(false)
                }
            })
    }

    @ReactMethod
    fun stopVideoPlay(promise: Promise) {
        deviceControl ?: promise.resolve(false)
        deviceControl?.stop(object : ServiceActionCallback<Unit> {
            override fun onSuccess(data: Unit) {
                promise.resolve(true)
                // The local server and the polling stop only after the renderer confirms the stop.
                dlnaManager.stopLocalHttpServer()
                positionHandler.stop()
            }

            override fun onFailure(errorMsg: String) {
                promise.resolve(false)
            }

        })
    }

    @ReactMethod
    fun togglePlayState() {
        // Only PLAYING leads to pause. Every other state, such as PAUSED_PLAYBACK, STOPPED or
        // NO_MEDIA_PRESENT, sends play.
        when (currentState) {
            TransportState.PLAYING -> {
                deviceControl?.pause()
            }
            else -> {
                deviceControl?.play()
            }
        }
    }

    @ReactMethod
    fun setPlayState(play: Boolean) {
        // No promise is involved; the outcome shows up only through later state events.
        when (play) {
            true -> {
                deviceControl?.play()
            }
            else -> {
                deviceControl?.pause()
            }
        }
    }

    @ReactMethod
    fun seek(seconds: String) {
        if (durationMillSeconds > 0) {
            // The seconds arrive as a string, so "90" becomes 90000 ms. A non-numeric string makes
            // toLong throw.
            deviceControl?.seek(seconds.toLong() * 1000)
        }
    }

    @ReactMethod
    fun getVolume(promise: Promise) {
        deviceControl?.getVolume(object : ServiceActionCallback<Int> {
            override fun onSuccess(data: Int) {
                promise.resolve(data)
            }

            override fun onFailure(errorMsg: String) {
                // Rejects with code "-1" and the library's error message.
                promise.reject("-1", errorMsg)
            }

        })
    }

    @ReactMethod
    fun setVolume(volumeNum: String) {
        // "50" is sent as 50, and a non-numeric string makes toInt throw. The outcome is only
        // logged.
        deviceControl?.setVolume(
            volumeNum.toInt(),
            object : ServiceActionCallback<Unit> {
                override fun onSuccess(data: Unit) {
                    Log.d("set volume success", data.toString())
                }

                override fun onFailure(errorMsg: String) {
                    Log.e("set volume fail", errorMsg)
                }
            })
    }

    @ReactMethod
    fun nofifyDlnaDeviceListChanged() {
        // The event has no payload; listeners must call getDlnaDevices to read the new list.
        reactApplicationContext.getJSModule(
            DeviceEventManagerModule.RCTDeviceEventEmitter::class.java
        ).emit("NativeDlanDeviceListChanged", null)
    }

    override fun onDeviceAdded(device: Device<*, *, *>) {
        // Checking with contains keeps a device that is reported again from being listed twice.
        if (!deviceList.contains(device)) {
            deviceList.add(device)
        }
        nofifyDlnaDeviceListChanged()
    }

    override fun onDeviceRemoved(device: Device<*, *, *>) {
        // Both add and remove notify JavaScript, even when the list did not change.
        if (deviceList.contains(device)) {
            deviceList.remove(device)
        }
        nofifyDlnaDeviceListChanged()
    }


    private fun convertDeviceToRNMap(device: Device<*, *, *>): WritableMap {
        // Every value is written as a string; the "id" field is the UDN that connectDlnaDevice
        // expects.
        return Arguments.createMap().apply {
            val udn = device.identity.udn.identifierString
            val name = device.details.friendlyName
            putString("id", udn)
            putString("name", name)
            putString(
                "manufacturer",
                device.details.manufacturerDetails.manufacturer,
            )
            putString(
                "manufacturerURI",
                device.details.manufacturerDetails.manufacturerURI.toString(),
            )
            putString(
                "modelName",
                device.details.modelDetails.modelName,
            )
            putString(
                "modelDesc",
                device.details.modelDetails.modelDescription
            )
            putString(
                "modelURI",
                device.details.modelDetails.modelURI.toString(),
            )
        }
    }

    private fun convertDeviceListToRNList(deviceList: List<Device<*, *, *>>): WritableArray {
        // The output keeps the order of deviceList, which is the order in which devices were
        // discovered.
        return Arguments.createArray().also {
            for (device in deviceList) {
                it.pushMap(convertDeviceToRNMap(device))
            }
        }
    }
}
