/*
 * Hosts a start-only Android service that promotes itself to the foreground with a notification.
 * On destroy it clears the shared running flag, then calls internalStop, whose first argument
 * follows _serviceRemoveNotifOnStop.
 */
package uts.sdk.modules.supGpslocation

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

open class GpsLocationService : Service() {
	/**
	 * A null return refuses every bind request.
	 */
	override fun onBind(_intent: Intent): IBinder? {
		return null
	}
	override fun onStartCommand(_intent: Intent?, _flags: Int, _startId: Int): Int {
		val context: Context = applicationContext!!
		val notification: Notification = buildNotification(context)
		// A service that can't run in the foreground stops itself; onDestroy then stops tracking.
		try {
			startForeground(NOTIF_ID.toInt(), notification)
		}
		 catch (e: Throwable) {
			stopSelf()
		}
		// START_STICKY asks Android to restart the service after the system kills it.
		return Service.START_STICKY
	}
	override fun onDestroy() {
		super.onDestroy()
		_serviceRunning = false
		if (_serviceRemoveNotifOnStop) {
			internalStop(true, true)
		} else {
			internalStop(false, true)
		}
	}
}
