package uts.sdk.modules.supGpslocation

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

open class GpsLocationService : Service() {
	override fun onBind(_intent: Intent): IBinder? {
		return null
	}
	override fun onStartCommand(_intent: Intent?, _flags: Int, _startId: Int): Int {
		val context: Context = applicationContext!!
		val notification: Notification = buildNotification(context)
		// Any failure from startForeground is swallowed, and the service still returns
		// START_STICKY.
		try {
			startForeground(NOTIF_ID.toInt(), notification)
		}
		 catch (e: Throwable) {
		}
		// START_STICKY lets the system recreate the service after it is killed, and it may then
		// pass a null intent.
		return Service.START_STICKY
	}
	override fun onDestroy() {
		super.onDestroy()
		// This flag is cleared before internalStop runs.
		_serviceRunning = false
		if (_serviceRemoveNotifOnStop) {
			internalStop(true, true)
		} else {
			internalStop(false, true)
		}
	}
}
