/*
 * Registers the React root component named "evlaria" with an Android activity, whose delegate
 * renders it with Fabric when the new-architecture entry point reports it as enabled.
 */
package com.evlaria

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {

  // 与 JS 端 AppRegistry.registerComponent 注册的名称一致
  override fun getMainComponentName(): String = "evlaria"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, fabricEnabled)
}
