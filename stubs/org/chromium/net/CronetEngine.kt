// Stand-in for Cronet (org.chromium.net.CronetEngine), whose network engine can't run on the JVM:
// a small working replacement that hands each request on to the JDK's HttpURLConnection and, when
// the request ends, tells the registered listeners its URL and the protocol that was spoken.
package org.chromium.net

import android.content.Context
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection

abstract class CronetEngine {
    abstract fun openConnection(url: URL): URLConnection
    abstract fun addRequestFinishedListener(listener: RequestFinishedInfo.Listener)
    abstract fun removeRequestFinishedListener(listener: RequestFinishedInfo.Listener)

    open class Builder(private val context: Context) {
        private var http2 = true
        private var quic = false
        private var brotli = false

        open fun enableHttp2(value: Boolean): Builder = apply { http2 = value }
        open fun enableQuic(value: Boolean): Builder = apply { quic = value }
        open fun enableBrotli(value: Boolean): Builder = apply { brotli = value }
        open fun build(): CronetEngine = JdkCronetEngine()
    }
}

private class JdkCronetEngine : CronetEngine() {
    private val listeners = java.util.concurrent.CopyOnWriteArrayList<RequestFinishedInfo.Listener>()

    override fun openConnection(url: URL): URLConnection = Connection(url, url.openConnection() as HttpURLConnection)
    override fun addRequestFinishedListener(listener: RequestFinishedInfo.Listener) { listeners.addIfAbsent(listener) }
    override fun removeRequestFinishedListener(listener: RequestFinishedInfo.Listener) { listeners.remove(listener) }

    /** Hands every call on to the JDK connection; the request ends at disconnect. */
    private inner class Connection(url: URL, private val jdk: HttpURLConnection) : HttpURLConnection(url) {
        private var protocol: String? = null
        private var finished = false

        override fun connect() = jdk.connect()
        override fun usingProxy(): Boolean = jdk.usingProxy()
        override fun setRequestMethod(method: String) = jdk.setRequestMethod(method)
        override fun getRequestMethod(): String = jdk.requestMethod
        override fun setConnectTimeout(timeout: Int) = jdk.setConnectTimeout(timeout)
        override fun setReadTimeout(timeout: Int) = jdk.setReadTimeout(timeout)
        override fun setInstanceFollowRedirects(follow: Boolean) = jdk.setInstanceFollowRedirects(follow)
        override fun setRequestProperty(key: String, value: String) = jdk.setRequestProperty(key, value)
        override fun setDoOutput(value: Boolean) = jdk.setDoOutput(value)
        override fun getOutputStream(): OutputStream = jdk.outputStream
        override fun getInputStream(): InputStream = jdk.inputStream
        override fun getErrorStream(): InputStream? = jdk.errorStream
        // The JDK lists a repeated header's values last to first; hand them on in the order sent.
        override fun getHeaderFields(): MutableMap<String?, MutableList<String>> =
            jdk.headerFields.mapValuesTo(LinkedHashMap()) { it.value.reversed().toMutableList() }
        override fun getHeaderField(name: String?): String? = jdk.getHeaderField(name)
        override fun getHeaderField(n: Int): String? = jdk.getHeaderField(n)
        override fun getHeaderFieldKey(n: Int): String? = jdk.getHeaderFieldKey(n)

        override fun getResponseCode(): Int {
            val code = jdk.responseCode
            // The status line names the protocol that was spoken, e.g. "HTTP/1.1 200 OK".
            protocol = jdk.getHeaderField(0)?.substringBefore(' ')?.lowercase() ?: ""
            return code
        }

        override fun disconnect() {
            jdk.disconnect()
            if (finished) return
            finished = true
            val info = Finished(url.toString(), protocol?.let { Response(it) })
            for (l in listeners) l.getExecutor().execute { l.onRequestFinished(info) }
        }
    }

    private class Finished(private val url: String, private val response: UrlResponseInfo?) : RequestFinishedInfo() {
        override fun getUrl(): String = url
        override fun getResponseInfo(): UrlResponseInfo? = response
    }

    private class Response(private val protocol: String) : UrlResponseInfo() {
        override fun getNegotiatedProtocol(): String = protocol
    }
}
