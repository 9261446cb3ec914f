/*
 * Exercises the key-value storage module through its JS-facing functions under Robolectric, with
 * each test instance writing into its own store. setUp starts a host activity, resets the native
 * module's initialized flag by reflection and calls initializeByJs, so every test begins with a
 * freshly initialised module. Synchronous calls take an options object from opts. Async calls take
 * a store from store and report through success, fail and complete callbacks. The async helper
 * records those callbacks in firing order, waits for complete and keeps the final result in last.
 */
package uts.sdk.modules

import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import uts.sdk.modules.alexMmkv.*
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MmkvTest {
    /**
     * The nanoTime suffix gives each test instance its own store id, so files and keys left by
     * earlier tests in the same files dir can't affect counts such as keyCount of 1.
     */
    private val id = "store-" + System.nanoTime()
    /**
     * The default id is this test's store; cryptKey and maxValueBytes go into the object exactly
     * as passed, null included.
     */
    private fun opts(id: String = this.id, cryptKey: String? = null, maxValueBytes: Number? = null) =
        MMKVOptionsJSONObject().also { it.id = id; it.cryptKey = cryptKey; it.maxValueBytes = maxValueBytes }
    /**
     * Async calls carry their store inside their options as an MMKVOptions, not as the JSON
     * options object the synchronous calls take.
     */
    private fun store(id: String = this.id, maxValueBytes: Number? = null) = MMKVOptions(id = id, maxValueBytes = maxValueBytes)

    /** Each test gets its own app files dir, so the module initialises again into it. */
    private fun uninitialise() = ReflectionHelpers.setField(UniMMKVNative, "initialized", false)

    @Before
    fun setUp() {
        TestHost.activity()
        uninitialise()
        // Every call in every test depends on this initialisation succeeding.
        assertTrue(initializeByJs())
    }

    @Test
    fun initialisesWithVersion() {
        assertTrue(versionByJs().isNotEmpty())
        assertTrue(setStringByJs("k", "v", opts()))
        // With no root given, the store's file is created under filesDir/mmkv and named by the
        // store id; the write just before makes sure the file exists.
        assertTrue(File(RuntimeEnvironment.getApplication().filesDir, "mmkv/$id").exists())
        // Resetting the flag again lets the second initializeByJs take effect with a custom root.
        uninitialise()
        val root = File(RuntimeEnvironment.getApplication().filesDir, "other")
        assertTrue(initializeByJs(root.absolutePath))
        assertTrue(setStringByJs("k", "v", opts()))
        // With an explicit root, the store file sits directly in that folder, with no mmkv
        // subfolder.
        assertTrue(File(root, id).exists())
    }

    @Test
    fun writesAndReadsBackEachType() {
        // A non-ASCII character checks that the string comes back without loss.
        assertTrue(setStringByJs("s", "héllo", opts()))
        assertTrue(setNumberByJs("n", 3.5, opts()))
        assertTrue(setBooleanByJs("b", true, opts()))
        assertTrue(setObjectByJs("o", _uO("a" to 1, "list" to io.dcloud.uts._uA("x")), opts()))
        assertEquals("héllo", getStringByJs("s", null, opts()))
        assertEquals(3.5, getNumberByJs("n", null, opts())!!.toDouble(), 0.0)
        assertEquals(true, getBooleanByJs("b", false, opts()))
        // The object serialises with keys in insertion order and the nested array intact.
        assertEquals("{\"a\":1,\"list\":[\"x\"]}", (getObjectByJs("o", opts()) as UTSJSONObject).toString())
        // Missing keys return the supplied default; getObjectByJs takes no default and gives null.
        assertEquals("dflt", getStringByJs("missing", "dflt", opts()))
        assertEquals(7, getNumberByJs("missing", 7, opts()))
        assertEquals(false, getBooleanByJs("missing", false, opts()))
        assertNull(getObjectByJs("missing", opts()))
    }

    @Test
    fun containsRemoveClearTrimKeysStats() {
        // The 500-byte values give the store enough data for trim to have something to reclaim
        // later.
        listOf("a.1", "a.2", "b.1").forEach { setStringByJs(it, "x".repeat(500), opts()) }
        assertTrue(containsByJs("a.1", opts()))
        assertTrue(removeByJs("a.1", opts()))
        assertFalse(containsByJs("a.1", opts()))
        // Keys come back in write order minus the removed one; a null prefix lists every key.
        assertEquals(listOf("a.2", "b.1"), keysByJs(null, opts()).toList())
        assertEquals(listOf("b.1"), keysByJs("b.", opts()).toList())
        assertTrue(clearByPrefixByJs("a.", opts()))
        assertEquals(listOf("b.1"), keysByJs(null, opts()).toList())
        // Rewriting one key 20 times piles up stale entries while keyCount stays at 1, so trim has
        // space to reclaim.
        repeat(20) { setStringByJs("b.1", "y".repeat(500), opts()) }
        val before = statsByJs(opts())
        assertEquals(1, before.keyCount)
        assertTrue(trimByJs(opts()))
        val after = statsByJs(opts())
        // Both sizes must shrink after trim; the stats fields are Numbers, so they are compared as
        // Long.
        assertTrue(after.totalSize.toLong() < before.totalSize.toLong())
        assertTrue(after.actualSize.toLong() < before.actualSize.toLong())
        assertTrue(clearAllByJs(opts()))
        assertEquals(0, statsByJs(opts()).keyCount)
    }

    /**
     * Attaches three recording callbacks to the options, runs the call and blocks in
     * TestHost.await until complete has fired. It returns the callback names in firing order, for
     * example success then complete, and stores the last result in last. Each callback casts its
     * first argument to MMKVAsyncResult.
     */
    private fun <T : UTSJSONObject> async(options: T, call: (T) -> Unit): List<String> {
        val order = mutableListOf<String>()
        val results = mutableListOf<MMKVAsyncResult>()
        fun cb(name: String) = object : io.dcloud.uts.UTSCallback() {
            override fun invoke(vararg args: Any?): Any? { order.add(name); results.add(args[0] as MMKVAsyncResult); return null }
        }
        options["success"] = cb("success"); options["fail"] = cb("fail"); options["complete"] = cb("complete")
        call(options)
        TestHost.await { order.contains("complete") }
        // Complete fires last, so the assertions read the result that complete received.
        last = results.last()
        return order
    }
    /**
     * Each async call sets this; it is lateinit, so reading it before any async call throws.
     */
    private lateinit var last: MMKVAsyncResult

    @Test
    fun asyncOperationsReachSuccessThenComplete() {
        assertEquals(listOf("success", "complete"), async(MMKVSetStringAsyncOptionsJSONObject()) { it.key = "s"; it.value = "v"; it.store = store(); setStringAsyncByJs(it) })
        async(MMKVGetStringAsyncOptionsJSONObject()) { it.key = "s"; it.store = store(); getStringAsyncByJs(it) }
        assertEquals("v", last.value)
        async(MMKVSetNumberAsyncOptionsJSONObject()) { it.key = "n"; it.value = 2; it.store = store(); setNumberAsyncByJs(it) }
        async(MMKVGetNumberAsyncOptionsJSONObject()) { it.key = "n"; it.store = store(); getNumberAsyncByJs(it) }
        assertEquals(2, last.value)
        async(MMKVSetBooleanAsyncOptionsJSONObject()) { it.key = "b"; it.value = true; it.store = store(); setBooleanAsyncByJs(it) }
        async(MMKVGetBooleanAsyncOptionsJSONObject()) { it.key = "b"; it.store = store(); getBooleanAsyncByJs(it) }
        assertEquals(true, last.value)
        async(MMKVSetObjectAsyncOptionsJSONObject()) { it.key = "o"; it.value = _uO("k" to "v"); it.store = store(); setObjectAsyncByJs(it) }
        async(MMKVGetObjectAsyncOptionsJSONObject()) { it.key = "o"; it.store = store(); getObjectAsyncByJs(it) }
        assertEquals("v", (last.value as UTSJSONObject).getString("k"))
        async(MMKVKeyAsyncOptionsJSONObject()) { it.key = "b"; it.store = store(); containsAsyncByJs(it) }
        assertEquals(true, last.value)
        async(MMKVKeyAsyncOptionsJSONObject()) { it.key = "b"; it.store = store(); removeAsyncByJs(it) }
        async(MMKVKeysAsyncOptionsJSONObject()) { it.store = store(); keysAsyncByJs(it) }
        // With "b" removed, the remaining keys come back in write order: s, n, o.
        assertEquals(listOf("s", "n", "o"), last.keys!!.toList())
        async(MMKVClearByPrefixAsyncOptionsJSONObject()) { it.prefix = "s"; it.store = store(); clearByPrefixAsyncByJs(it) }
        // Here value is the number of keys removed: prefix "s" matched only the key "s".
        assertEquals(1, last.value)
        async(MMKVStoreAsyncOptionsJSONObject()) { it.store = store(); trimAsyncByJs(it) }
        // trim reports stats, and the keys n and o are left.
        assertEquals(2, last.stats!!.keyCount)
        async(MMKVStoreAsyncOptionsJSONObject()) { it.store = store(); clearAllAsyncByJs(it) }
        async(MMKVStoreAsyncOptionsJSONObject()) { it.store = store(); statsAsyncByJs(it) }
        assertEquals(0, last.stats!!.keyCount)
        assertEquals(0, last.errCode)
    }

    @Test
    fun storesAreSeparateAndEncryptedStoreReadsBack() {
        setStringByJs("k", "one", opts())
        // The same key in a second store keeps its own value.
        setStringByJs("k", "two", opts(id + "-b"))
        assertEquals("one", getStringByJs("k", null, opts()))
        assertEquals("two", getStringByJs("k", null, opts(id + "-b")))
        val secret = id + "-secret"
        assertTrue(setStringByJs("token", "abc", opts(secret, cryptKey = "key123")))
        assertEquals("abc", getStringByJs("token", null, opts(secret, cryptKey = "key123")))
        // Decoding as ISO-8859-1 maps every byte to one char, so the search for the key name
        // covers the raw file.
        val file = File(RuntimeEnvironment.getApplication().filesDir, "mmkv/$secret").readBytes()
        assertFalse(String(file, Charsets.ISO_8859_1).contains("token"))
        // A different crypt key doesn't read the value back, so the default null is returned.
        assertNull(getStringByJs("token", null, opts(secret, cryptKey = "other")))
    }

    @Test
    fun errorPaths() {
        // missing id: 400 to fail, then complete
        assertEquals(listOf("fail", "complete"), async(MMKVSetStringAsyncOptionsJSONObject()) { it.key = "k"; it.value = "v"; it.store = store(""); setStringAsyncByJs(it) })
        assertEquals(400, last.errCode)
        // oversized value: 413 asynchronously, refused synchronously
        assertEquals(listOf("fail", "complete"), async(MMKVSetStringAsyncOptionsJSONObject()) { it.key = "k"; it.value = "0123456789"; it.store = store(maxValueBytes = 8); setStringAsyncByJs(it) })
        assertEquals(413, last.errCode)
        assertFalse(setStringByJs("k", "0123456789", opts(maxValueBytes = 32)))
        // The refused write left nothing stored under the key.
        assertFalse(containsByJs("k", opts()))
        // With null options, the read falls back to the given default.
        assertEquals("d", getStringByJs("k", "d", null))
    }
}
