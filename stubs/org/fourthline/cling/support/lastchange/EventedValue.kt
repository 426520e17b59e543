/*
 * Stand-in for the UPnP library's evented state variable (not served).
 */
package org.fourthline.cling.support.lastchange

class EventedValue<T>(val value: T)
