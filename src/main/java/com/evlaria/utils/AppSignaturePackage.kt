package com.evlaria.utils

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext

/** A package that MainApplication registers; no module or view of it is part of this repository. */
class AppSignaturePackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext) = emptyList<Nothing>()
  override fun createViewManagers(reactContext: ReactApplicationContext) = emptyList<Nothing>()
}
