// Stand-in for the MMKV storage library (com.tencent.mmkv.MMKV), whose native library can't load on
// the JVM: a small working replacement with the members the modules call. Each store id is one file
// under the root directory holding an append log of writes, grown in 4 KiB pages; with a crypt key
// the log is AES-encrypted, so it can't be read without that key. trim() compacts the log.
package com.tencent.mmkv

import android.content.Context
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class MMKV private constructor(private val file: File, private val cryptKey: String?) {
    private val values = LinkedHashMap<String, Any>()
    private var log = ByteArrayOutputStream()
    private var size = PAGE

    init {
        load()
    }

    fun encode(key: String, value: String): Boolean = put(key, value)
    fun encode(key: String, value: Double): Boolean = put(key, value)
    fun encode(key: String, value: Boolean): Boolean = put(key, value)

    @Synchronized fun decodeString(key: String, defaultValue: String?): String? = values[key] as? String ?: defaultValue
    @Synchronized fun decodeDouble(key: String): Double = values[key] as? Double ?: 0.0
    @Synchronized fun decodeBool(key: String, defaultValue: Boolean): Boolean = values[key] as? Boolean ?: defaultValue
    @Synchronized fun containsKey(key: String): Boolean = values.containsKey(key)
    @Synchronized fun allKeys(): Array<String>? = if (values.isEmpty()) null else values.keys.toTypedArray()
    @Synchronized fun count(): Long = values.size.toLong()
    @Synchronized fun totalSize(): Long = size.toLong()
    @Synchronized fun actualSize(): Long = log.size().toLong()

    fun removeValueForKey(key: String) = removeValuesForKeys(arrayOf(key))

    @Synchronized fun removeValuesForKeys(keys: Array<String>) {
        for (key in keys) if (values.remove(key) != null) record(key, null)
        save()
    }

    @Synchronized fun clearAll() {
        values.clear()
        log = ByteArrayOutputStream()
        size = PAGE
        save()
    }

    /** Rewrites the log with the live values only and shrinks the file to the pages it needs. */
    @Synchronized fun trim() {
        log = ByteArrayOutputStream()
        for ((k, v) in values) record(k, v)
        size = pages(log.size() + HEADER)
        save()
    }

    @Synchronized private fun put(key: String, value: Any): Boolean {
        values[key] = value
        // Each write appends to the log and nothing compacts it but trim() or clearAll(), so
        // rewriting one key keeps growing the file page by page; MMKV compacts by itself when its
        // space runs out.
        record(key, value)
        return save()
    }

    private fun record(key: String, value: Any?) {
        val out = DataOutputStream(log)
        out.writeUTF(key)
        when (value) {
            null -> out.writeByte(0)
            is String -> { out.writeByte(1); val b = value.toByteArray(); out.writeInt(b.size); out.write(b) }
            is Double -> { out.writeByte(2); out.writeDouble(value) }
            is Boolean -> { out.writeByte(3); out.writeBoolean(value) }
        }
    }

    /**
     * Each save re-encrypts the whole log and rewrites the whole file, where MMKV appends in place
     * to a memory-mapped file.
     */
    private fun save(): Boolean = try {
        val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val body = ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(MAGIC); writeInt(log.size()); write(log.toByteArray()) } }.toByteArray()
        val data = ByteArrayOutputStream().also { it.write(iv); it.write(cipher(Cipher.ENCRYPT_MODE, iv).doFinal(body)) }.toByteArray()
        size = maxOf(size, pages(data.size))
        file.parentFile?.mkdirs()
        file.writeBytes(data + ByteArray(size - data.size))
        true
    } catch (e: Exception) {
        false
    }

    private fun load() {
        if (!file.exists() || file.length() < 16) return
        val raw = file.readBytes()
        size = raw.size
        try {
            val input = DataInputStream(ByteArrayInputStream(cipher(Cipher.DECRYPT_MODE, raw.copyOf(16)).doFinal(raw, 16, raw.size - 16)))
            if (input.readInt() != MAGIC) return
            val bytes = ByteArray(input.readInt()).also { input.readFully(it) }
            val entries = DataInputStream(ByteArrayInputStream(bytes))
            while (entries.available() > 0) {
                val key = entries.readUTF()
                when (entries.readByte().toInt()) {
                    0 -> values.remove(key)
                    1 -> values[key] = String(ByteArray(entries.readInt()).also { entries.readFully(it) })
                    2 -> values[key] = entries.readDouble()
                    3 -> values[key] = entries.readBoolean()
                }
            }
            log.write(bytes)
        } catch (e: Exception) {
            // Not readable with this key (or damaged): the store starts empty, as MMKV does.
            values.clear()
        }
    }

    /** AES/CFB keyed by the crypt key (at most 16 bytes, as MMKV takes it); a fixed key without one. */
    private fun cipher(mode: Int, iv: ByteArray): Cipher {
        // Without a crypt key the file is still encrypted here, whereas MMKV then writes its data
        // unencrypted.
        val key = (cryptKey ?: "").toByteArray().copyOf(16)
        return Cipher.getInstance("AES/CFB/NoPadding").apply { init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(iv)) }
    }

    companion object {
        const val SINGLE_PROCESS_MODE = 1
        const val MULTI_PROCESS_MODE = 2
        private const val PAGE = 4096
        private const val HEADER = 24
        private const val MAGIC = 0x4d4d4b56
        private var rootDir: String? = null
        private val instances = HashMap<String, MMKV>()

        private fun pages(n: Int) = maxOf(1, (n + PAGE - 1) / PAGE) * PAGE

        fun initialize(context: Context): String = initialize(context, File(context.filesDir, "mmkv").absolutePath)

        fun initialize(context: Context, rootDir: String): String {
            File(rootDir).mkdirs()
            this.rootDir = rootDir
            return rootDir
        }

        fun version(): String = "stand-in-1.0"

        fun mmkvWithID(mmapID: String, mode: Int): MMKV = mmkvWithID(mmapID, mode, null)

        @Synchronized
        fun mmkvWithID(mmapID: String, mode: Int, cryptKey: String?): MMKV {
            val root = rootDir ?: throw IllegalStateException("You should Call MMKV.initialize() first.")
            return instances.getOrPut("$root/$mmapID\u0000${cryptKey ?: ""}") { MMKV(File(root, mmapID), cryptKey) }
        }
    }
}
