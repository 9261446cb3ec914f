// Stand-in for Cronet's RequestFinishedInfo (see CronetEngine.kt): what a listener hears when a
// request ends.
package org.chromium.net

import java.util.concurrent.Executor

abstract class RequestFinishedInfo {
    abstract fun getUrl(): String
    abstract fun getResponseInfo(): UrlResponseInfo?

    abstract class Listener(private val executor: Executor) {
        abstract fun onRequestFinished(requestInfo: RequestFinishedInfo)
        fun getExecutor(): Executor = executor
    }
}

abstract class UrlResponseInfo {
    abstract fun getNegotiatedProtocol(): String
}
