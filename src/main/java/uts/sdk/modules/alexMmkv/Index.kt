/*
 * Exposes a key-value store over UniMMKVNative in three layers: synchronous calls that return
 * values directly, callback-based async calls, and ByJs adapters that turn JSON-object options and
 * callbacks into the typed forms before forwarding. Every operation needs a store id in its
 * options. Without one, synchronous calls return a default and async calls report errCode 400
 * through the callbacks, and neither reaches the native layer. Async native calls answer with a
 * JSON string. parseResult turns that string into an MMKVAsyncResult, and dispatchParsedResult
 * routes it to success or fail and then to complete. Synchronous writes first pass
 * canWriteSerializedSync, which applies the optional per-value and total size limits.
 */
package uts.sdk.modules.alexMmkv

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.compareTo
import io.dcloud.uts.plus
import io.dcloud.uts.toString

/**
 * Builds the callback holder that every dispatch path uses. A null argument leaves that field
 * untouched, so dispatchParsedResult's safe calls skip it.
 */
internal fun callbackBag(
    success: ((res: MMKVAsyncResult) -> Unit)? = null,
    fail: ((res: MMKVAsyncResult) -> Unit)? = null,
    complete: ((res: MMKVAsyncResult) -> Unit)? = null,
): MMKVCallbackBag {
    val callbacks = MMKVCallbackBag()
    if (success !== null) {
        callbacks.success = success
    }
    if (fail !== null) {
        callbacks.fail = fail
    }
    if (complete !== null) {
        callbacks.complete = complete
    }
    return callbacks
}

/**
 * An id counts only when it is non-null and non-empty. An id of "" is treated exactly like a
 * missing id, so every public operation returns early.
 */
internal fun hasId(options: MMKVOptions?): Boolean {
    return options !== null && options.id !== null && options.id.length > 0
}

/**
 * Returns null for a missing or empty id, so callers can forward the result straight to the native
 * layer.
 */
internal fun idOf(options: MMKVOptions?): String? {
    if (hasId(options) == false) {
        return null
    }
    // Reached only after hasId has ruled out null options, so the assertion cannot fail here.
    return options!!.id
}

/**
 * An empty crypt key collapses to null, so "" and an absent key reach the native layer
 * identically.
 */
internal fun cryptKeyOf(options: MMKVOptions?): String? {
    return options?.cryptKey?.takeIf({ it.length > 0 })
}

/**
 * An absent limit becomes 0 for the async native setters. The synchronous check in
 * canWriteSerializedSync likewise only enforces limits greater than 0.
 */
internal fun maxValueBytesOf(options: MMKVOptions?): Number {
    return options?.maxValueBytes ?: 0
}

internal fun maxTotalBytesOf(options: MMKVOptions?): Number {
    return options?.maxTotalBytes ?: 0
}

// Upper bound: a UTF-16 char never takes more than 4 bytes in UTF-8.
internal fun estimatedUtf8Bytes(value: String): Number {
    // Worked example: "héllo" has length 5 and is counted as 20 bytes whatever its real encoded
    // size. With maxValueBytes = 16 it is rejected even though it would fit.
    return value.length * 4
}

/**
 * Gate for every synchronous write. The value is the text form of what will be stored, and it is
 * checked against the per-value limit first, then against the store's current total size.
 */
internal fun canWriteSerializedSync(value: String, options: MMKVOptions?): Boolean {
    if (hasId(options) == false) {
        return false
    }
    val store = options!!
    // A limit that is null, 0 or negative disables this check. Otherwise the estimate must not
    // exceed it: 10 chars give 40 bytes, which is more than a limit of 32, so the write is
    // rejected.
    if (store.maxValueBytes !== null && store.maxValueBytes!! > 0 && estimatedUtf8Bytes(value) > store.maxValueBytes!!) {
        return false
    }
    // Reaching the total limit exactly already counts as full (>=). The new value's size is not
    // added to totalSize. For example, with a limit of 4096 and totalSize 4096, the store is
    // trimmed, stats are read again, and the write proceeds only if the total has dropped below
    // 4096.
    if (store.maxTotalBytes !== null && store.maxTotalBytes!! > 0 && stats(store).totalSize >= store.maxTotalBytes!!) {
        // The trim runs even if the write is refused afterwards, so a rejected write can still
        // leave the store trimmed.
        trim(store)
        if (stats(store).totalSize >= store.maxTotalBytes!!) {
            return false
        }
    }
    return true
}

/**
 * Returned when there is no store id or when the native stats reply cannot be parsed. Its id is ""
 * and all counts are 0.
 */
internal fun emptyStats(): MMKVStats {
    return MMKVStats(
        id = "",
        keyCount = 0,
        totalSize = 0,
        actualSize = 0,
    )
}

/**
 * Failure result built locally without the native layer. Because ok is always false, dispatch goes
 * to fail and then complete.
 */
internal fun emptyResult(errCode: Number, errMsg: String): MMKVAsyncResult {
    return MMKVAsyncResult(
        ok = false,
        id = "",
        errCode = errCode,
        errMsg = errMsg,
    )
}

/**
 * Converts a native JSON reply into an MMKVAsyncResult. Missing top-level fields fall back to
 * false, "", 0 and "", so a bare {} parses as ok = false with errCode 0.
 */
internal fun parseResult(raw: String): MMKVAsyncResult {
    try {
        // Any failure inside this try is caught at the end and replaced by a 500 result. That
        // includes invalid JSON, a root that is not an object, and a wrong element type further
        // down.
        val json = JSON.parse(raw) as UTSJSONObject
        val result = MMKVAsyncResult(
            ok = json.getBoolean("ok") ?: false,
            id = json.getString("id") ?: "",
            errCode = json.getNumber("errCode") ?: 0,
            errMsg = json.getString("errMsg") ?: "",
        )
        run {
            val it = json.getString("key")
            if (it !== null) {
                result.key = it
            }
        }
        // The value field is typed by probing in a fixed order: string, number, boolean, then
        // array. The first getter that returns non-null wins, and if none matches, value stays
        // unset.
        run {
            val it = json.getString("value")
            if (it !== null) {
                result.value = it
            } else {
                val number = json.getNumber("value")
                if (number !== null) {
                    result.value = number
                } else {
                    val boolean = json.getBoolean("value")
                    if (boolean !== null) {
                        result.value = boolean
                    } else {
                        val array = json.getArray("value")
                        if (array !== null) {
                            result.value = array
                        }
                    }
                }
            }
        }
        // Copied element by element into a fresh UTSArray<String>. A non-string element fails the
        // cast, and the whole reply becomes the 500 result.
        val keys = json.getArray("keys")
        if (keys !== null) {
            val normalized = UTSArray<String>()
            var index: Number = 0
            while (index < keys.length) {
                normalized.push(keys[index] as String)
                index += 1
            }
            result.keys = normalized
        }
        // stats is read only when present. If it is present but not an object, the cast throws and
        // the reply becomes the 500 result.
        if (json.get("stats") != null) {
            val rawStats = json.get("stats") as UTSJSONObject
            result.stats = MMKVStats(
                id = rawStats.getString("id") ?: "",
                keyCount = rawStats.getNumber("keyCount") ?: 0,
                totalSize = rawStats.getNumber("totalSize") ?: 0,
                actualSize = rawStats.getNumber("actualSize") ?: 0,
            )
        }
        return result
    } catch (e: Throwable) {
        return emptyResult(500, "mmkv:invalid native result")
    }
}

/**
 * A null bag means nobody listens, and the result is dropped. Exactly one of success or fail runs,
 * chosen by ok. complete always runs last with the same object, so changes made in success or fail
 * are visible to it.
 */
internal fun dispatchParsedResult(res: MMKVAsyncResult, callbacks: MMKVCallbackBag?) {
    if (callbacks == null) {
        return
    }
    if (res.ok) {
        callbacks.success?.invoke(res)
    } else {
        callbacks.fail?.invoke(res)
    }
    callbacks.complete?.invoke(res)
}

internal fun dispatchResult(raw: String, callbacks: MMKVCallbackBag?) {
    // Path for native replies: parse, then dispatch in one step.
    dispatchParsedResult(parseResult(raw), callbacks)
}

/**
 * Sends a locally built result through stringify and parseResult, so it reaches callbacks in the
 * same shape as a native reply. If stringify yields null, the literal fallback parses to ok =
 * false with errCode 500. Callbacks run synchronously, before the calling async function returns.
 */
internal fun dispatchImmediate(res: MMKVAsyncResult, callbacks: MMKVCallbackBag?) {
    dispatchResult(
        JSON.stringify(res) ?: "{\"ok\":false,\"id\":\"\",\"errCode\":500,\"errMsg\":\"mmkv:json stringify failed\"}",
        callbacks,
    )
}

fun initialize(rootDir: String? = null): Boolean {
    // rootDir, null when omitted, is passed straight to the native initializer, and its success
    // flag is returned unchanged.
    return UniMMKVNative.initMMKV(rootDir)
}

fun version(): String {
    return UniMMKVNative.version()
}

/**
 * Size limits are checked against the value itself before the native write. A refused check
 * returns false without touching the native store.
 */
fun setString(key: String, value: String, options: MMKVOptions? = null): Boolean {
    if (canWriteSerializedSync(value, options) == false) {
        return false
    }
    return UniMMKVNative.setString(key, value, idOf(options), cryptKeyOf(options))
}

/**
 * Without a store id the native layer is never asked, and defaultValue (null if omitted) is
 * returned unchanged.
 */
fun getString(key: String, defaultValue: String? = null, options: MMKVOptions? = null): String? {
    if (hasId(options) == false) {
        return defaultValue
    }
    return UniMMKVNative.getString(key, defaultValue, idOf(options), cryptKeyOf(options))
}

/**
 * The limit check sizes the base-10 text of the number, while the native setter receives the
 * number itself. For example, 3.25 becomes "3.25", estimated at 16 bytes.
 */
fun setNumber(key: String, value: Number, options: MMKVOptions? = null): Boolean {
    if (canWriteSerializedSync(value.toString(10), options) == false) {
        return false
    }
    return UniMMKVNative.setNumber(key, value, idOf(options), cryptKeyOf(options))
}

fun getNumber(key: String, defaultValue: Number? = null, options: MMKVOptions? = null): Number? {
    if (hasId(options) == false) {
        return defaultValue
    }
    return UniMMKVNative.getNumber(key, defaultValue, idOf(options), cryptKeyOf(options))
}

/**
 * Booleans are sized as "true" (16 estimated bytes) or "false" (20). A maxValueBytes of 16 to 19
 * therefore still allows true but blocks false, and anything below 16 blocks both.
 */
fun setBoolean(key: String, value: Boolean, options: MMKVOptions? = null): Boolean {
    if (canWriteSerializedSync(if (value) "true" else "false", options) == false) {
        return false
    }
    return UniMMKVNative.setBoolean(key, value, idOf(options), cryptKeyOf(options))
}

/**
 * Unlike the other getters, defaultValue is non-null and defaults to false, so a missing store id
 * yields false rather than null. The native call may still return null.
 */
fun getBoolean(key: String, defaultValue: Boolean = false, options: MMKVOptions? = null): Boolean? {
    if (hasId(options) == false) {
        return defaultValue
    }
    return UniMMKVNative.getBoolean(key, defaultValue, idOf(options), cryptKeyOf(options))
}

/**
 * Objects are stored as their JSON text through setString, so the same id and size rules apply to
 * that text. {"a":1} is 7 characters, estimated at 28 bytes. A null from stringify returns false
 * without any write.
 */
fun setObject(key: String, value: Any, options: MMKVOptions? = null): Boolean {
    val raw = JSON.stringify(value)
    if (raw == null) {
        return false
    }
    return setString(key, raw, options)
}

/**
 * Reads the JSON text with a null default. A missing key, a missing store id and text that is not
 * valid JSON all give null.
 */
fun getObject(key: String, options: MMKVOptions? = null): Any? {
    val raw = getString(key, null, options)
    if (raw == null) {
        return null
    }
    try {
        return JSON.parse(raw)
    } catch (e: Throwable) {
        return null
    }
}

/**
 * Without a store id every key is reported as absent.
 */
fun contains(key: String, options: MMKVOptions? = null): Boolean {
    if (hasId(options) == false) {
        return false
    }
    return UniMMKVNative.contains(key, idOf(options), cryptKeyOf(options))
}

/**
 * Returns false without a store id. Otherwise it returns the native result as is.
 */
fun remove(key: String, options: MMKVOptions? = null): Boolean {
    if (hasId(options) == false) {
        return false
    }
    return UniMMKVNative.remove(key, idOf(options), cryptKeyOf(options))
}

/**
 * Same id requirement as remove. The whole store named by the id is cleared by the native call.
 */
fun clearAll(options: MMKVOptions? = null): Boolean {
    if (hasId(options) == false) {
        return false
    }
    return UniMMKVNative.clearAll(idOf(options), cryptKeyOf(options))
}

/**
 * An empty prefix is refused along with a missing id, so this synchronous call never sends "" to
 * the native side.
 */
fun clearByPrefix(prefix: String, options: MMKVOptions? = null): Boolean {
    if (hasId(options) == false || prefix.length == 0) {
        return false
    }
    return UniMMKVNative.clearByPrefix(prefix, idOf(options), cryptKeyOf(options))
}

/**
 * Also called by canWriteSerializedSync when a total-size limit is reached. It has the same id
 * requirement as every other operation.
 */
fun trim(options: MMKVOptions? = null): Boolean {
    if (hasId(options) == false) {
        return false
    }
    return UniMMKVNative.trim(idOf(options), cryptKeyOf(options))
}

/**
 * A missing id gives a new empty array, never null. A null prefix is forwarded as is.
 */
fun keys(prefix: String? = null, options: MMKVOptions? = null): UTSArray<String> {
    if (hasId(options) == false) {
        return UTSArray<String>()
    }
    val raw = UniMMKVNative.keys(prefix, idOf(options), cryptKeyOf(options))
    val list = UTSArray<String>()
    var index: Number = 0
    // The native list is indexed with Int while the loop counter is a Number, hence toInt(). Order
    // is kept as the native layer returns it.
    while (index < raw.size) {
        list.push(raw[index.toInt()])
        index += 1
    }
    return list
}

/**
 * Synchronous snapshot that canWriteSerializedSync reads before and after trimming. A missing id
 * and an unparseable reply both give emptyStats(), so an id of "" with zero counts covers either
 * case.
 */
fun stats(options: MMKVOptions? = null): MMKVStats {
    if (hasId(options) == false) {
        return emptyStats()
    }
    try {
        // Parse and cast failures are caught below. Absent fields default to "" or 0, just as in
        // parseResult's stats handling.
        val json = JSON.parse(UniMMKVNative.statsJson(idOf(options), cryptKeyOf(options))) as UTSJSONObject
        return MMKVStats(
            id = json.getString("id") ?: "",
            keyCount = json.getNumber("keyCount") ?: 0,
            totalSize = json.getNumber("totalSize") ?: 0,
            actualSize = json.getNumber("actualSize") ?: 0,
        )
    } catch (e: Throwable) {
        return emptyStats()
    }
}

/**
 * Async setters never call canWriteSerializedSync. Instead, the two limits are passed to the
 * native call as numbers, 0 when absent. A missing store id reports errCode 400 synchronously
 * through the callbacks.
 */
fun setStringAsync(options: MMKVSetStringAsyncOptions) {
    if (hasId(options.store) == false) {
        dispatchImmediate(emptyResult(400, "mmkv:store.id is required"), callbackBag(options.success, options.fail, options.complete))
        return
    }
    // The lambda runs when the native layer replies with its JSON string. The callback bag is
    // built at that moment from the options captured here.
    UniMMKVNative.setStringAsync(options.key, options.value, idOf(options.store), cryptKeyOf(options.store), maxValueBytesOf(options.store), maxTotalBytesOf(options.store)) { raw ->
        dispatchResult(raw, callbackBag(options.success, options.fail, options.complete))
    }
}

/**
 * Same 400 path as the setters. defaultValue is forwarded to the native call unchanged.
 */
fun getStringAsync(options: MMKVGetStringAsyncOptions) {
    if (hasId(options.store) == false) {
        dispatchImmediate(emptyResult(400, "mmkv:store.id is required"), callbackBag(options.success, options.fail, options.complete))
        return
    }
    UniMMKVNative.getStringAsync(options.key, options.defaultValue, idOf(options.store), cryptKeyOf(options.store)) { raw ->
        dispatchResult(raw, callbackBag(options.success, options.fail, options.complete))
    }
}

/**
 * Like setStringAsync, there is no local size check. The number goes to the native call without
 * being converted to text.
 */
fun setNumberAsync(options: MMKVSetNumberAsyncOptions) {
    if (hasId(options.store) == false) {
        dispatchImmediate(emptyResult(400, "mmkv:store.id is required"), callbackBag(options.success, options.fail, options.complete))
        return
    }
    UniMMKVNative.setNumberAsync(options.key, options.value, idOf(options.store), cryptKeyOf(options.store), maxValueBytesOf(options.store), maxTotalBytesOf(options.store)) { raw ->
        dispatchResult(raw, callbackBag(options.success, options.fail, options.complete))
    }
}

/**
 * Same shape as getStringAsync, with a numeric default forwarded to the native call.
 */
fun getNumberAsync(options: MMKVGetNumberAsyncOptions) {
    if (hasId(options.store) == false) {
        dispatchImmediate(emptyResult(400, "mmkv:store.id is required"), callbackBag(options.success, options.fail, options.complete))
        return
    }
    UniMMKVNative.getNumberAsync(options.key, options.defaultValue, idOf(options.store), cryptKeyOf(options.store)) { raw ->
        dispatchResult(raw, callbackBag(options.success, options.fail, options.complete))
    }
}

/**
 * Same shape as setNumberAsync. The two limits travel with the boolean to the native call.
 */
fun setBooleanAsync(options: MMKVSetBooleanAsyncOptions) {
    if (hasId(options.store) == false) {
        dispatchImmediate(emptyResult(400, "mmkv:store.id is required"), callbackBag(options.success, options.fail, options.complete))
        return
    }
    UniMMKVNative.setBooleanAsync(options.key, options.value, idOf(options.store), cryptKeyOf(options.store), maxValueBytesOf(options.store), maxTotalBytesOf(options.store)) { raw ->
        dispatchResult(raw, callbackBag(options.success, options.fail, options.complete))
    }
}

/**
 * Same shape as the other async getters. The reply's value is typed by parseResult's probing
 * order.
 */
fun getBooleanAsync(options: MMKVGetBooleanAsyncOptions) {
    if (hasId(options.store) == false) {
        dispatchImmediate(emptyResult(400, "mmkv:store.id is required"), callbackBag(options.success, options.fail, options.complete))
        return
    }
    UniMMKVNative.getBooleanAsync(options.key, options.defaultValue, idOf(options.store), cryptKeyOf(options.store)) { raw ->
        dispatchResult(raw, callbackBag(options.success, options.fail, options.complete))
    }
}

/**
 * Serialization is checked before the store id, so an unserializable value reports the 400
 * serialization message even when the id is also missing. The id check happens later, inside
 * setStringAsync.
 */
fun setObjectAsync(options: MMKVSetObjectAsyncOptions) {
    val raw = JSON.stringify(options.value)
    if (raw == null) {
        dispatchImmediate(emptyResult(400, "mmkv:object cannot be serialized"), callbackBag(options.success, options.fail, options.complete))
        return
    }
    setStringAsync(MMKVSetStringAsyncOptions(
        key = options.key,
        value = raw,
        store = options.store,
        success = options.success,
        fail = options.fail,
        complete = options.complete,
    ))
}

/**
 * Reads through the native string getter with a null default, then decodes the JSON here before
 * dispatching.
 */
fun getObjectAsync(options: MMKVGetObjectAsyncOptions) {
    if (hasId(options.store) == false) {
        dispatchImmediate(emptyResult(400, "mmkv:store.id is required"), callbackBag(options.success, options.fail, options.complete))
        return
    }
    UniMMKVNative.getStringAsync(options.key, null, idOf(options.store), cryptKeyOf(options.store)) { raw ->
        val res = parseResult(raw)
        // Only a successful reply that carries a value is decoded. An ok reply with no value
        // passes through unchanged.
        if (res.ok && res.value != null) {
            try {
                // If parseResult typed the value as a number, boolean or array, this cast throws
                // and is handled like a parse failure.
                val parsed = JSON.parse(res.value as String)
                res.value = parsed
            } catch (e: Throwable) {
                // Setting ok to false before dispatch sends the result to fail instead of success,
                // with errCode 500. The undecoded value stays in res.value.
                res.ok = false
                res.errCode = 500
                res.errMsg = "mmkv:json parse failed"
            }
        }
        dispatchParsedResult(res, callbackBag(options.success, options.fail, options.complete))
    }
}

/**
 * Whatever the reply carries is passed through parseResult. Nothing beyond what parseResult reads
 * is interpreted here.
 */
fun containsAsync(options: MMKVKeyAsyncOptions) {
    if (hasId(options.store) == false) {
        dispatchImmediate(emptyResult(400, "mmkv:store.id is required"), callbackBag(options.success, options.fail, options.complete))
        return
    }
    UniMMKVNative.containsAsync(options.key, idOf(options.store), cryptKeyOf(options.store)) { raw ->
        dispatchResult(raw, callbackBag(options.success, options.fail, options.complete))
    }
}

/**
 * Same pattern as containsAsync, using the native remove call.
 */
fun removeAsync(options: MMKVKeyAsyncOptions) {
    if (hasId(options.store) == false) {
        dispatchImmediate(emptyResult(400, "mmkv:store.id is required"), callbackBag(options.success, options.fail, options.complete))
        return
    }
    UniMMKVNative.removeAsync(options.key, idOf(options.store), cryptKeyOf(options.store)) { raw ->
        dispatchResult(raw, callbackBag(options.success, options.fail, options.complete))
    }
}

/**
 * No key is involved. Only the store id and crypt key reach the native call.
 */
fun clearAllAsync(options: MMKVStoreAsyncOptions) {
    if (hasId(options.store) == false) {
        dispatchImmediate(emptyResult(400, "mmkv:store.id is required"), callbackBag(options.success, options.fail, options.complete))
        return
    }
    UniMMKVNative.clearAllAsync(idOf(options.store), cryptKeyOf(options.store)) { raw ->
        dispatchResult(raw, callbackBag(options.success, options.fail, options.complete))
    }
}

/**
 * Same pattern as clearAllAsync, with the prefix forwarded to the native call.
 */
fun clearByPrefixAsync(options: MMKVClearByPrefixAsyncOptions) {
    if (hasId(options.store) == false) {
        dispatchImmediate(emptyResult(400, "mmkv:store.id is required"), callbackBag(options.success, options.fail, options.complete))
        return
    }
    UniMMKVNative.clearByPrefixAsync(options.prefix, idOf(options.store), cryptKeyOf(options.store)) { raw ->
        dispatchResult(raw, callbackBag(options.success, options.fail, options.complete))
    }
}

fun trimAsync(options: MMKVStoreAsyncOptions) {
    if (hasId(options.store) == false) {
        dispatchImmediate(emptyResult(400, "mmkv:store.id is required"), callbackBag(options.success, options.fail, options.complete))
        return
    }
    UniMMKVNative.trimAsync(idOf(options.store), cryptKeyOf(options.store)) { raw ->
        dispatchResult(raw, callbackBag(options.success, options.fail, options.complete))
    }
}

/**
 * The prefix may be null. Keys reach callers through parseResult, where a non-string entry turns
 * the whole result into errCode 500.
 */
fun keysAsync(options: MMKVKeysAsyncOptions) {
    if (hasId(options.store) == false) {
        dispatchImmediate(emptyResult(400, "mmkv:store.id is required"), callbackBag(options.success, options.fail, options.complete))
        return
    }
    UniMMKVNative.keysAsync(options.prefix, idOf(options.store), cryptKeyOf(options.store)) { raw ->
        dispatchResult(raw, callbackBag(options.success, options.fail, options.complete))
    }
}

/**
 * The reply's stats become res.stats through parseResult. Unlike stats(), a malformed reply is
 * reported through fail rather than as emptyStats.
 */
fun statsAsync(options: MMKVStoreAsyncOptions) {
    if (hasId(options.store) == false) {
        dispatchImmediate(emptyResult(400, "mmkv:store.id is required"), callbackBag(options.success, options.fail, options.complete))
        return
    }
    UniMMKVNative.statsAsync(idOf(options.store), cryptKeyOf(options.store)) { raw ->
        dispatchResult(raw, callbackBag(options.success, options.fail, options.complete))
    }
}

/**
 * The ByJs functions are adapters for JS callers. Each one returns exactly what the typed function
 * it forwards to returns.
 */
fun initializeByJs(rootDir: String? = null): Boolean {
    return initialize(rootDir)
}

fun versionByJs(): String {
    return version()
}

fun setStringByJs(key: String, value: String, options: MMKVOptionsJSONObject? = null): Boolean {
    // The four option fields are copied into a typed MMKVOptions. Null options stay null, which
    // the typed function treats as having no store id.
    return setString(key, value, if (options != null) MMKVOptions(id = options.id, cryptKey = options.cryptKey, maxValueBytes = options.maxValueBytes, maxTotalBytes = options.maxTotalBytes) else null)
}

fun getStringByJs(key: String, defaultValue: String? = null, options: MMKVOptionsJSONObject? = null): String? {
    // Same conversion as setStringByJs. With null options the default comes back without any
    // native call.
    return getString(key, defaultValue, if (options != null) MMKVOptions(id = options.id, cryptKey = options.cryptKey, maxValueBytes = options.maxValueBytes, maxTotalBytes = options.maxTotalBytes) else null)
}

fun setNumberByJs(key: String, value: Number, options: MMKVOptionsJSONObject? = null): Boolean {
    return setNumber(key, value, if (options != null) MMKVOptions(id = options.id, cryptKey = options.cryptKey, maxValueBytes = options.maxValueBytes, maxTotalBytes = options.maxTotalBytes) else null)
}

fun getNumberByJs(key: String, defaultValue: Number? = null, options: MMKVOptionsJSONObject? = null): Number? {
    return getNumber(key, defaultValue, if (options != null) MMKVOptions(id = options.id, cryptKey = options.cryptKey, maxValueBytes = options.maxValueBytes, maxTotalBytes = options.maxTotalBytes) else null)
}

fun setBooleanByJs(key: String, value: Boolean, options: MMKVOptionsJSONObject? = null): Boolean {
    // Same conversion. The size check on "true" or "false" still happens inside setBoolean.
    return setBoolean(key, value, if (options != null) MMKVOptions(id = options.id, cryptKey = options.cryptKey, maxValueBytes = options.maxValueBytes, maxTotalBytes = options.maxTotalBytes) else null)
}

fun getBooleanByJs(key: String, defaultValue: Boolean = false, options: MMKVOptionsJSONObject? = null): Boolean? {
    // Keeps the false default, so JS callers without a store id also get false.
    return getBoolean(key, defaultValue, if (options != null) MMKVOptions(id = options.id, cryptKey = options.cryptKey, maxValueBytes = options.maxValueBytes, maxTotalBytes = options.maxTotalBytes) else null)
}

fun setObjectByJs(key: String, value: Any, options: MMKVOptionsJSONObject? = null): Boolean {
    // The value is handed on unchanged and stringified inside setObject.
    return setObject(key, value, if (options != null) MMKVOptions(id = options.id, cryptKey = options.cryptKey, maxValueBytes = options.maxValueBytes, maxTotalBytes = options.maxTotalBytes) else null)
}

fun getObjectByJs(key: String, options: MMKVOptionsJSONObject? = null): Any? {
    return getObject(key, if (options != null) MMKVOptions(id = options.id, cryptKey = options.cryptKey, maxValueBytes = options.maxValueBytes, maxTotalBytes = options.maxTotalBytes) else null)
}

fun containsByJs(key: String, options: MMKVOptionsJSONObject? = null): Boolean {
    return contains(key, if (options != null) MMKVOptions(id = options.id, cryptKey = options.cryptKey, maxValueBytes = options.maxValueBytes, maxTotalBytes = options.maxTotalBytes) else null)
}

fun removeByJs(key: String, options: MMKVOptionsJSONObject? = null): Boolean {
    return remove(key, if (options != null) MMKVOptions(id = options.id, cryptKey = options.cryptKey, maxValueBytes = options.maxValueBytes, maxTotalBytes = options.maxTotalBytes) else null)
}

fun clearAllByJs(options: MMKVOptionsJSONObject? = null): Boolean {
    return clearAll(if (options != null) MMKVOptions(id = options.id, cryptKey = options.cryptKey, maxValueBytes = options.maxValueBytes, maxTotalBytes = options.maxTotalBytes) else null)
}

fun clearByPrefixByJs(prefix: String, options: MMKVOptionsJSONObject? = null): Boolean {
    // An empty prefix is still refused by clearByPrefix after the conversion.
    return clearByPrefix(prefix, if (options != null) MMKVOptions(id = options.id, cryptKey = options.cryptKey, maxValueBytes = options.maxValueBytes, maxTotalBytes = options.maxTotalBytes) else null)
}

fun trimByJs(options: MMKVOptionsJSONObject? = null): Boolean {
    return trim(if (options != null) MMKVOptions(id = options.id, cryptKey = options.cryptKey, maxValueBytes = options.maxValueBytes, maxTotalBytes = options.maxTotalBytes) else null)
}

fun keysByJs(prefix: String? = null, options: MMKVOptionsJSONObject? = null): UTSArray<String> {
    return keys(prefix, if (options != null) MMKVOptions(id = options.id, cryptKey = options.cryptKey, maxValueBytes = options.maxValueBytes, maxTotalBytes = options.maxTotalBytes) else null)
}

fun statsByJs(options: MMKVOptionsJSONObject? = null): MMKVStats {
    // Null options lead to emptyStats(), not to an error.
    return stats(if (options != null) MMKVOptions(id = options.id, cryptKey = options.cryptKey, maxValueBytes = options.maxValueBytes, maxTotalBytes = options.maxTotalBytes) else null)
}

/**
 * Each JS callback is wrapped in a non-null lambda, so callbackBag always fills all three fields
 * and an absent JS callback does nothing when invoked. store is passed on as is.
 */
fun setStringAsyncByJs(options: MMKVSetStringAsyncOptionsJSONObject) {
    setStringAsync(MMKVSetStringAsyncOptions(
        key = options.key,
        value = options.value,
        store = options.store,
        success = { res -> options.success?.invoke(res) },
        fail = { res -> options.fail?.invoke(res) },
        complete = { res -> options.complete?.invoke(res) },
    ))
}

fun getStringAsyncByJs(options: MMKVGetStringAsyncOptionsJSONObject) {
    // Same wrapping as setStringAsyncByJs, with defaultValue copied across.
    getStringAsync(MMKVGetStringAsyncOptions(
        key = options.key,
        defaultValue = options.defaultValue,
        store = options.store,
        success = { res -> options.success?.invoke(res) },
        fail = { res -> options.fail?.invoke(res) },
        complete = { res -> options.complete?.invoke(res) },
    ))
}

fun setNumberAsyncByJs(options: MMKVSetNumberAsyncOptionsJSONObject) {
    // Same wrapping. The number goes to setNumberAsync unchanged.
    setNumberAsync(MMKVSetNumberAsyncOptions(
        key = options.key,
        value = options.value,
        store = options.store,
        success = { res -> options.success?.invoke(res) },
        fail = { res -> options.fail?.invoke(res) },
        complete = { res -> options.complete?.invoke(res) },
    ))
}

fun getNumberAsyncByJs(options: MMKVGetNumberAsyncOptionsJSONObject) {
    getNumberAsync(MMKVGetNumberAsyncOptions(
        key = options.key,
        defaultValue = options.defaultValue,
        store = options.store,
        success = { res -> options.success?.invoke(res) },
        fail = { res -> options.fail?.invoke(res) },
        complete = { res -> options.complete?.invoke(res) },
    ))
}

fun setBooleanAsyncByJs(options: MMKVSetBooleanAsyncOptionsJSONObject) {
    // Same wrapping. The limits inside store travel on to the native setter.
    setBooleanAsync(MMKVSetBooleanAsyncOptions(
        key = options.key,
        value = options.value,
        store = options.store,
        success = { res -> options.success?.invoke(res) },
        fail = { res -> options.fail?.invoke(res) },
        complete = { res -> options.complete?.invoke(res) },
    ))
}

fun getBooleanAsyncByJs(options: MMKVGetBooleanAsyncOptionsJSONObject) {
    getBooleanAsync(MMKVGetBooleanAsyncOptions(
        key = options.key,
        defaultValue = options.defaultValue,
        store = options.store,
        success = { res -> options.success?.invoke(res) },
        fail = { res -> options.fail?.invoke(res) },
        complete = { res -> options.complete?.invoke(res) },
    ))
}

fun setObjectAsyncByJs(options: MMKVSetObjectAsyncOptionsJSONObject) {
    // Serialization still happens in setObjectAsync, so an unserializable value reports errCode
    // 400 from there.
    setObjectAsync(MMKVSetObjectAsyncOptions(
        key = options.key,
        value = options.value,
        store = options.store,
        success = { res -> options.success?.invoke(res) },
        fail = { res -> options.fail?.invoke(res) },
        complete = { res -> options.complete?.invoke(res) },
    ))
}

fun getObjectAsyncByJs(options: MMKVGetObjectAsyncOptionsJSONObject) {
    // There is no defaultValue here, because getObjectAsync always reads with null.
    getObjectAsync(MMKVGetObjectAsyncOptions(
        key = options.key,
        store = options.store,
        success = { res -> options.success?.invoke(res) },
        fail = { res -> options.fail?.invoke(res) },
        complete = { res -> options.complete?.invoke(res) },
    ))
}

fun containsAsyncByJs(options: MMKVKeyAsyncOptionsJSONObject) {
    // Same wrapping, forwarding only the key and the store.
    containsAsync(MMKVKeyAsyncOptions(
        key = options.key,
        store = options.store,
        success = { res -> options.success?.invoke(res) },
        fail = { res -> options.fail?.invoke(res) },
        complete = { res -> options.complete?.invoke(res) },
    ))
}

fun removeAsyncByJs(options: MMKVKeyAsyncOptionsJSONObject) {
    removeAsync(MMKVKeyAsyncOptions(
        key = options.key,
        store = options.store,
        success = { res -> options.success?.invoke(res) },
        fail = { res -> options.fail?.invoke(res) },
        complete = { res -> options.complete?.invoke(res) },
    ))
}

fun clearAllAsyncByJs(options: MMKVStoreAsyncOptionsJSONObject) {
    clearAllAsync(MMKVStoreAsyncOptions(
        store = options.store,
        success = { res -> options.success?.invoke(res) },
        fail = { res -> options.fail?.invoke(res) },
        complete = { res -> options.complete?.invoke(res) },
    ))
}

fun clearByPrefixAsyncByJs(options: MMKVClearByPrefixAsyncOptionsJSONObject) {
    // Same wrapping, with the prefix forwarded to clearByPrefixAsync.
    clearByPrefixAsync(MMKVClearByPrefixAsyncOptions(
        prefix = options.prefix,
        store = options.store,
        success = { res -> options.success?.invoke(res) },
        fail = { res -> options.fail?.invoke(res) },
        complete = { res -> options.complete?.invoke(res) },
    ))
}

fun trimAsyncByJs(options: MMKVStoreAsyncOptionsJSONObject) {
    trimAsync(MMKVStoreAsyncOptions(
        store = options.store,
        success = { res -> options.success?.invoke(res) },
        fail = { res -> options.fail?.invoke(res) },
        complete = { res -> options.complete?.invoke(res) },
    ))
}

fun keysAsyncByJs(options: MMKVKeysAsyncOptionsJSONObject) {
    // Same wrapping. The prefix may be null and is forwarded as is.
    keysAsync(MMKVKeysAsyncOptions(
        prefix = options.prefix,
        store = options.store,
        success = { res -> options.success?.invoke(res) },
        fail = { res -> options.fail?.invoke(res) },
        complete = { res -> options.complete?.invoke(res) },
    ))
}

fun statsAsyncByJs(options: MMKVStoreAsyncOptionsJSONObject) {
    // Same wrapping. The stats reach the success callback as res.stats.
    statsAsync(MMKVStoreAsyncOptions(
        store = options.store,
        success = { res -> options.success?.invoke(res) },
        fail = { res -> options.fail?.invoke(res) },
        complete = { res -> options.complete?.invoke(res) },
    ))
}
