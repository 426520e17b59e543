/*
 * Stand-in for the DLNA cast library (not served; what it drives is a device). Its "network" is
 * in memory: a run puts renderers on it with addDevice, and search reports what is there.
 */
package com.android.cast.dlna.dmc

import android.content.Context
import com.android.cast.dlna.dmc.control.DeviceControl
import com.android.cast.dlna.dmc.control.OnDeviceControlListener
import com.android.cast.dlna.dmc.control.Renderer
import org.fourthline.cling.model.meta.Device

interface OnDeviceRegistryListener {
  fun onDeviceAdded(device: Device<*, *, *>) {}
  fun onDeviceRemoved(device: Device<*, *, *>) {}
}

/** The local HTTP server through which a renderer fetches files of this phone. */
class LocalServer(val baseUrl: String) {
  var running = false
}

object DLNACastManager {
  private val network = LinkedHashMap<Device<*, *, *>, Renderer>()
  private val listeners = mutableListOf<OnDeviceRegistryListener>()
  private val localServer = LocalServer("http://127.0.0.1:8192")
  var boundContext: Context? = null
    private set

  fun bindCastService(context: Context) {
    boundContext = context
  }

  fun unbindCastService(context: Context) {
    boundContext = null
  }

  fun registerDeviceListener(listener: OnDeviceRegistryListener) {
    if (listener !in listeners) listeners.add(listener)
  }

  /** Reports every device present on the network to the registered listeners. */
  fun search() {
    for (device in network.keys.toList()) listeners.forEach { it.onDeviceAdded(device) }
  }

  fun addDevice(device: Device<*, *, *>, renderer: Renderer) {
    network[device] = renderer
    listeners.forEach { it.onDeviceAdded(device) }
  }

  fun removeDevice(device: Device<*, *, *>) {
    network.remove(device)?.disconnect(device)
    listeners.forEach { it.onDeviceRemoved(device) }
  }

  fun connectDevice(device: Device<*, *, *>, listener: OnDeviceControlListener): DeviceControl? {
    val renderer = network[device] ?: return null
    renderer.connect(device, listener)
    return renderer
  }

  fun disconnectDevice(device: Device<*, *, *>) {
    network[device]?.disconnect(device)
  }

  fun getLocalServer(): LocalServer? = localServer

  fun startLocalHttpServer() {
    localServer.running = true
  }

  fun stopLocalHttpServer() {
    localServer.running = false
  }
}
