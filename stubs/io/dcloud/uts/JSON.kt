// Stand-in for the uni-app X host's JSON (io.dcloud.uts.JSON): strict JSON text to UTSJSONObject,
// UTSArray, String, Number, Boolean and null, and back; UTSObjects by their public properties.
package io.dcloud.uts

object JSON {
    fun parse(text: String): Any? {
        val p = Parser(text)
        val v = p.value()
        p.space()
        if (p.i != text.length) throw UTSError("JSON.parse: unexpected character at ${p.i}")
        return v
    }

    /**
     * Numbers are written with Kotlin's Double.toString once they pass the Long range that
     * jsNumber keeps, so 1e21 comes out as 1.0E21, where JavaScript writes 1e+21.
     */
    fun stringify(value: Any?): String = StringBuilder().also { write(it, if (skip(value)) null else value) }.toString()

    private fun skip(v: Any?) = v is Function<*> || v is UTSCallback

    /**
     * Any Kotlin Map, the JS Map class here included, is written as an object of its entries,
     * where JavaScript's JSON.stringify writes a Map as {}.
     */
    private fun write(sb: StringBuilder, v: Any?) {
        when (v) {
            null -> sb.append("null")
            is String -> quote(sb, v)
            is Boolean -> sb.append(v)
            is Number -> { val d = v.toDouble(); if (!d.isFinite()) sb.append("null") else sb.append(jsNumber(d).let { if (it is Double) it.toString() else it.toString() }) }
            is UTSJSONObject -> obj(sb, v.toMap())
            is kotlin.collections.Map<*, *> -> obj(sb, v.entries.associate { it.key.toString() to it.value })
            is Iterable<*> -> { sb.append('['); v.forEachIndexed { i, e -> if (i > 0) sb.append(','); if (skip(e)) sb.append("null") else write(sb, e) }; sb.append(']') }
            is Array<*> -> write(sb, v.toList())
            is UTSObject -> obj(sb, declared(v))
            else -> quote(sb, v.toString())
        }
    }

    private fun obj(sb: StringBuilder, m: kotlin.collections.Map<String, Any?>) {
        sb.append('{')
        var first = true
        for ((k, e) in m) {
            if (skip(e)) continue
            if (!first) sb.append(',')
            first = false
            quote(sb, k); sb.append(':'); write(sb, e)
        }
        sb.append('}')
    }

    private fun quote(sb: StringBuilder, s: String) {
        sb.append('"')
        for (c in s) when {
            c == '"' -> sb.append("\\\"")
            c == '\\' -> sb.append("\\\\")
            c == '\n' -> sb.append("\\n")
            c == '\r' -> sb.append("\\r")
            c == '\t' -> sb.append("\\t")
            c < ' ' -> sb.append(String.format("\\u%04x", c.code))
            else -> sb.append(c)
        }
        sb.append('"')
    }

    private class Parser(val s: String) {
        var i = 0
        fun space() { while (i < s.length && s[i].isWhitespace()) i++ }
        fun fail(): Nothing = throw UTSError("JSON.parse: unexpected ${if (i < s.length) "character at $i" else "end"}")
        fun value(): Any? {
            space()
            if (i >= s.length) fail()
            return when (val c = s[i]) {
                '{' -> {
                    i++
                    val o = UTSJSONObject()
                    space()
                    if (s.getOrNull(i) == '}') { i++; return o }
                    while (true) {
                        space(); if (s.getOrNull(i) != '"') fail()
                        val k = string(); space()
                        if (s.getOrNull(i) != ':') fail(); i++
                        o[k] = value(); space()
                        when (s.getOrNull(i)) { ',' -> i++; '}' -> { i++; return o }; else -> fail() }
                    }
                    @Suppress("UNREACHABLE_CODE") o
                }
                '[' -> {
                    i++
                    val a = UTSArray<Any?>()
                    space()
                    if (s.getOrNull(i) == ']') { i++; return a }
                    while (true) {
                        a.add(value()); space()
                        when (s.getOrNull(i)) { ',' -> i++; ']' -> { i++; return a }; else -> fail() }
                    }
                    @Suppress("UNREACHABLE_CODE") a
                }
                '"' -> string()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> if (c == '-' || c.isDigit()) number() else fail()
            }
        }
        fun word(w: String, v: Any?): Any? { if (!s.startsWith(w, i)) fail(); i += w.length; return v }
        fun number(): Number {
            val m = Regex("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?").find(s, i)?.takeIf { it.range.first == i } ?: fail()
            i = m.range.last + 1
            return jsNumber(m.value.toDouble())
        }
        fun string(): String {
            i++
            val sb = StringBuilder()
            while (true) {
                if (i >= s.length) fail()
                val c = s[i++]
                when {
                    c == '"' -> return sb.toString()
                    c == '\\' -> {
                        if (i >= s.length) fail()
                        when (val e = s[i++]) {
                            'n' -> sb.append('\n'); 't' -> sb.append('\t'); 'r' -> sb.append('\r'); 'b' -> sb.append('\b'); 'f' -> sb.append('\u000c')
                            'u' -> { if (i + 4 > s.length) fail(); sb.append(s.substring(i, i + 4).toInt(16).toChar()); i += 4 }
                            '"', '\\', '/' -> sb.append(e)
                            else -> fail()
                        }
                    }
                    c < ' ' -> fail()
                    else -> sb.append(c)
                }
            }
        }
    }
}
