/*
 * For each finished Cronet request, reports the negotiated protocol and the URL to the log and to
 * an optional callback, running on the executor it is given.
 */
package uts.sdk.modules.quicRequest

import android.util.Log

import io.dcloud.uts.UTSCallback

import java.util.concurrent.Executor

import org.chromium.net.RequestFinishedInfo

open class ProtoLogListener : RequestFinishedInfo.Listener {
  private var cb: UTSCallback? = null;

  constructor(executor: Executor, callback: UTSCallback?) : super(executor) {
    this.cb = callback;
  }

  override fun onRequestFinished(info: RequestFinishedInfo): Unit {
    try {
      val resp = info.getResponseInfo();
      val protocol = if (resp != null) resp.getNegotiatedProtocol() else "no-response";
      // An empty protocol prints as (cached/unknown), and errors are swallowed so that logging
      // does not disturb the request.
      val pname = if (protocol == "") "(cached/unknown)" else protocol;
      val msg = pname + "  " + info.getUrl();
      Log.d("QuicProto", msg);
      val sink = cb;
      if (sink != null) {
        sink(msg);
      }
    }
    catch (e: Throwable) {
    }
  }
}
