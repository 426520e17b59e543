/*
 * Starts the React Native app process and builds its React host. onCreate initializes SoLoader,
 * loads the new-architecture entry point, starts the preload data fetch, then initializes
 * UMConfigure and ATSDKUtil in that order. The host adds four app packages to the autolinked list.
 * It loads a JS bundle from the app's files directory for the current versionName when that file
 * exists, and otherwise uses the default bundle.
 */
package com.evlaria

import android.app.Application
import android.content.res.Resources
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.umeng.commonsdk.UMConfigure
import com.evlaria.ad.ATSDKUtil
import com.evlaria.ad.CustomPackage
import com.evlaria.ad.MediationRewardADPackage
import com.evlaria.manager.PreloadDataManager
import com.evlaria.reactpackage.AppReactPackage
import com.evlaria.utils.AppSignaturePackage
import java.io.File

class MainApplication : Application(), ReactApplication {

  // 重写 reactNativeHost 属性
  override val reactNativeHost: ReactNativeHost = object : DefaultReactNativeHost(this@MainApplication) {
    override fun getPackages(): MutableList<ReactPackage> {
      // PackageList supplies the autolinked packages, and the app's own packages are added after
      // them.
      val packages = PackageList(this).packages
      packages.add(AppReactPackage())
      packages.add(MediationRewardADPackage())
      packages.add(CustomPackage())
      packages.add(AppSignaturePackage())
      return packages
    }

    override fun getJSMainModuleName() = "index"

    override fun getJSBundleFile(): String? {
      // 获取外部JS包路径
      val externalBundlePath = getJSBundlePath()
      // A null path means no stored bundle exists for this version, so the default bundle location
      // from super is used.
      return externalBundlePath ?: super.getJSBundleFile()
    }

    override val isNewArchEnabled: Boolean
      get() = true
    override val isHermesEnabled: Boolean
      get() = true

    override fun getUseDeveloperSupport(): Boolean = false
  }

  /**
   * 初始化友盟配置
   */
  private fun initUMengConfig() {
    try {
      // 获取测试版
      val isTest = resources.getString(R.string.umeng_test_key)
      // 友盟 AppKey
      val umeng_appKey = resources.getString(R.string.umeng_product_key)
      // 渠道名称
      val umeng_channel = resources.getString(R.string.umeng_channel)
      // 初始化友盟; 页面统计采集模式为手动，不去设置页面采集方式
      UMConfigure.preInit(this, umeng_appKey, umeng_channel)
      // 正式初始化友盟
      UMConfigure.init(this, umeng_appKey, umeng_channel, UMConfigure.DEVICE_TYPE_PHONE, "")

    } catch (e: Resources.NotFoundException) {
      // Only a missing string resource is caught, which skips both preInit and init, while any
      // other exception still leaves onCreate.
      e.printStackTrace()
    }
  }

  //初始化广告SDK
  private fun initTKSDK() {
    ATSDKUtil.initSDK(applicationContext)
  }

  override val reactHost: ReactHost
    get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    // SoLoader must be ready before the native new-architecture entry point is loaded on the next
    // line.
    SoLoader.init(this, OpenSourceMergedSoMapping)
    DefaultNewArchitectureEntryPoint.load()
    PreloadDataManager.getInstance(applicationContext).fetchPreloadData()
    // 初始化友盟
    initUMengConfig()
    // 广告SDK初始化
    initTKSDK()
  }

  internal fun getJSBundlePath(): String? {
    // 获取应用版本号
    val appVersion = packageManager.getPackageInfo(packageName, 0).versionName

    // 使用应用私有目录
    val jsBundleDir = applicationContext.filesDir
    // For example, versionName 1.2.0 gives filesDir/js_bundle_assets_1.2.0/index.android.bundle,
    // so after an app update a bundle stored for an older version is no longer picked.
    val jsBundlePath = jsBundleDir.absolutePath + File.separator + "js_bundle_assets_$appVersion" + File.separator + "index.android.bundle"

    // 检查文件是否存在
    val jsBundleFile = File(jsBundlePath)
    // Only the file's existence is checked here.
    return if (jsBundleFile.exists()) jsBundlePath else null
  }
}
