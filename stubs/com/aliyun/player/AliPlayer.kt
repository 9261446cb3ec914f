// Stand-in for the AliPlayer SDK (com.aliyun.player), a renderer no registry serves here: the members
// the alexAliplayer view calls. It "plays" a source it can open by the clock: the duration comes
// from the file (a WAV's data chunk or an MP4's movie header), the position advances with the rate
// while playing and is reported as the SDK does; nothing is decoded or drawn.
package com.aliyun.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Surface
import com.aliyun.player.bean.ErrorCode
import com.aliyun.player.bean.ErrorInfo
import com.aliyun.player.bean.InfoBean
import com.aliyun.player.bean.InfoCode
import com.aliyun.player.nativeclass.PlayerConfig
import com.aliyun.player.source.UrlSource
import java.io.DataInputStream
import java.io.File
import java.io.InputStream
import java.net.URL
import java.util.concurrent.Executors

interface IPlayer {
    fun interface OnPreparedListener { fun onPrepared() }
    fun interface OnCompletionListener { fun onCompletion() }
    fun interface OnErrorListener { fun onError(errorInfo: ErrorInfo) }
    fun interface OnInfoListener { fun onInfo(infoBean: InfoBean) }
    fun interface OnStateChangedListener { fun onStateChanged(newState: Int) }
    interface OnLoadingStatusListener {
        fun onLoadingBegin()
        fun onLoadingProgress(percent: Int, netSpeed: Float)
        fun onLoadingEnd()
    }

    enum class ScaleMode { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_TO_FILL }

    companion object {
        const val idle = 0
        const val initalized = 1
        const val prepared = 2
        const val started = 3
        const val paused = 4
        const val stopped = 5
        const val completion = 6
        const val error = 7
    }
}

object AliPlayerFactory {
    @JvmStatic
    fun createAliPlayer(context: Context): AliPlayer = AliPlayer(context.applicationContext)
}

class AliPlayer internal constructor(private val context: Context) {
    private val handler = Handler(Looper.getMainLooper())
    private var source: String? = null
    private var state = IPlayer.idle
    private var positionMs = 0L
    private var startedAt = 0L
    private var released = false

    var isLoop = false
    var isMute = false
    var speed = 1f
    var scaleMode = IPlayer.ScaleMode.SCALE_ASPECT_FIT
    var duration = 0L
        private set
    var videoWidth = 0
        private set
    var videoHeight = 0
        private set
    var surface: Surface? = null
        private set
    private var config = PlayerConfig()

    private var onPrepared: IPlayer.OnPreparedListener? = null
    private var onCompletion: IPlayer.OnCompletionListener? = null
    private var onError: IPlayer.OnErrorListener? = null
    private var onInfo: IPlayer.OnInfoListener? = null
    private var onState: IPlayer.OnStateChangedListener? = null
    private var onLoading: IPlayer.OnLoadingStatusListener? = null

    fun setOnPreparedListener(l: IPlayer.OnPreparedListener?) { onPrepared = l }
    fun setOnCompletionListener(l: IPlayer.OnCompletionListener?) { onCompletion = l }
    fun setOnErrorListener(l: IPlayer.OnErrorListener?) { onError = l }
    fun setOnInfoListener(l: IPlayer.OnInfoListener?) { onInfo = l }
    fun setOnStateChangedListener(l: IPlayer.OnStateChangedListener?) { onState = l }
    fun setOnLoadingStatusListener(l: IPlayer.OnLoadingStatusListener?) { onLoading = l }
    fun setSurface(surface: Surface?) { this.surface = surface }
    fun getConfig(): PlayerConfig = config
    fun setConfig(config: PlayerConfig) { this.config = config }

    fun setDataSource(source: UrlSource) {
        this.source = source.uri
        state(IPlayer.initalized)
    }

    /** Opens the source on a worker thread and reads its duration; an unreadable one is an error. */
    fun prepare() {
        val uri = source ?: return
        onLoading?.onLoadingBegin()
        worker.execute {
            val info = try { open(uri).use { probe(it) } } catch (e: Exception) { null }
            handler.post {
                if (released || uri != source) return@post
                onLoading?.onLoadingEnd()
                if (info == null) {
                    state(IPlayer.error)
                    onError?.onError(ErrorInfo(ErrorCode.ERROR_LOADING_TIMEOUT, "cannot open $uri"))
                    return@post
                }
                duration = info.first
                videoWidth = info.second.first
                videoHeight = info.second.second
                positionMs = config.startTimeMs.coerceIn(0, duration)
                state(IPlayer.prepared)
                onPrepared?.onPrepared()
            }
        }
    }

    fun start() {
        if (state !in listOf(IPlayer.prepared, IPlayer.paused, IPlayer.completion)) return
        if (state == IPlayer.completion) positionMs = 0
        startedAt = android.os.SystemClock.uptimeMillis()
        state(IPlayer.started)
        tick()
    }

    fun pause() {
        if (state != IPlayer.started) return
        advance()
        handler.removeCallbacksAndMessages(null)
        state(IPlayer.paused)
    }

    fun stop() {
        handler.removeCallbacksAndMessages(null)
        positionMs = 0
        state(IPlayer.stopped)
    }

    fun seekTo(ms: Long) {
        advance()
        positionMs = ms.coerceIn(0, duration)
        report()
    }

    fun release() {
        released = true
        handler.removeCallbacksAndMessages(null)
        source = null
    }

    private fun advance() {
        if (state != IPlayer.started) return
        val now = android.os.SystemClock.uptimeMillis()
        positionMs = (positionMs + ((now - startedAt) * speed).toLong()).coerceAtMost(duration)
        startedAt = now
    }

    private fun report() = onInfo?.onInfo(InfoBean(InfoCode.CurrentPosition, positionMs))

    private fun tick() {
        if (released || state != IPlayer.started) return
        advance()
        report()
        if (positionMs >= duration) {
            if (isLoop) {
                positionMs = 0
                onInfo?.onInfo(InfoBean(InfoCode.LoopingStart, 0))
            } else {
                state(IPlayer.completion)
                onCompletion?.onCompletion()
                return
            }
        }
        handler.postDelayed({ tick() }, 100)
    }

    private fun state(s: Int) {
        state = s
        onState?.onStateChanged(s)
    }

    private fun open(uri: String): InputStream = when {
        uri.startsWith("http://") || uri.startsWith("https://") -> URL(uri).openStream()
        uri.startsWith("/android_asset/") -> context.assets.open(uri.removePrefix("/android_asset/"))
        else -> File(uri.removePrefix("file://")).inputStream()
    }

    /**
     * Duration in ms and the picture size: a WAV's chunks are walked to "data", an MP4's top-level
     * boxes to "moov", whose movie header gives the duration and first track header the size.
     */
    private fun probe(input: InputStream): Pair<Long, Pair<Int, Int>>? {
        // Only WAV and MP4 layouts are recognised, so a source in another format the SDK can play,
        // such as FLV or an HLS playlist, cannot give a duration here.
        val data = DataInputStream(input.buffered())
        fun type() = String(ByteArray(4).also { data.readFully(it) }, Charsets.ISO_8859_1)
        fun u32le() = Integer.reverseBytes(data.readInt()).toLong() and 0xffffffffL
        data.mark(12)
        val riff = type()
        data.skipNBytes(4)
        if (riff == "RIFF" && type() == "WAVE") {
            var byteRate = 0L
            while (true) {
                val id = type()
                val size = u32le()
                when (id) {
                    "data" -> return if (byteRate > 0) size * 1000 / byteRate to (0 to 0) else null
                    "fmt " -> { data.skipNBytes(8); byteRate = u32le(); data.skipNBytes(size - 12 + (size and 1)) }
                    else -> data.skipNBytes(size + (size and 1))
                }
            }
        }
        data.reset()
        while (true) {
            val size32 = data.readInt().toLong() and 0xffffffffL
            val type = type()
            val body = if (size32 == 1L) data.readLong() - 16 else size32 - 8
            if (type == "moov") return movie(ByteArray(body.toInt()).also { data.readFully(it) })
            data.skipNBytes(body)
        }
    }

    /** The duration from the movie header and the size from the first track header. */
    private fun movie(head: ByteArray): Pair<Long, Pair<Int, Int>>? {
        val at = String(head, Charsets.ISO_8859_1).indexOf("mvhd")
        if (at < 0) return null
        val data = DataInputStream(head.inputStream(at + 4, head.size))
        val version = data.readByte().toInt()
        data.skipBytes(3)
        val (scale, length) = if (version == 1) { data.skipBytes(16); data.readInt().toLong() to data.readLong() } else { data.skipBytes(8); data.readInt().toLong() to data.readInt().toLong() }
        val tkhd = String(head, Charsets.ISO_8859_1).indexOf("tkhd")
        val size = if (tkhd > 0 && tkhd + 4 + 84 <= head.size) DataInputStream(head.inputStream(tkhd + 4 + 76, 8)).let { it.readInt() shr 16 to (it.readInt() shr 16) } else 0 to 0
        return if (scale > 0) length * 1000 / scale to size else null
    }

    companion object {
        private val worker = Executors.newCachedThreadPool { r -> Thread(r, "aliplayer").also { it.isDaemon = true } }
    }
}
