package uts.sdk.modules.supGpslocation

import android.content.Intent
import android.os.IBinder

/**
 * GpsLocationServiceByJs
 * 作用：Android 后台长期目标的 Service 宿主存根。
 * 继承 GpsLocationService 并预留 JS 调用入口。
 * 前台通知与 START_STICKY 由父类 GpsLocationService 实现。
 */
class GpsLocationServiceByJs : GpsLocationService() {
  /**
   * Each ByJs method only forwards to the inherited lifecycle method, passing the same arguments.
   */
  fun onBindByJs(_intent: Intent): IBinder? {
    return onBind(_intent)
  }
  fun onStartCommandByJs(_intent: Intent?, _flags: Int, _startId: Int): Int {
    return onStartCommand(_intent, _flags, _startId)
  }
  fun onDestroyByJs() {
    onDestroy()
  }
}
