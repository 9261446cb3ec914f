// Stand-in for the SVGA player's parser (see SVGAImageView.kt): reads a version-1 SVGA file, a zip
// whose movie.spec JSON gives the view box, fps and frame count, on a background thread; anything
// it can't read goes to onError.
package com.opensource.svgaplayer

import android.content.Context
import java.io.InputStream
import java.net.URL
import java.util.concurrent.Executors
import java.util.zip.ZipInputStream
import org.json.JSONObject

class SVGAParser(private val context: Context) {
    interface ParseCompletion {
        fun onComplete(videoItem: SVGAVideoEntity)
        fun onError()
    }

    interface PlayCallback {
        fun onPlay(file: List<java.io.File>)
    }

    fun decodeFromURL(url: URL, callback: ParseCompletion?, playCallback: PlayCallback?): (() -> Unit)? {
        worker.execute { parse({ url.openStream() }, true, callback) }
        // Returns null, so there is nothing to cancel, and playCallback is never called.
        return null
    }

    fun decodeFromInputStream(inputStream: InputStream, cacheKey: String, callback: ParseCompletion?, closeInputStream: Boolean = false, playCallback: PlayCallback? = null, alias: String? = null) {
        worker.execute { parse({ inputStream }, closeInputStream, callback) }
    }

    private fun parse(open: () -> InputStream, close: Boolean, callback: ParseCompletion?) {
        val video = try {
            val input = open()
            try { read(input) } finally { if (close) input.close() }
        } catch (e: Exception) {
            null
        }
        if (video != null) callback?.onComplete(video) else callback?.onError()
    }

    private fun read(input: InputStream): SVGAVideoEntity? {
        val zip = ZipInputStream(input)
        var entry = zip.nextEntry
        while (entry != null) {
            // Only a zip holding movie.spec (SVGA 1.x JSON) is read; a 2.x file with movie.binary,
            // which the library parses, ends in onError here.
            if (entry.name == "movie.spec") {
                val movie = JSONObject(zip.readBytes().toString(Charsets.UTF_8)).getJSONObject("movie")
                val box = movie.optJSONObject("viewBox")
                val frames = movie.getInt("frames")
                if (frames <= 0) return null
                return SVGAVideoEntity(frames, movie.optInt("fps", 20), (box?.optDouble("width", 0.0) ?: 0.0).toInt() to (box?.optDouble("height", 0.0) ?: 0.0).toInt())
            }
            entry = zip.nextEntry
        }
        return null
    }

    companion object {
        private val worker = Executors.newCachedThreadPool { r -> Thread(r, "svga-parser").also { it.isDaemon = true } }
    }
}

class SVGAVideoEntity(val frames: Int, val FPS: Int, val videoSize: Pair<Int, Int>) {
    var cleared = false
        private set

    fun clear() { cleared = true }
}
