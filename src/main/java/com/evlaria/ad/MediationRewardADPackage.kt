package com.evlaria.ad

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext

/** A package that MainApplication registers; no module or view of it is part of this repository. */
class MediationRewardADPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext) = emptyList<Nothing>()
  override fun createViewManagers(reactContext: ReactApplicationContext) = emptyList<Nothing>()
}
