/*
 * Stand-in for the UPnP library's device model (not served): the identity and details that a
 * device announces.
 */
package org.fourthline.cling.model.meta

import java.net.URI

class UDN(val identifierString: String)

class DeviceIdentity(val udn: UDN)

class ManufacturerDetails(val manufacturer: String?, val manufacturerURI: URI?)

class ModelDetails(val modelName: String?, val modelDescription: String?, val modelURI: URI?)

class DeviceDetails(
    val friendlyName: String?,
    val manufacturerDetails: ManufacturerDetails,
    val modelDetails: ModelDetails,
)

class Device<DI, D, S>(val identity: DeviceIdentity, val details: DeviceDetails)
