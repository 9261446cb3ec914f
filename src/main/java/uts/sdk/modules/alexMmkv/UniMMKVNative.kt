/*
 * Wraps MMKV key-value storage in a singleton with synchronous and asynchronous accessors, each
 * addressed by a store id and an optional encryption key. Store operations initialize MMKV lazily
 * through ensureInit, open the named store in single-process mode through store, and turn any
 * failure into the caller's default or false. Async methods run on a single-thread executor per id
 * from queue, so work on one id runs in submission order. Each async method builds a JSON string
 * through result and posts it to the main thread. Async writes are first checked by canWrite
 * against optional per-value and per-store byte limits.
 */
package uts.sdk.modules.alexMmkv

import android.os.Handler
import android.os.Looper

import com.tencent.mmkv.MMKV

import io.dcloud.uts.UTSAndroid

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

import org.json.JSONArray
import org.json.JSONObject

object UniMMKVNative {

	/**
	 * Result callbacks are delivered on the main looper.
	 */
	private val mainHandler = Handler(Looper.getMainLooper())
	/**
	 * Holds one executor per non-blank id; entries are added with putIfAbsent, so concurrent first
	 * calls for the same id end up sharing one executor.
	 */
	private val queues = ConcurrentHashMap<String, ExecutorService>()
	/**
	 * Set only after MMKV.initialize succeeds, so a failed attempt is retried by the next call;
	 * once it is true, any later rootDir argument is ignored.
	 */
	private var initialized = false
	private val utf8 = Charsets.UTF_8

	/**
	 * A null or empty rootDir uses MMKV's default directory. Returns false, leaving the flag
	 * unset, when there is no app context or initialize throws.
	 */
	fun initMMKV(rootDir: String?): Boolean {
		if (initialized) {
			return true
		}
		val appContext = UTSAndroid.getAppContext() ?: return false
		try {
			if (rootDir == null || rootDir.isEmpty()) {
				MMKV.initialize(appContext)
			} else {
				MMKV.initialize(appContext, rootDir)
			}
			initialized = true
			return true
		} catch (e: Throwable) {
			return false
		}
	}

	/**
	 * Falls back to the default directory, so a custom root passed to initMMKV after any store
	 * operation has no effect.
	 */
	private fun ensureInit(): Boolean {
		if (initialized) {
			return true
		}
		return initMMKV(null)
	}

	/**
	 * Blank ids such as "  " count as missing, while realCryptKey below treats only an empty
	 * string as missing.
	 */
	private fun realId(id: String?): String? {
		if (id == null || id.isBlank()) {
			return null
		}
		return id
	}

	private fun realCryptKey(cryptKey: String?): String? {
		if (cryptKey == null || cryptKey.isEmpty()) {
			return null
		}
		return cryptKey
	}

	/**
	 * Returns null when initialization fails, the id is missing, or opening throws; without a
	 * crypt key the store is opened unencrypted.
	 */
	private fun store(id: String?, cryptKey: String?): MMKV? {
		if (!ensureInit()) {
			return null
		}
		try {
			val realID = realId(id) ?: return null
			val key = realCryptKey(cryptKey)
			if (key == null) {
				return MMKV.mmkvWithID(realID, MMKV.SINGLE_PROCESS_MODE)
			}
			return MMKV.mmkvWithID(realID, MMKV.SINGLE_PROCESS_MODE, key)
		} catch (e: Throwable) {
			return null
		}
	}

	/**
	 * Two threads may race past the null check and both build an executor; putIfAbsent keeps the
	 * first one and the other is dropped before any task is executed on it.
	 */
	private fun queue(id: String?): ExecutorService? {
		val realID = realId(id) ?: return null
		var executor = queues[realID]
		if (executor == null) {
			executor = Executors.newSingleThreadExecutor(object : java.util.concurrent.ThreadFactory {
				override fun newThread(runnable: Runnable): Thread {
					// Thread names carry a counter shared across all ids and starting at 1. Daemon
					// threads do not keep the process alive, and priority 4 sits just below
					// Thread.NORM_PRIORITY.
					val thread = Thread(runnable, "alex-mmkv-${realID}-${threadSeq.incrementAndGet()}")
					thread.setDaemon(true)
					thread.setPriority(4)
					return thread
				}
			})
			val old = queues.putIfAbsent(realID, executor)
			if (old != null) {
				executor = old
			}
		}
		return executor
	}

	/**
	 * Declared after queue but initialized with the object, before any method can run.
	 */
	private val threadSeq = AtomicInteger(0)

	/**
	 * A null store reports zero for every count.
	 */
	private fun statsObject(kv: MMKV?, mmapID: String?): JSONObject {
		val obj = JSONObject()
		obj.put("id", mmapID)
		obj.put("keyCount", kv?.count() ?: 0L)
		obj.put("totalSize", kv?.totalSize() ?: 0L)
		obj.put("actualSize", kv?.actualSize() ?: 0L)
		return obj
	}

	/**
	 * errCode and errMsg default from ok, so most callers pass only ok, id and key.
	 */
	private fun result(
		ok: Boolean,
		id: String?,
		key: String? = null,
		errCode: Int = if (ok) 0 else 500,
		errMsg: String = if (ok) "mmkv:ok" else "mmkv:fail",
		value: Any? = null,
		keys: Array<String>? = null,
		stats: JSONObject? = null
	): String {
		try {
			val obj = JSONObject()
			obj.put("ok", ok)
			obj.put("id", realId(id) ?: "")
			if (key != null) {
				obj.put("key", key)
			}
			obj.put("errCode", errCode)
			obj.put("errMsg", errMsg)
			// JSONObject.put with a null value would remove the key, so a successful keyed read of
			// a missing value writes JSONObject.NULL instead, e.g.
			// {"ok":true,"id":"a","key":"k","errCode":0,"errMsg":"mmkv:ok","value":null}.
			if (value != null) {
				obj.put("value", value)
			} else if (ok && key != null) {
				obj.put("value", JSONObject.NULL)
			}
			if (keys != null) {
				val arr = JSONArray()
				for (item in keys) {
					arr.put(item)
				}
				obj.put("keys", arr)
			}
			if (stats != null) {
				obj.put("stats", stats)
			}
			return obj.toString()
		} catch (e: Throwable) {
			// Fixed fallback so the caller still receives parseable JSON when building the object
			// throws.
			return "{\"ok\":false,\"id\":\"\",\"errCode\":500,\"errMsg\":\"mmkv:json build failed\"}"
		}
	}

	/**
	 * A null callback drops the result; exceptions thrown by the callback are swallowed so they do
	 * not propagate out of the main-thread message.
	 */
	private fun post(callback: ((String) -> Unit)?, raw: String) {
		if (callback == null) {
			return
		}
		mainHandler.post {
			try {
				callback(raw)
			} catch (e: Throwable) {
			}
		}
	}

	/**
	 * A missing id is reported at once as 400 without touching any executor; an exception from
	 * block becomes a 500 result, so the callback is still invoked.
	 */
	private fun submit(id: String?, callback: ((String) -> Unit)?, block: () -> String) {
		val executor = queue(id)
		if (executor == null) {
			post(callback, result(false, id, null, 400, "mmkv:store.id is required"))
			return
		}
		executor.execute {
			val raw = try {
				block()
			} catch (e: Throwable) {
				result(false, id, null, 500, "mmkv:native exception")
			}
			post(callback, raw)
		}
	}

	/**
	 * Null becomes 0, which canWrite reads as "no limit"; fractions are truncated, so 1.9 becomes
	 * 1.
	 */
	private fun numberToLong(value: Number?): Long {
		return value?.toLong() ?: 0L
	}

	// Returns an error result when the write is not allowed, or null when it may proceed.
	private fun canWrite(kv: MMKV, id: String?, key: String, valueBytes: Long, maxValueBytes: Number?, maxTotalBytes: Number?): String? {
		if (key.isEmpty()) {
			return result(false, id, key, 400, "mmkv:key is required")
		}
		// Limits of zero or below disable their check.
		val maxValue = numberToLong(maxValueBytes)
		if (maxValue > 0L && valueBytes > maxValue) {
			return result(false, id, key, 413, "mmkv:value too large")
		}
		val maxTotal = numberToLong(maxTotalBytes)
		// totalSize is the store's file size, so trim is tried before rejecting. Example: maxTotal
		// 4096, totalSize 4000, valueBytes 200 gives 4200 > 4096, so the store is trimmed; if it
		// is still over, 507 is returned with current stats.
		if (maxTotal > 0L && kv.totalSize() + valueBytes > maxTotal) {
			kv.trim()
			if (kv.totalSize() + valueBytes > maxTotal) {
				return result(false, id, key, 507, "mmkv:namespace quota exceeded", stats = statsObject(kv, realId(id) ?: ""))
			}
		}
		return null
	}

	/**
	 * Returns an empty string when the native call throws.
	 */
	fun version(): String {
		try {
			return MMKV.version()
		} catch (e: Throwable) {
			return ""
		}
	}

	/**
	 * The empty-key check runs before the store is opened; the result is encode's own success
	 * flag.
	 */
	fun setString(key: String, value: String, id: String?, cryptKey: String?): Boolean {
		if (key.isEmpty()) return false
		try {
			val kv = store(id, cryptKey)
			return kv?.encode(key, value) ?: false
		} catch (e: Throwable) {
			return false
		}
	}

	fun getString(key: String, defaultValue: String?, id: String?, cryptKey: String?): String? {
		if (key.isEmpty()) return defaultValue
		try {
			val kv = store(id, cryptKey)
			// decodeString can return null, so the default is applied again.
			return kv?.decodeString(key, defaultValue) ?: defaultValue
		} catch (e: Throwable) {
			return defaultValue
		}
	}

	/**
	 * Every number is stored as a double, so 3 reads back as 3.0, and long values above 2^53 lose
	 * precision.
	 */
	fun setNumber(key: String, value: Number, id: String?, cryptKey: String?): Boolean {
		if (key.isEmpty()) return false
		try {
			val kv = store(id, cryptKey)
			return kv?.encode(key, value.toDouble()) ?: false
		} catch (e: Throwable) {
			return false
		}
	}

	fun getNumber(key: String, defaultValue: Number?, id: String?, cryptKey: String?): Number? {
		if (key.isEmpty()) return defaultValue
		try {
			val kv = store(id, cryptKey)
			if (kv == null) return defaultValue
			// Checking containsKey first lets a missing key return the caller's default, including
			// null, instead of decodeDouble's own default.
			return if (kv.containsKey(key)) kv.decodeDouble(key) else defaultValue
		} catch (e: Throwable) {
			return defaultValue
		}
	}

	fun setBoolean(key: String, value: Boolean, id: String?, cryptKey: String?): Boolean {
		if (key.isEmpty()) return false
		try {
			val kv = store(id, cryptKey)
			return kv?.encode(key, value) ?: false
		} catch (e: Throwable) {
			return false
		}
	}

	fun getBoolean(key: String, defaultValue: Boolean?, id: String?, cryptKey: String?): Boolean? {
		if (key.isEmpty()) return defaultValue
		try {
			val kv = store(id, cryptKey)
			if (kv == null) return defaultValue
			// decodeBool needs a non-null default; because the key was just found, that false
			// fallback only matters if decoding fails.
			return if (kv.containsKey(key)) kv.decodeBool(key, defaultValue ?: false) else defaultValue
		} catch (e: Throwable) {
			return defaultValue
		}
	}

	fun contains(key: String, id: String?, cryptKey: String?): Boolean {
		if (key.isEmpty()) return false
		try {
			val kv = store(id, cryptKey)
			return kv?.containsKey(key) ?: false
		} catch (e: Throwable) {
			return false
		}
	}

	/**
	 * Reports true whether or not the key existed.
	 */
	fun remove(key: String, id: String?, cryptKey: String?): Boolean {
		if (key.isEmpty()) return false
		try {
			val kv = store(id, cryptKey)
			if (kv == null) return false
			kv.removeValueForKey(key)
			return true
		} catch (e: Throwable) {
			return false
		}
	}

	fun clearAll(id: String?, cryptKey: String?): Boolean {
		try {
			val kv = store(id, cryptKey)
			if (kv == null) return false
			kv.clearAll()
			return true
		} catch (e: Throwable) {
			return false
		}
	}

	/**
	 * A null or empty prefix returns false rather than clearing the whole store; a store with no
	 * keys counts as success.
	 */
	fun clearByPrefix(prefix: String?, id: String?, cryptKey: String?): Boolean {
		if (prefix == null || prefix.isEmpty()) return false
		try {
			val kv = store(id, cryptKey)
			if (kv == null) return false
			val allKeys = kv.allKeys()
			if (allKeys == null) return true
			val matched = ArrayList<String>()
			for (key in allKeys) {
				if (key.startsWith(prefix)) {
					matched.add(key)
				}
			}
			val list = matched.toTypedArray()
			if (list.isNotEmpty()) {
				kv.removeValuesForKeys(list)
			}
			return true
		} catch (e: Throwable) {
			return false
		}
	}

	fun trim(id: String?, cryptKey: String?): Boolean {
		try {
			val kv = store(id, cryptKey)
			if (kv == null) return false
			kv.trim()
			return true
		} catch (e: Throwable) {
			return false
		}
	}

	/**
	 * With no prefix every key is returned; any failure yields an empty array.
	 */
	fun keys(prefix: String?, id: String?, cryptKey: String?): Array<String> {
		try {
			val kv = store(id, cryptKey)
			val allKeys = kv?.allKeys()
			if (allKeys == null) return arrayOf<String>()
			if (prefix == null || prefix.isEmpty()) {
				return allKeys
			}
			val matched = ArrayList<String>()
			for (key in allKeys) {
				if (key.startsWith(prefix)) {
					matched.add(key)
				}
			}
			return matched.toTypedArray()
		} catch (e: Throwable) {
			return arrayOf<String>()
		}
	}

	/**
	 * Opening failures and exceptions both produce the same zero-valued JSON with an empty id.
	 */
	fun statsJson(id: String?, cryptKey: String?): String {
		try {
			val realID = realId(id) ?: ""
			val kv = store(id, cryptKey)
			if (kv == null) {
				return "{\"id\":\"\",\"keyCount\":0,\"totalSize\":0,\"actualSize\":0}"
			}
			return statsObject(kv, realID).toString()
		} catch (e: Throwable) {
			return "{\"id\":\"\",\"keyCount\":0,\"totalSize\":0,\"actualSize\":0}"
		}
	}

	/**
	 * Size is counted in UTF-8 bytes, so "héllo" counts as 6. The empty-key check happens inside
	 * canWrite, after the store is opened.
	 */
	fun setStringAsync(key: String, value: String, id: String?, cryptKey: String?, maxValueBytes: Number?, maxTotalBytes: Number?, callback: ((String) -> Unit)?) {
		submit(id, callback) {
			val kv = store(id, cryptKey) ?: return@submit result(false, id, key, 500, "mmkv:store open failed")
			val valueBytes = value.toByteArray(utf8).size.toLong()
			val blocked = canWrite(kv, id, key, valueBytes, maxValueBytes, maxTotalBytes)
			if (blocked != null) return@submit blocked
			val ok = kv.encode(key, value)
			result(ok, id, key, if (ok) 0 else 500, if (ok) "mmkv:ok" else "mmkv:write failed")
		}
	}

	fun getStringAsync(key: String, defaultValue: String?, id: String?, cryptKey: String?, callback: ((String) -> Unit)?) {
		submit(id, callback) {
			if (key.isEmpty()) return@submit result(false, id, key, 400, "mmkv:key is required")
			val kv = store(id, cryptKey) ?: return@submit result(false, id, key, 500, "mmkv:store open failed")
			result(true, id, key, 0, "mmkv:ok", kv.decodeString(key, defaultValue))
		}
	}

	fun setNumberAsync(key: String, value: Number, id: String?, cryptKey: String?, maxValueBytes: Number?, maxTotalBytes: Number?, callback: ((String) -> Unit)?) {
		submit(id, callback) {
			val kv = store(id, cryptKey) ?: return@submit result(false, id, key, 500, "mmkv:store open failed")
			// Size is measured from toString, so an Int 3 counts as 1 byte and a Double 3.0 as 3,
			// although both are stored as a double.
			val valueBytes = value.toString().toByteArray(utf8).size.toLong()
			val blocked = canWrite(kv, id, key, valueBytes, maxValueBytes, maxTotalBytes)
			if (blocked != null) return@submit blocked
			val ok = kv.encode(key, value.toDouble())
			result(ok, id, key, if (ok) 0 else 500, if (ok) "mmkv:ok" else "mmkv:write failed")
		}
	}

	fun getNumberAsync(key: String, defaultValue: Number?, id: String?, cryptKey: String?, callback: ((String) -> Unit)?) {
		submit(id, callback) {
			if (key.isEmpty()) return@submit result(false, id, key, 400, "mmkv:key is required")
			val kv = store(id, cryptKey) ?: return@submit result(false, id, key, 500, "mmkv:store open failed")
			// Same containsKey guard as getNumber, so a missing key yields the default or JSON
			// null.
			result(true, id, key, 0, "mmkv:ok", if (kv.containsKey(key)) kv.decodeDouble(key) else defaultValue)
		}
	}

	fun setBooleanAsync(key: String, value: Boolean, id: String?, cryptKey: String?, maxValueBytes: Number?, maxTotalBytes: Number?, callback: ((String) -> Unit)?) {
		submit(id, callback) {
			val kv = store(id, cryptKey) ?: return@submit result(false, id, key, 500, "mmkv:store open failed")
			// Size counted as the length of "true" / "false"
			val valueBytes = if (value) 4L else 5L
			val blocked = canWrite(kv, id, key, valueBytes, maxValueBytes, maxTotalBytes)
			if (blocked != null) return@submit blocked
			val ok = kv.encode(key, value)
			result(ok, id, key, if (ok) 0 else 500, if (ok) "mmkv:ok" else "mmkv:write failed")
		}
	}

	fun getBooleanAsync(key: String, defaultValue: Boolean?, id: String?, cryptKey: String?, callback: ((String) -> Unit)?) {
		submit(id, callback) {
			if (key.isEmpty()) return@submit result(false, id, key, 400, "mmkv:key is required")
			val kv = store(id, cryptKey) ?: return@submit result(false, id, key, 500, "mmkv:store open failed")
			// decodeBool gets false when defaultValue is null, matching getBoolean.
			result(true, id, key, 0, "mmkv:ok", if (kv.containsKey(key)) kv.decodeBool(key, defaultValue ?: false) else defaultValue)
		}
	}

	fun containsAsync(key: String, id: String?, cryptKey: String?, callback: ((String) -> Unit)?) {
		submit(id, callback) {
			if (key.isEmpty()) return@submit result(false, id, key, 400, "mmkv:key is required")
			val kv = store(id, cryptKey) ?: return@submit result(false, id, key, 500, "mmkv:store open failed")
			result(true, id, key, 0, "mmkv:ok", kv.containsKey(key))
		}
	}

	fun removeAsync(key: String, id: String?, cryptKey: String?, callback: ((String) -> Unit)?) {
		submit(id, callback) {
			if (key.isEmpty()) return@submit result(false, id, key, 400, "mmkv:key is required")
			val kv = store(id, cryptKey) ?: return@submit result(false, id, key, 500, "mmkv:store open failed")
			kv.removeValueForKey(key)
			// Succeeds whether or not the key existed.
			result(true, id, key, 0, "mmkv:ok")
		}
	}

	fun clearAllAsync(id: String?, cryptKey: String?, callback: ((String) -> Unit)?) {
		submit(id, callback) {
			val kv = store(id, cryptKey) ?: return@submit result(false, id, null, 500, "mmkv:store open failed")
			kv.clearAll()
			result(true, id, null, 0, "mmkv:ok")
		}
	}

	fun clearByPrefixAsync(prefix: String?, id: String?, cryptKey: String?, callback: ((String) -> Unit)?) {
		submit(id, callback) {
			// The prefix is validated before the store is opened, so a bad prefix never creates a
			// store file.
			if (prefix == null || prefix.isEmpty()) return@submit result(false, id, null, 400, "mmkv:prefix is required")
			val kv = store(id, cryptKey) ?: return@submit result(false, id, null, 500, "mmkv:store open failed")
			val allKeys = kv.allKeys() ?: arrayOf<String>()
			val matched = ArrayList<String>()
			for (key in allKeys) {
				if (key.startsWith(prefix)) {
					matched.add(key)
				}
			}
			val list = matched.toTypedArray()
			if (list.isNotEmpty()) {
				kv.removeValuesForKeys(list)
			}
			// value is the number of removed keys, e.g. 3 when three keys start with "user.".
			result(true, id, null, 0, "mmkv:ok", list.size)
		}
	}

	fun trimAsync(id: String?, cryptKey: String?, callback: ((String) -> Unit)?) {
		submit(id, callback) {
			val kv = store(id, cryptKey) ?: return@submit result(false, id, null, 500, "mmkv:store open failed")
			kv.trim()
			// Stats are read after trim, so they show the size after compaction.
			result(true, id, null, 0, "mmkv:ok", stats = statsObject(kv, realId(id) ?: ""))
		}
	}

	fun keysAsync(prefix: String?, id: String?, cryptKey: String?, callback: ((String) -> Unit)?) {
		submit(id, callback) {
			val kv = store(id, cryptKey) ?: return@submit result(false, id, null, 500, "mmkv:store open failed")
			// A null key list is treated as empty, so the result carries an empty "keys" array.
			var keys = kv.allKeys() ?: arrayOf<String>()
			if (prefix != null && prefix.isNotEmpty()) {
				val matched = ArrayList<String>()
				for (key in keys) {
					if (key.startsWith(prefix)) {
						matched.add(key)
					}
				}
				keys = matched.toTypedArray()
			}
			result(true, id, null, 0, "mmkv:ok", keys = keys)
		}
	}

	fun statsAsync(id: String?, cryptKey: String?, callback: ((String) -> Unit)?) {
		submit(id, callback) {
			// submit has already rejected blank ids before this block runs, so the empty-string
			// fallback is not reached here.
			val realID = realId(id) ?: ""
			val kv = store(id, cryptKey) ?: return@submit result(false, id, null, 500, "mmkv:store open failed")
			result(true, id, null, 0, "mmkv:ok", stats = statsObject(kv, realID))
		}
	}
}
