/*
 * Installs an APK for the host app and remembers one APK path, keyed by an identity string, in
 * private shared preferences. install first tries the system viewer through a FileProvider URI.
 * Only if that throws does it fall back to a PackageInstaller session, whose result comes back as
 * a broadcast to a receiver registered just before commit. Progress reaches the single stored
 * callback as status strings such as pending, submitted, success, cancelled or failed, always
 * posted to the main thread.
 */
package uts.sdk.modules.alexAppUpgrade

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.provider.Settings

import androidx.core.content.FileProvider

import io.dcloud.uts.UTSAndroid

import java.io.File

/**
 * Native host-app APK installation flow.
 *
 * Installs a local APK through the system installer and remembers the
 * downloaded APK path so it can be reused for the same identity.
 */
object AlexUpgradeInstaller {
	private const val PREFS_NAME = "alex_app_upgrade";
	private const val KEY_APK_IDENTITY = "apk_identity";
	private const val KEY_APK_PATH = "apk_path";
	private const val INSTALL_ACTION_SUFFIX = ".alex.upgrade.INSTALL_RESULT";

	/**
	 * Callbacks run on this main-thread handler, whatever thread the install result arrives on.
	 */
	private val mainHandler = Handler(Looper.getMainLooper());
	/**
	 * Set while a session install is in flight, so that a failed confirmation launch can retry
	 * through the viewer.
	 */
	private var pendingApkPath : String? = null;
	private var resultCallback : ((String, String) -> Unit)? = null;
	private var resultReceiver : BroadcastReceiver? = null;

	private fun context() : Context? {
		return UTSAndroid.getAppContext();
	}

	/**
	 * The callback is captured when emit is called, so callers can clear resultCallback right
	 * after emitting and the posted status still arrives. With no callback the status is dropped,
	 * and exceptions from the callback are swallowed.
	 */
	private fun emit(status : String, message : String = "") : Unit {
		val cb = resultCallback;
		if (cb == null) return;
		mainHandler.post {
			try {
				cb(status, message);
			} catch (e : Throwable) {}
		};
	}

	/**
	 * Accepts only a non-empty regular file that the package manager can parse and whose package
	 * name equals the host app's; a parse error counts as invalid.
	 */
	fun isValidApk(path : String) : Boolean {
		val app = context();
		if (app == null) return false;
		val apk = File(path);
		if (!apk.isFile || apk.length() <= 0) return false;
		try {
			val arch = app.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
			return arch != null && arch.packageName == app.getPackageName();
		} catch (e : Throwable) {
			return false;
		}
	}

	/**
	 * Returns the stored path only when the identity matches and the file still validates.
	 * Otherwise it wipes the prefs and deletes the stored file: for example, with identity A
	 * stored, a call for B deletes A's APK and returns null.
	 */
	fun cachedApk(identity : String) : String? {
		val app = context();
		if (app == null) return null;
		val prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		val cachedIdentity = prefs.getString(KEY_APK_IDENTITY, "") ?: "";
		val cachedPath = prefs.getString(KEY_APK_PATH, "") ?: "";
		if (cachedIdentity == identity && cachedPath.length != 0 && isValidApk(cachedPath)) return cachedPath;
		clearCachedApk(true);
		return null;
	}

	/**
	 * Commits synchronously and returns the commit result; an empty identity or an invalid APK
	 * stores nothing.
	 */
	fun rememberApk(identity : String, path : String) : Boolean {
		if (identity.length == 0 || !isValidApk(path)) return false;
		val app = context();
		if (app == null) return false;
		return app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
			.edit()
			.putString(KEY_APK_IDENTITY, identity)
			.putString(KEY_APK_PATH, path)
			.commit();
	}

	/**
	 * clear() removes every key in this prefs file, not just the path and identity.
	 */
	fun clearCachedApk(deleteFile : Boolean) : Unit {
		val app = context();
		if (app == null) return;
		val prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (deleteFile) {
			val cachedPath = prefs.getString(KEY_APK_PATH, "") ?: "";
			if (cachedPath.length > 0) {
				try { File(cachedPath).delete(); } catch (e : Throwable) {}
			}
		}
		prefs.edit().clear().commit();
	}

	/**
	 * dispose clears the callback, so the callback is set after it. Each terminal early return
	 * nulls it again, but the permission path leaves it set until the posted settings launch
	 * finishes.
	 */
	fun install(path : String, callback : (String, String) -> Unit) : Unit {
		dispose();
		resultCallback = callback;
		val app = context();
		if (app == null) {
			emit("failed", "应用上下文不可用");
			resultCallback = null;
			return;
		}
		if (!isValidApk(path)) {
			clearCachedApk(true);
			emit("invalid", "安装包校验失败");
			resultCallback = null;
			return;
		}
		// The session path below runs only when building or launching the viewer intent throws.
		if (installViaSystemViewer(app, path)) {
			emit("pending", "已拉起系统安装界面");
			resultCallback = null;
			return;
		}
		if (!app.getPackageManager().canRequestPackageInstalls()) {
			emit("permissionRequired", "请先允许安装未知应用");
			openUnknownSourcesSettings(app);
			return;
		}
		var sessionId = -1;
		try {
			pendingApkPath = path;
			// Registering before commit means the result broadcast cannot arrive before anyone
			// listens.
			registerResultReceiver(app);
			val installer = app.getPackageManager().getPackageInstaller();
			val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
			params.setAppPackageName(app.getPackageName());
			if (Build.VERSION.SDK_INT >= 31) {
				params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
			}
			sessionId = installer.createSession(params);
			// use closes the session and both streams even if copying fails, and fsync flushes the
			// written bytes before commit.
			installer.openSession(sessionId).use { session ->
				File(path).inputStream().use { input ->
					session.openWrite("alex_upgrade_apk", 0, File(path).length()).use { output ->
						input.copyTo(output, 64 * 1024);
						session.fsync(output);
					};
				};
				val action = app.getPackageName() + INSTALL_ACTION_SUFFIX;
				val intent = Intent(action);
				intent.setPackage(app.getPackageName());
				// The installer adds status extras to this intent, so it must be mutable on API
				// 31+. Using sessionId as the request code keeps the PendingIntents of different
				// sessions apart.
				val flags = PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0);
				val pending = PendingIntent.getBroadcast(app, sessionId, intent, flags);
				session.commit(pending.getIntentSender());
			};
			// submitted only means commit returned; the outcome arrives later in
			// handleInstallResult.
			emit("submitted", "安装包已提交");
		} catch (error : Throwable) {
			emit("failed", "安装提交失败: " + (error.message ?: error.javaClass.getSimpleName()));
			unregisterResultReceiver(app);
			// A session that was created but not committed is dropped, so none is left behind.
			if (sessionId != -1) try { app.getPackageManager().getPackageInstaller().abandonSession(sessionId); } catch (e : Throwable) {}
		}
	}

	fun dispose() : Unit {
		val app = context();
		if (app != null) unregisterResultReceiver(app);
		else { resultReceiver = null; resultCallback = null; }
	}

	/**
	 * Returns true once an activity start succeeds, preferring a live uni activity. If no provider
	 * matches this authority, getUriForFile throws and the caller falls back to a session.
	 */
	private fun installViaSystemViewer(app : Context, path : String) : Boolean {
		try {
			val apk = File(path);
			val apkUri = FileProvider.getUriForFile(app, app.getPackageName() + ".alexUpgrade.provider", apk);
			val intent = Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			val activity = UTSAndroid.getUniActivity();
			if (activity != null && !activity.isFinishing && !activity.isDestroyed) activity.startActivity(intent);
			else app.startActivity(intent);
			return true;
		} catch (e : Throwable) {
			return false;
		}
	}
	/**
	 * The posted launch clears the callback afterwards, whether or not the settings screen opened.
	 */
	private fun openUnknownSourcesSettings(app : Context) : Unit {
	mainHandler.post {
		try {
			val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
			intent.setData(Uri.parse("package:" + app.getPackageName()));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			app.startActivity(intent);
		} catch (e : Throwable) {
			emit("failed", "无法打开安装未知应用设置");
		} finally {
			resultCallback = null;
		}
	};
}
	private fun registerResultReceiver(app : Context) : Unit {
		val receiver = object : BroadcastReceiver() {
			override fun onReceive(receiveContext : Context, intent : Intent) : Unit {
				handleInstallResult(receiveContext, intent);
			}
		};
		val action = app.getPackageName() + INSTALL_ACTION_SUFFIX;
		val filter = IntentFilter(action);
		// On API 33+ the receiver is not exported; the PendingIntent broadcast still reaches it
		// because it is sent as this app.
		if (Build.VERSION.SDK_INT >= 33) {
			app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			app.registerReceiver(receiver, filter);
		}
		resultReceiver = receiver;
	}

	/**
	 * The field is nulled before unregistering, so a repeat call does nothing; the callback is
	 * dropped too.
	 */
	private fun unregisterResultReceiver(app : Context) : Unit {
		val receiver = resultReceiver;
		resultReceiver = null;
		if (receiver != null) {
			try { app.unregisterReceiver(receiver); } catch (e : Throwable) {}
		}
		resultCallback = null;
	}

	private fun handleInstallResult(app : Context, intent : Intent) : Unit {
		// A missing status extra is treated as a plain failure.
		val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
		val statusMessage = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "";
		if (status == PackageInstaller.STATUS_SUCCESS) {
			emit("success", "安装成功");
			clearCachedApk(true);
			unregisterResultReceiver(app);
			return;
		}
		// After the confirmation screen launches, the receiver stays registered so that the final
		// status broadcast is still handled.
		if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
			val confirm = if (Build.VERSION.SDK_INT >= 33)
				intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
			else
				intent.getParcelableExtra<Parcelable>(Intent.EXTRA_INTENT) as? Intent;
			if (confirm == null) {
				emit("failed", "系统未返回安装确认界面");
				unregisterResultReceiver(app);
				return;
			}
			try {
				val activity = UTSAndroid.getUniActivity();
				if (activity != null && !activity.isFinishing && !activity.isDestroyed) activity.startActivity(confirm);
				else {
					confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					app.startActivity(confirm);
				}
				emit("pending", "正在等待安装确认");
				return;
			} catch (error : Throwable) {
				// If the confirmation screen cannot start, the pending APK is reopened through the
				// viewer instead.
				val path = pendingApkPath;
				if (path != null && installViaSystemViewer(app, path)) emit("pending", "已改用系统安装器打开");
				else emit("failed", "无法打开系统安装界面: " + (error.message ?: error.javaClass.getSimpleName()));
				unregisterResultReceiver(app);
				return;
			}
		}
		val cancelled = status == PackageInstaller.STATUS_FAILURE_ABORTED;
		// Aborted maps to cancelled. Invalid, conflict and incompatible failures also delete the
		// cached APK, while other failures keep it.
		if (status == PackageInstaller.STATUS_FAILURE_INVALID || status == PackageInstaller.STATUS_FAILURE_CONFLICT || status == PackageInstaller.STATUS_FAILURE_INCOMPATIBLE) {
			clearCachedApk(true);
		}
		// With no system message, the numeric status is shown instead, e.g. STATUS_FAILURE yields
		// a message ending in (1).
		emit(if (cancelled) "cancelled" else "failed", if (cancelled) "安装已取消" else (if (statusMessage.length == 0) "系统安装失败(" + status + ")" else statusMessage));
		unregisterResultReceiver(app);
	}
}
