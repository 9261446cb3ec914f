/*
 * Sends HTTP requests through one shared Cronet engine with HTTP/2, QUIC and Brotli enabled, and
 * can log the negotiated protocol of each finished request. request parses a JSON options string,
 * runs the exchange on the io dispatcher and answers with a JSON string through success or fail.
 * setProtocolLog attaches or detaches a ProtoLogListener on that same engine.
 */
package uts.sdk.modules.quicRequest

import android.util.Log

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.toUpperCase

import java.io.ByteArrayOutputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

import org.chromium.net.CronetEngine

@JvmField
var engine: CronetEngine? = null

/**
 * Created on the first enable and kept after disable, so later enables reattach the same listener
 * together with its first callback.
 */
var protoListener: ProtoLogListener? = null

/**
 * 打开/关闭协议日志。
 * 开启时注册 logger，每个请求结束都会回调：协议(h3/h2/h1.1) + url。
 */
fun setProtocolLog(enable: Boolean, logCallback: UTSCallback): Unit {
  // Building the engine can also throw here. Any failure is logged and sent to logCallback rather
  // than propagating.
  try {
    val e = getEngine()
    if (enable) {
      if (protoListener == null) {
        // Per-request lines go to the callback given at creation, so a later call's logCallback
        // only receives the enabled message.
        protoListener = ProtoLogListener(Executors.newSingleThreadExecutor(), logCallback)
      }
      e.addRequestFinishedListener(protoListener!!)
      Log.d("QuicProto", "protocol log ENABLED")
      logCallback("[QuicProto] 协议日志已开启，发起请求后这里会逐条打印 h3/h2/http1.1")
    } else {
      val l = protoListener
      if (l != null) {
        e.removeRequestFinishedListener(l)
        Log.d("QuicProto", "protocol log DISABLED")
        logCallback("[QuicProto] 协议日志已关闭")
      }
    }
  }
  catch (e: Throwable) {
    Log.d("QuicProto", "setProtocolLog failed: " + (e.message ?: ""))
    logCallback("[QuicProto] 开启失败: " + (e.message ?: ""))
  }
}

/**
 * Produces the error payload passed to fail: a JSON string with errCode and errMsg.
 */
fun buildError(code: Number, message: String): String {
  val err = UTSJSONObject()
  err.set("errCode", code)
  err.set("errMsg", message)
  return JSON.stringify(err)
}

/**
 * Builds the engine lazily on first use, and the lock keeps concurrent callers from building two
 * engines. It needs a non-null app context.
 */
@Synchronized
fun getEngine(): CronetEngine {
  if (engine == null) {
    val builder = CronetEngine.Builder(UTSAndroid.getAppContext()!!)
    builder.enableHttp2(true)
    builder.enableQuic(true)
    builder.enableBrotli(true)
    engine = builder.build()
  }
  return engine!!
}

fun request(
  optionsJson: String,
  success: UTSCallback,
  fail: UTSCallback,
): Boolean {
  val dispatcher = UTSAndroid.getDispatcher("io")
  // Runs on the io dispatcher, so request returns true at once and the outcome arrives later
  // through success or fail.
  dispatcher.async(fun(param: Any?) {
  var connection: HttpURLConnection? = null
  try {
    val options = JSON.parse(optionsJson) as UTSJSONObject
    val urlString = options.getString("url")
    if ((urlString == null || urlString == "")) {
      fail(buildError(-1, "url 缺失"))
      // Returns from the dispatched function only, and finally still runs with no connection.
      return
    }
    val method = (options.getString("method") ?: "GET").toUpperCase()
    val bodyStr = options.getString("body") ?: ""
    // The timeout defaults to 60000 and is applied to both connect and read.
    val timeout = (options.getNumber("timeout") ?: 60000).toInt()

    // 走 Cronet 的 HTTP/2 + QUIC
    val url = URL(urlString)
    connection = getEngine().openConnection(url) as HttpURLConnection
    connection.setRequestMethod(method)
    connection.setConnectTimeout(timeout)
    connection.setReadTimeout(timeout)
    connection.setInstanceFollowRedirects(true)

    val headers = options.getArray("headers")
    if (headers != null) {
      var hi: Number = 0
      while (hi < headers.length) {
        val h = headers[hi] as UTSJSONObject
        val hName = h.getString("name")
        val hValue = h.getString("value")
        if (hName != null && hValue != null) {
          connection.setRequestProperty(hName, hValue)
        }
        hi++
      }
    }

    // A body is written only when it is non-empty and the method is neither GET nor HEAD.
    // Otherwise it is dropped.
    if (bodyStr.length > 0 && method != "GET" && method != "HEAD") {
      connection.setDoOutput(true)
      val outWriter = OutputStreamWriter(connection.getOutputStream(), "UTF-8")
      outWriter.write(bodyStr)
      outWriter.flush()
      outWriter.close()
    }

    val statusCode = connection.getResponseCode()
    // For error statuses getInputStream throws, so the error stream is read instead and 4xx or 5xx
    // bodies still reach success.
    val inputStream = try {
      connection.getInputStream()
    }
    catch (e: Throwable) {
      connection.getErrorStream()
    }
    val bo = ByteArrayOutputStream()
    if (inputStream != null) {
      val arr = ByteArray(8192)
      var len: Int = inputStream.read(arr)
      while (len != -1) {
        bo.write(arr, 0, len)
        len = inputStream.read(arr)
      }
      inputStream.close()
    }
    val data = bo.toString("UTF-8")

    val respHeaders = UTSJSONObject()
    for ((hKey, hValues) in connection.getHeaderFields()) {
      // The null key holds the status line and is skipped. Repeated headers are joined, e.g. two
      // Set-Cookie values become one comma-separated string.
      if (hKey != null) {
        respHeaders.set(hKey, hValues.joinToString(", "))
      }
    }
    val result = UTSJSONObject()
    result.set("statusCode", statusCode)
    result.set("data", data)
    result.set("header", respHeaders)
    success(JSON.stringify(result))
  }
  catch (e: Throwable) {
    fail(buildError(-1, e.message ?: "request failed"))
  }
  finally {
    if (connection != null) {
      connection.disconnect()
    }
  }
  }, null)
  return true
}

fun setProtocolLogByJs(
  enable: Boolean,
  logCallback: UTSCallback,
): Unit {
  setProtocolLog(enable, logCallback);
}

fun requestByJs(
  optionsJson: String,
  success: UTSCallback,
  fail: UTSCallback,
): Boolean {
  return request(optionsJson, success, fail);
}
