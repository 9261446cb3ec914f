// Stand-in for the Queen beauty engine (com.aliyun.android.libqueen), a renderer: it keeps the
// beauty types and parameters written to it and hands textures back unchanged.
package com.aliyun.android.libqueen.aio

import android.content.Context
import com.aliyun.android.libqueen.aiobasic.QueenEngine

class QueenConfig {
    var enableDebugLog = false
}

interface IBeautyParamsHolder {
    fun onWriteParamsToBeauty(target: Any)
}

interface QueenBeautyInterface {
    fun onProcessTexture(texture: Int, oesTexture: Boolean, matrix: FloatArray?, width: Int, height: Int, inputAngle: Int, outputAngle: Int, flipAxis: Int): Int
    fun release()
}

class QueenBeautyWrapper : QueenBeautyInterface {
    private var engine: QueenEngine? = null
    private var params: IBeautyParamsHolder? = null

    fun init(context: Context, config: QueenConfig) { engine = QueenEngine() }
    fun setBeautyParams(holder: IBeautyParamsHolder) { params = holder }

    override fun onProcessTexture(texture: Int, oesTexture: Boolean, matrix: FloatArray?, width: Int, height: Int, inputAngle: Int, outputAngle: Int, flipAxis: Int): Int {
        val e = checkNotNull(engine) { "init first" }
        params?.onWriteParamsToBeauty(e)
        return texture
    }

    override fun release() {
        engine?.release()
        engine = null
    }
}
