// Stand-in for ML Kit barcode scanning (com.google.mlkit.vision.barcode), whose model is Android-only
// native code: hands decoding on to ZXing (every code in the picture, in the formats asked for) and
// answers through play-services Tasks; a decoding error fails the task.
package com.google.mlkit.vision.barcode

import android.graphics.Point
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import java.util.concurrent.Executors

class BarcodeScannerOptions private constructor(val formats: IntArray) {
    class Builder {
        private var formats = intArrayOf(Barcode.FORMAT_ALL_FORMATS)
        fun setBarcodeFormats(format: Int, vararg moreFormats: Int): Builder = apply { formats = intArrayOf(format, *moreFormats) }
        fun build(): BarcodeScannerOptions = BarcodeScannerOptions(formats)
    }
}

object BarcodeScanning {
    @JvmStatic fun getClient(): BarcodeScanner = BarcodeScanner(BarcodeScannerOptions.Builder().build())
    @JvmStatic fun getClient(options: BarcodeScannerOptions): BarcodeScanner = BarcodeScanner(options)
}

class BarcodeScanner internal constructor(private val options: BarcodeScannerOptions) : AutoCloseable {
    fun process(image: InputImage): Task<List<Barcode>> = Tasks.call(worker) { decode(image) }

    /**
     * Does nothing here, while ML Kit's close releases the detector's resources.
     */
    override fun close() {}

    private fun decode(image: InputImage): List<Barcode> {
        val source = PlanarYUVLuminanceSource(image.upright(), image.width, image.height, 0, 0, image.width, image.height, false)
        val hints = HashMap<DecodeHintType, Any>()
        hints[DecodeHintType.TRY_HARDER] = true
        if (Barcode.FORMAT_ALL_FORMATS !in options.formats) {
            hints[DecodeHintType.POSSIBLE_FORMATS] = options.formats.toList().mapNotNull { ZXING[it] }
        }
        val results = try {
            GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(BinaryBitmap(HybridBinarizer(source)), hints)
        } catch (e: NotFoundException) {
            return emptyList()
        }
        return results.map { r ->
            val points = r.resultPoints.filterNotNull().map { Point(it.x.toInt(), it.y.toInt()) }.toTypedArray()
            val box = if (points.isEmpty()) null else Rect(points.minOf { it.x }, points.minOf { it.y }, points.maxOf { it.x }, points.maxOf { it.y })
            Barcode(r.text, box, points, ZXING.entries.firstOrNull { it.value == r.barcodeFormat }?.key ?: Barcode.FORMAT_UNKNOWN)
        }
    }

    companion object {
        private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "barcode-scanner").also { it.isDaemon = true } }
        private val ZXING = mapOf(
            Barcode.FORMAT_CODE_128 to BarcodeFormat.CODE_128, Barcode.FORMAT_CODE_39 to BarcodeFormat.CODE_39,
            Barcode.FORMAT_CODE_93 to BarcodeFormat.CODE_93, Barcode.FORMAT_CODABAR to BarcodeFormat.CODABAR,
            Barcode.FORMAT_DATA_MATRIX to BarcodeFormat.DATA_MATRIX, Barcode.FORMAT_EAN_13 to BarcodeFormat.EAN_13,
            Barcode.FORMAT_EAN_8 to BarcodeFormat.EAN_8, Barcode.FORMAT_ITF to BarcodeFormat.ITF,
            Barcode.FORMAT_QR_CODE to BarcodeFormat.QR_CODE, Barcode.FORMAT_UPC_A to BarcodeFormat.UPC_A,
            Barcode.FORMAT_UPC_E to BarcodeFormat.UPC_E, Barcode.FORMAT_PDF417 to BarcodeFormat.PDF_417,
            Barcode.FORMAT_AZTEC to BarcodeFormat.AZTEC,
        )
    }
}
