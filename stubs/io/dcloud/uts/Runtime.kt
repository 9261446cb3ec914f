// Stand-in for the uni-app X host's runtime (io.dcloud.uts): the JS types and helpers that UTS code
// compiles to. They compute as JavaScript does: a whole number is an Int, other numbers Double.
package io.dcloud.uts

import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicInteger
import kotlin.text.split as ktSplit

@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER)
annotation class JsonNotNull

open class UTSObject

/** A JS function handed to native code. */
abstract class UTSCallback {
    /** The native wrapper that generated code caches on the JS function. */
    var fnJS: Any? = null

    abstract operator fun invoke(vararg args: Any?): Any?
}

open class UTSError(override var message: String = "") : Exception(message) {
    open var name: String = "Error"
}

/** A JS plain object: its own keys, plus the declared properties of a subclass. */
open class UTSJSONObject() : UTSObject() {
    private val values = LinkedHashMap<String, Any?>()

    constructor(map: kotlin.collections.Map<String, Any?>) : this() {
        values.putAll(map)
    }

    operator fun get(key: String): Any? = if (values.containsKey(key)) values[key] else declared(this)[key]

    operator fun set(key: String, value: Any?) {
        val setter = javaClass.methods.firstOrNull { it.name == "set" + key.replaceFirstChar { c -> c.uppercase() } && it.parameterCount == 1 && it.declaringClass != UTSJSONObject::class.java }
        if (setter != null && (value == null || boxed(setter.parameterTypes[0]).isInstance(value))) setter.invoke(this, value) else values[key] = value
    }

    fun getString(key: String): String? = get(key) as? String
    fun getNumber(key: String): Number? = get(key) as? Number
    fun getBoolean(key: String): Boolean? = get(key) as? Boolean
    fun getJSON(key: String): UTSJSONObject? = get(key) as? UTSJSONObject
    fun getArray(key: String): UTSArray<Any?>? = (get(key) as? List<*>)?.let { list -> UTSArray<Any?>().also { it.addAll(list) } }
    fun toMap(): kotlin.collections.Map<String, Any?> = LinkedHashMap(declared(this)).also { it.putAll(values) }
    override fun toString(): String = JSON.stringify(this) ?: "{}"
}

private fun boxed(c: Class<*>): Class<*> = if (!c.isPrimitive) c else when (c) {
    java.lang.Boolean.TYPE -> java.lang.Boolean::class.java
    java.lang.Integer.TYPE -> java.lang.Integer::class.java
    java.lang.Double.TYPE -> java.lang.Double::class.java
    java.lang.Float.TYPE -> java.lang.Float::class.java
    java.lang.Long.TYPE -> java.lang.Long::class.java
    else -> c
}

/** The public properties that a subclass of UTSObject declares, by name, in declaration order. */
internal fun declared(obj: Any): LinkedHashMap<String, Any?> {
    val out = LinkedHashMap<String, Any?>()
    val chain = generateSequence<Class<*>>(obj.javaClass) { it.superclass }
        .takeWhile { it != UTSObject::class.java && it != UTSJSONObject::class.java && it != Any::class.java }.toList().asReversed()
    for (cls in chain) for (field in cls.declaredFields) {
        if (java.lang.reflect.Modifier.isStatic(field.modifiers) || field.isSynthetic) continue
        val getter = obj.javaClass.methods.firstOrNull { it.parameterCount == 0 && (it.name == "get" + field.name.replaceFirstChar { c -> c.uppercase() } || it.name == field.name && field.name.startsWith("is")) } ?: continue
        out[field.name] = try { getter.invoke(obj) } catch (e: java.lang.reflect.InvocationTargetException) { continue }
    }
    return out
}

open class UTSArray<T>() : ArrayList<T>() {
    constructor(items: Collection<T>) : this() {
        addAll(items)
    }

    val length: Number get() = size

    fun push(vararg items: T): Number {
        addAll(items)
        return size
    }

    fun <R> map(transform: (T) -> R): UTSArray<R> = UTSArray<R>().also { out -> forEach { out.add(transform(it)) } }

    operator fun get(index: Number): T = get(index.toInt())
    operator fun set(index: Number, value: T): T = set(index.toInt(), value)
}

fun <T> _uA(vararg items: T): UTSArray<T> = UTSArray<T>().also { it.addAll(items) }

fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject = UTSJSONObject().also { o -> pairs.forEach { o[it.first] = it.second } }

/** JS Map: keeps insertion order. */
open class Map<K, V>() : LinkedHashMap<K, V>() {
    @Suppress("UNCHECKED_CAST")
    constructor(entries: Iterable<List<*>>?) : this() {
        entries?.forEach { put(it[0] as K, it[1] as V) }
    }

    open fun set(key: K, value: V): Map<K, V> {
        put(key, value)
        return this
    }

    open fun has(key: K): Boolean = containsKey(key)
    /**
     * Removing a key whose value is null returns false, where JavaScript's Map.delete returns
     * true.
     */
    open fun delete(key: K): Boolean = remove(key) != null || false
}

/**
 * Flags other than i, m and g, such as s and y, have no effect here, unlike JavaScript.
 */
class UTSRegExp(val source: String, val flags: String) {
    internal val regex = Regex(source, buildSet {
        if (flags.contains('i')) add(RegexOption.IGNORE_CASE)
        if (flags.contains('m')) add(RegexOption.MULTILINE)
    })
    val global: Boolean get() = flags.contains('g')
    fun test(string: String): Boolean = regex.containsMatchIn(string)
}

// ---- numbers, as JavaScript computes them ----

private fun integral(n: Number) = n is Int || n is Long || n is Short || n is Byte

/** A whole result is an Int where it fits, a Long past that, else a Double. */
internal fun jsNumber(d: Double): Number =
    if (d.isFinite() && d == kotlin.math.floor(d)) {
        // A negative zero turns into Int 0 here, so Math.ceil(-0.5) gives 0, where JavaScript
        // keeps -0.
        if (d >= Int.MIN_VALUE && d <= Int.MAX_VALUE) d.toInt() else if (kotlin.math.abs(d) < 9.0E15) d.toLong() else d
    } else d

internal fun jsNumber(l: Long): Number = if (l >= Int.MIN_VALUE && l <= Int.MAX_VALUE) l.toInt() else l

operator fun Number.plus(other: Number): Number =
    if (integral(this) && integral(other)) jsNumber(toLong() + other.toLong()) else jsNumber(toDouble() + other.toDouble())

operator fun Number.minus(other: Number): Number =
    if (integral(this) && integral(other)) jsNumber(toLong() - other.toLong()) else jsNumber(toDouble() - other.toDouble())

/**
 * Two Long operands multiply in 64 bits and wrap on overflow, so 3000000000 * 4000000000 gives a
 * wrong Long, where JavaScript yields about 1.2E19.
 */
operator fun Number.times(other: Number): Number =
    if (integral(this) && integral(other)) jsNumber(toLong() * other.toLong()) else jsNumber(toDouble() * other.toDouble())

operator fun Number.div(other: Number): Number = jsNumber(toDouble() / other.toDouble())

operator fun Number.rem(other: Number): Number = jsNumber(toDouble() % other.toDouble())

/**
 * Double.compareTo orders NaN above every number and equal to itself, so NaN > 1 is true here,
 * where any JavaScript comparison with NaN is false.
 */
operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

operator fun Number.unaryMinus(): Number = jsNumber(-toDouble())

operator fun Number.inc(): Number = this + 1

operator fun Number.dec(): Number = this - 1

/**
 * A fractional value ignores the radix and prints in decimal, so 0.5.toString(2) gives 0.5 where
 * JavaScript gives 0.1.
 */
fun Number.toString(radix: Number): String =
    if (integral(this) || toDouble() == kotlin.math.floor(toDouble())) java.lang.Long.toString(toDouble().toLong(), radix.toInt()) else toDouble().toString()

fun parseInt(string: String?, radix: Number? = null): Number {
    var s = (string ?: "").trim()
    var sign = 1
    if (s.startsWith("-") || s.startsWith("+")) { if (s[0] == '-') sign = -1; s = s.substring(1) }
    var r = radix?.toInt() ?: 0
    if ((r == 0 || r == 16) && (s.startsWith("0x") || s.startsWith("0X"))) { s = s.substring(2); r = 16 }
    if (r == 0) r = 10
    val digits = s.takeWhile { Character.digit(it, r) >= 0 }
    if (digits.isEmpty()) return Double.NaN
    return jsNumber(sign * java.math.BigInteger(digits, r).toDouble())
}

fun parseFloat(string: String?): Number {
    val m = Regex("^[+-]?(Infinity|\\d+\\.?\\d*([eE][+-]?\\d+)?|\\.\\d+([eE][+-]?\\d+)?)").find((string ?: "").trim()) ?: return Double.NaN
    return jsNumber(m.value.replace("Infinity", "1E400").toDouble())
}

object Math {
    fun abs(x: Number): Number = jsNumber(kotlin.math.abs(x.toDouble()))
    fun floor(x: Number): Number = jsNumber(kotlin.math.floor(x.toDouble()))
    fun ceil(x: Number): Number = jsNumber(kotlin.math.ceil(x.toDouble()))
    fun round(x: Number): Number = jsNumber(kotlin.math.floor(x.toDouble() + 0.5))
    fun sqrt(x: Number): Number = jsNumber(kotlin.math.sqrt(x.toDouble()))
    fun sin(x: Number): Number = jsNumber(kotlin.math.sin(x.toDouble()))
    fun cos(x: Number): Number = jsNumber(kotlin.math.cos(x.toDouble()))
    fun random(): Number = kotlin.random.Random.nextDouble()
    fun max(vararg xs: Number): Number = jsNumber(xs.fold(Double.NEGATIVE_INFINITY) { a, b -> kotlin.math.max(a, b.toDouble()) })
    fun min(vararg xs: Number): Number = jsNumber(xs.fold(Double.POSITIVE_INFINITY) { a, b -> kotlin.math.min(a, b.toDouble()) })
}

object Date {
    fun now(): Number = System.currentTimeMillis()
}

// ---- strings, as JavaScript treats them ----

fun String.indexOf(searchString: String, position: Number? = null): Number =
    (this as java.lang.String).indexOf(searchString, (position ?: 0).toInt().coerceIn(0, length))

fun String.includes(searchString: String): Boolean = contains(searchString)

fun String.substring(start: Number, end: Number? = null): String {
    var a = start.toDouble().let { if (it.isNaN()) 0 else it.toInt() }.coerceIn(0, length)
    var b = (end ?: length).toDouble().let { if (it.isNaN()) 0 else it.toInt() }.coerceIn(0, length)
    if (a > b) { val t = a; a = b; b = t }
    return (this as java.lang.String).substring(a, b)
}

fun String.slice(start: Number = 0, end: Number? = null): String {
    fun at(n: Number) = n.toInt().let { if (it < 0) kotlin.math.max(0, length + it) else kotlin.math.min(it, length) }
    val a = at(start)
    val b = at(end ?: length)
    return if (a < b) (this as java.lang.String).substring(a, b) else ""
}

fun String.concat(vararg strings: String): String = this + strings.joinToString("")

/**
 * The replacement is inserted as it stands, so patterns such as $& or $$ are not expanded as
 * JavaScript expands them.
 */
fun String.replace(searchValue: String, replaceValue: String): String {
    val i = (this as java.lang.String).indexOf(searchValue)
    return if (i < 0) this else (this as java.lang.String).substring(0, i) + replaceValue + (this as java.lang.String).substring(i + searchValue.length)
}

fun String.replace(regExp: UTSRegExp, replaceValue: String): String =
    if (regExp.global) regExp.regex.replace(this, replaceValue) else regExp.regex.replaceFirst(this, replaceValue)

fun String.split(separator: String): UTSArray<String> =
    UTSArray(if (separator.isEmpty()) map { it.toString() } else ktSplit(separator))

fun String.toLowerCase(): String = lowercase()
fun String.toUpperCase(): String = uppercase()
/**
 * Ignores the device locale and gives the same result as toLowerCase.
 */
fun String.toLocaleLowerCase(): String = lowercase()

// ---- console and timers ----

object console {
    fun log(vararg args: Any?) = println(args.joinToString(" ") { str(it) })
    fun info(vararg args: Any?) = println(args.joinToString(" ") { str(it) })
    fun warn(vararg args: Any?) = System.err.println(args.joinToString(" ") { str(it) })
    fun error(vararg args: Any?) = System.err.println(args.joinToString(" ") { str(it) })
    private fun str(v: Any?): String = if (v is String) v else JSON.stringify(v) ?: v.toString()
}

private val timers = HashMap<Int, Runnable>()
private val timerIds = AtomicInteger(0)
private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

/** Runs the callback on the main looper after the delay, as the host's event loop does. */
fun setTimeout(callback: () -> Unit, delay: Number? = 0): Number {
    val id = timerIds.incrementAndGet()
    val task = Runnable { synchronized(timers) { timers.remove(id) }; callback() }
    synchronized(timers) { timers[id] = task }
    mainHandler.postDelayed(task, (delay ?: 0).toLong())
    return id
}

fun clearTimeout(id: Number?) {
    val task = synchronized(timers) { timers.remove(id?.toInt()) } ?: return
    mainHandler.removeCallbacks(task)
}
