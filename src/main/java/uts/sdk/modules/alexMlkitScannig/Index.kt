/*
 * Reads barcodes with ML Kit from an image picked from the album, a file path or file URL, a
 * content Uri, or a raw NV21 camera frame. Each image is turned into a SCANNING_PHOTO_RESULT that
 * holds index-aligned corner points, bounding boxes and raw values, plus the image size. Camera
 * scanning starts at openCameraApi, which asks for consent (remembered in storage) and for camera
 * permission, then calls openScanner. openScanner resets the shared session state and posts
 * IntentRunable to the UI thread, and outcomes come back through emitScanResult to callFunEvent. A
 * colour-name table with isValidColor and getDefaultColor normalises colour strings. The ByJs
 * functions adapt each entry point for script callers.
 */
package uts.sdk.modules.alexMlkitScannig

import android.net.Uri

import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

import io.dcloud.uniapp.extapi.getStorageSync
import io.dcloud.uniapp.extapi.setStorageSync
import io.dcloud.uniapp.extapi.showModal
import io.dcloud.uniapp.extapi.showToast
import io.dcloud.uts.Date
import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.UTSRegExp
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.indexOf
import io.dcloud.uts.replace
import io.dcloud.uts.resolveUTSKeyIterator
import io.dcloud.uts.substring
import io.dcloud.uts.times
import io.dcloud.uts.toDeferred
import io.dcloud.uts.toLocaleLowerCase
import io.dcloud.uts.toString

import kotlinx.coroutines.Deferred

import uts.sdk.modules.DCloudUniPrompt.IPromptError
import uts.sdk.modules.DCloudUniPrompt.ShowModalOptions
import uts.sdk.modules.DCloudUniPrompt.ShowModalSuccess
import uts.sdk.modules.DCloudUniPrompt.ShowToastOptions

/**
 * Module-level state shared by every scan session; only emitScanResult and openScanner change
 * it.
 */
var hasResultCallback: Boolean = false
/**
 * Set by openScanner from its onlyCameras argument at the start of every session.
 */
var onlyCamera: Boolean = false
var parentView: android.widget.RelativeLayout? = null
/**
 * Fills one part of the colour-name table. __uts_large_colors_build_0 runs all four fill functions
 * into one map. Keys are lower-case without spaces, which matches the form getDefaultColor reduces
 * its input to before a lookup.
 */
fun __uts_large_colors_fill_fill_1(__map: Map<String, String>) {
    __map.set("primary", "#0579FF")
    __map.set("success", "#09CC54")
    __map.set("danger", "#FE6D1B")
    __map.set("warn", "#F0A22C")
    __map.set("error", "#E2001B")
    __map.set("info", "#F2F2F2")
    __map.set("kleinblue", "#002FA7")
    __map.set("chinesered", "#FF0000")
    __map.set("internationalorange", "#FF4F00")
    __map.set("egyptianvlue", "#1034A6")
    __map.set("parisviolet", "#6C3082")
    __map.set("moroccanblue", "#1256A7")
    __map.set("brazilgreen", "#009B3A")
    __map.set("britishracinggreen", "#004225")
    __map.set("indianyellow", "#E3A857")
    __map.set("australiangold", "#FFDF00")
    __map.set("venetianred", "#C80815")
    __map.set("majorelleblue", "#6050DC")
    __map.set("tuscanred", "#7C3030")
    __map.set("naplesyellow", "#FADA5E")
    __map.set("capumortuum", "#592720")
    __map.set("mayablue", "#73C2FB")
    __map.set("persianrose", "#FE28A2")
    __map.set("tyrianpurple", "#66023C")
    __map.set("saharasand", "#F1E788")
    __map.set("burmeseruby", "#B00A0A")
    __map.set("transparent", "rgba(0,0,0,0)")
    __map.set("aliceblue", "#F0F8FF")
    __map.set("antiquewhite", "#FAEBD7")
    __map.set("aqua", "#00FFFF")
    __map.set("aquamarine", "#7FFFD4")
    __map.set("azure", "#F0FFFF")
    __map.set("beige", "#F5F5DC")
    __map.set("bisque", "#FFE4C4")
    __map.set("black", "#000000")
    __map.set("blanchedalmond", "#FFEBCD")
    __map.set("blue", "#0000FF")
    __map.set("blueviolet", "#8A2BE2")
    __map.set("brown", "#A52A2A")
    __map.set("burlywood", "#DEB887")
    __map.set("cadetblue", "#5F9EA0")
    __map.set("chartreuse", "#7FFF00")
    __map.set("chocolate", "#D2691E")
    __map.set("coral", "#FF7F50")
    __map.set("cornflowerblue", "#6495ED")
    __map.set("cornsilk", "#FFF8DC")
    __map.set("crimson", "#DC143C")
    __map.set("cyan", "#00FFFF")
}
fun __uts_large_colors_fill_fill_2(__map: Map<String, String>) {
    __map.set("darkblue", "#00008B")
    __map.set("darkcyan", "#008B8B")
    __map.set("darkgoldenrod", "#B8860B")
    __map.set("darkgray", "#A9A9A9")
    __map.set("darkgreen", "#006400")
    __map.set("darkkhaki", "#BDB76B")
    __map.set("darkmagenta", "#8B008B")
    __map.set("darkolivegreen", "#556B2F")
    __map.set("darkorange", "#FF8C00")
    __map.set("darkorchid", "#9932CC")
    __map.set("darkred", "#8B0000")
    __map.set("darksalmon", "#E9967A")
    __map.set("darkseagreen", "#8FBC8F")
    __map.set("darkslateblue", "#483D8B")
    __map.set("darkslategray", "#2F4F4F")
    __map.set("darkturquoise", "#00CED1")
    __map.set("darkviolet", "#9400D3")
    __map.set("deeppink", "#FF1493")
    __map.set("deepskyblue", "#00BFFF")
    __map.set("dimgray", "#696969")
    __map.set("dodgerblue", "#1E90FF")
    __map.set("firebrick", "#B22222")
    __map.set("floralwhite", "#FFFAF0")
    __map.set("forestgreen", "#228B22")
    __map.set("fuchsia", "#FF00FF")
    __map.set("gainsboro", "#DCDCDC")
    __map.set("ghostwhite", "#F8F8FF")
    __map.set("gold", "#FFD700")
    __map.set("goldenrod", "#DAA520")
    __map.set("gray", "#808080")
    __map.set("green", "#008000")
    __map.set("greenyellow", "#ADFF2F")
    __map.set("honeydew", "#F0FFF0")
    __map.set("hotpink", "#FF69B4")
    __map.set("indianred", "#CD5C5C")
    __map.set("indigo", "#4B0082")
    __map.set("ivory", "#FFFFF0")
    __map.set("khaki", "#F0E68C")
    __map.set("lavender", "#E6E6FA")
    __map.set("lavenderblush", "#FFF0F5")
    __map.set("lawngreen", "#7CFC00")
    __map.set("lemonchiffon", "#FFFACD")
    __map.set("lightblue", "#ADD8E6")
    __map.set("lightcoral", "#F08080")
    __map.set("lightcyan", "#E0FFFF")
    __map.set("lightgoldenrodyellow", "#FAFAD2")
    __map.set("lightgray", "#D3D3D3")
    __map.set("lightgreen", "#90EE90")
}
fun __uts_large_colors_fill_fill_3(__map: Map<String, String>) {
    __map.set("lightpink", "#FFB6C1")
    __map.set("lightsalmon", "#FFA07A")
    __map.set("lightseagreen", "#20B2AA")
    __map.set("lightskyblue", "#87CEFA")
    __map.set("lightslategray", "#778899")
    __map.set("lightsteelblue", "#B0C4DE")
    __map.set("lightyellow", "#FFFFE0")
    __map.set("lime", "#00FF00")
    __map.set("limegreen", "#32CD32")
    __map.set("linen", "#FAF0E6")
    __map.set("magenta", "#FF00FF")
    __map.set("maroon", "#800000")
    __map.set("mediumaquamarine", "#66CDAA")
    __map.set("mediumblue", "#0000CD")
    __map.set("mediumorchid", "#BA55D3")
    __map.set("mediumpurple", "#9370DB")
    __map.set("mediumseagreen", "#3CB371")
    __map.set("mediumslateblue", "#7B68EE")
    __map.set("mediumspringgreen", "#00FA9A")
    __map.set("mediumturquoise", "#48D1CC")
    __map.set("mediumvioletred", "#C71585")
    __map.set("midnightblue", "#191970")
    __map.set("mintcream", "#F5FFFA")
    __map.set("mistyrose", "#FFE4E1")
    __map.set("moccasin", "#FFE4B5")
    __map.set("navajowhite", "#FFDEAD")
    __map.set("navy", "#000080")
    __map.set("oldlace", "#FDF5E6")
    __map.set("olive", "#808000")
    __map.set("olivedrab", "#6B8E23")
    __map.set("orange", "#FFA500")
    __map.set("orangered", "#FF4500")
    __map.set("orchid", "#DA70D6")
    __map.set("palegoldenrod", "#EEE8AA")
    __map.set("palegreen", "#98FB98")
    __map.set("paleturquoise", "#AFEEEE")
    __map.set("palevioletred", "#DB7093")
    __map.set("papayawhip", "#FFEFD5")
    __map.set("peachpuff", "#FFDAB9")
    __map.set("peru", "#CD853F")
    __map.set("pink", "#FFC0CB")
    __map.set("plum", "#DDA0DD")
    __map.set("powderblue", "#B0E0E6")
    __map.set("purple", "#800080")
    __map.set("rebeccapurple", "#663399")
    __map.set("red", "#FF0000")
    __map.set("rosybrown", "#BC8F8F")
    __map.set("royalblue", "#4169E1")
}
fun __uts_large_colors_fill_fill_4(__map: Map<String, String>) {
    __map.set("saddlebrown", "#8B4513")
    __map.set("salmon", "#FA8072")
    __map.set("sandybrown", "#F4A460")
    __map.set("seagreen", "#2E8B57")
    __map.set("seashell", "#FFF5EE")
    __map.set("sienna", "#A0522D")
    __map.set("silver", "#C0C0C0")
    __map.set("skyblue", "#87CEEB")
    __map.set("slateblue", "#6A5ACD")
    __map.set("slategray", "#708090")
    __map.set("snow", "#FFFAFA")
    __map.set("springgreen", "#00FF7F")
    __map.set("steelblue", "#4682B4")
    __map.set("tan", "#D2B48C")
    __map.set("teal", "#008080")
    __map.set("thistle", "#D8BFD8")
    __map.set("tomato", "#FF6347")
    __map.set("turquoise", "#40E0D0")
    __map.set("violet", "#EE82EE")
    __map.set("wheat", "#F5DEB3")
    __map.set("white", "#FFFFFF")
    __map.set("whitesmoke", "#F5F5F5")
    __map.set("yellow", "#FFFF00")
    __map.set("yellowgreen", "#9ACD32")
}
/**
 * Builds the complete name-to-colour map once. The four fill functions add different keys, so the
 * order they run in does not change the contents.
 */
fun __uts_large_colors_build_0(): Map<String, String> {
    val map = Map<String, String>()
    __uts_large_colors_fill_fill_1(map)
    __uts_large_colors_fill_fill_2(map)
    __uts_large_colors_fill_fill_3(map)
    __uts_large_colors_fill_fill_4(map)
    return map
}
/**
 * Built once when the module loads and only read after that, by getDefaultColor.
 */
val colors = __uts_large_colors_build_0()
/**
 * Starts as a no-op, so an emitScanResult before any openScanner call delivers nothing but still
 * sets hasResultCallback. openScanner later clears that flag again.
 */
var callFunEvent = { _: String -> }
/**
 * Accepts only literal colour syntax: hex with 3, 6 or 8 digits, rgb, rgba, hsl or hsla. Named
 * colours such as "red" return false here and are resolved through the colors table instead.
 */
fun isValidColor(color: String): Boolean {
	val hexColorPattern = UTSRegExp("""^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3}|[A-Fa-f0-9]{8})$""", "")
	val rgbPattern = UTSRegExp("""^rgb\((\d{1,3}), (\d{1,3}), (\d{1,3})\)$""", "")
	// Unlike the rgb pattern, this one allows optional spaces around the commas and limits each
	// channel to 0–255. Alpha may only be 0, 1, 1.0, 1.00 or 0 followed by up to two decimals, so
	// "rgba(0,0,0,0.5)" matches but "rgba(0,0,0,.5)" does not.
	val rgbaPattern = UTSRegExp("""^rgba\((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\s*,\s*(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\s*,\s*(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\s*,\s*((1(\.0{1,2})?)|(0(\.\d{1,2})?))\)$""", "")
	val hslPattern = UTSRegExp("""^hsl\((\d{1,3}), (\d{1,3})%, (\d{1,3})%\)$""", "")
	// The "i" flag makes only this pattern case-insensitive. The alpha part accepts 1, 0.xx or
	// .xx.
	val hslaPattern = UTSRegExp("""^hsla\(\s*((\d{1,2}|[1-2]\d{2}|3[0-5]\d)(\.\d+)?|\d+(\.\d+)?)\s*,\s*((\d{1,2}|\d{0,1}\d{1}\d{1}|[1-2]\d{2}|3[0-5]\d)(\.\d+)?|\d+(\.\d+)?)%\s*,\s*((\d{1,2}|\d{0,1}\d{1}\d{1}|[1-2]\d{2}|3[0-5]\d)(\.\d+)?|\d+(\.\d+)?)%\s*,\s*((1|0(\.\d{1,2})?|(\.\d{1,2})))\)$""", "i")
	// These keywords are rejected even though "transparent" is a key in colors. In
	// getDefaultColor, "transparent" therefore falls through to the map lookup and returns the
	// table's rgba(0,0,0,0) entry.
	if (color == "" || color == "inherit" || color == "transparent" || color == "currentColor") {
		return false
	}
	return hexColorPattern.test(color) || rgbPattern.test(color) || rgbaPattern.test(color) || hslPattern.test(color) || hslaPattern.test(color)
}
/**
 * Resolves a colour string in three steps: a literal colour is returned in normalised form, a
 * known name is returned as its table value, and anything else returns the primary entry. Empty
 * input returns "" at once and never reaches the fallback.
 */
fun getDefaultColor(sColor: String): String {
	if(sColor == ""){
		return ""
	}
	// Lower-cases the input, trims it and removes every space, so " Dark Blue " becomes "darkblue"
	// and matches the "darkblue" key (#00008B).
	val strColor = sColor.toLocaleLowerCase().trim().replace(" ","")
	if(isValidColor(strColor)){
		return strColor;
	}
	// Map.get yields no string for a missing key, so the typeof check sends unknown names such as
	// "foo" to the fallback.
	val color = colors.get(strColor);
	if(UTSAndroid.`typeof`(color) == "string"){
		return (color as String)
	}
	// The !! holds because "primary" is always put in the table by the first fill function, so for
	// example "foo" returns "#0579FF".
	return colors.get("primary")!!
}
/**
 * Multiplies two random factors by rdix and Date.now(), floors the result, writes it in base 10
 * and keeps at most length characters. For example, an inner floor of 1000 with a first random of
 * 0.25 and rdix 1 gives "250". The result is shorter than length when the number has fewer digits,
 * and is "0" when a random factor is near zero.
 */
fun getUid(rdix: Number = 1, length: Number = 12): String {
	return Math.floor(Math.random() * rdix * Math.floor(Math.random() * Date.now())).toString(10).substring(0, length)
}

/**
 * The promise never rejects; it resolves with either a decode result or null. getUniActivity()!!
 * throws if no activity is attached.
 */
fun chooseImage(): UTSPromise<SCANNING_PHOTO_RESULT?> {
    
    // Picks a picture as the scanner's album control does; a cancelled pick resolves with null.
    return UTSPromise<SCANNING_PHOTO_RESULT?>{ resolve, reject ->
		val activity = UTSAndroid.getUniActivity()!!
		// Opening the fragment is posted to the UI thread because Android fragment transactions
		// must run on the main thread, while this promise may be created elsewhere.
		activity.runOnUiThread {
			AlbumPickFragment.open(activity) { uri -> if (uri == null) resolve(null) else decoderUriPathToQrByUri(uri) { rs -> resolve(rs) } }
		}
    	
    }
}

/**
 * Decodes an image file using the scanner client's default options, with no format list, unlike
 * the Uri and buffer decoders, which restrict the formats to four. The callback runs once: from
 * the catch block, from the success listener or from the failure listener.
 */
fun decoderUriPathToQr(filePath: String, callback: (rs: SCANNING_PHOTO_RESULT) -> Unit) {
	try {
		val file = java.io.File(filePath)
	    // The file is turned into a FileProvider Uri for InputImage.fromFilePath. A missing Uri
	    // makes uri!! throw, and the catch block reports that as an empty result.
	    val uri = UTSAndroid.getFileProviderUri(file)
	    val image = InputImage.fromFilePath(UTSAndroid.getAppContext()!!, uri!!)
	  
	  // Get an instance of the detector
	  val detector: BarcodeScanner = BarcodeScanning.getClient()
	  // process runs asynchronously. The complete listener fires after success or failure, so the
	  // detector is closed in both cases and is not reused.
	  detector.process(image)
	  .addOnSuccessListener { res ->
		val points: UTSArray<UTSArray<UTSArray<Number>>> = UTSArray<UTSArray<UTSArray<Number>>>()
	    val bounds: UTSArray<SCANNING_PHOTO_RESULT_BOUND> = UTSArray<SCANNING_PHOTO_RESULT_BOUND>()
	    val rawValues: UTSArray<String?> = UTSArray<String?>()
		// Only barcodes that have a raw value, a bounding box and corner points are kept, so
		// points, bounds and rawValues stay aligned by index and all three have the same length.
		for (barcode in resolveUTSKeyIterator(res)) {
		  val rect = barcode.boundingBox;
		  val corners = barcode.cornerPoints;
		  val data = barcode.rawValue;
		  if(data != null && rect != null && corners != null){
		  	// Stores size and centre rather than edges. For example, a box from (10,20) to
		  	// (110,70) becomes width 100, height 50 and centre (60,45).
		  	val bound = SCANNING_PHOTO_RESULT_BOUND(rect.width(), rect.height(), rect.centerX(), rect.centerY());
		  	val cornerPoints: UTSArray<UTSArray<Number>> = UTSArray<UTSArray<Number>>()
		  	for (corner in resolveUTSKeyIterator(corners)) {
		        // Each corner is stored as an [x, y] pair, so points[i] is the list of corner
		        // pairs for the barcode at rawValues[i].
		        cornerPoints.push(_uA(corner!!.x, corner.y))
		      }
			 points.push(cornerPoints)
			 bounds.push(bound)
			 rawValues.push(data)
		  }
		}
		// Empty arrays when nothing is found. A failed task or an unreadable file gives empty
		// arrays and a size of 0.
		val result = SCANNING_PHOTO_RESULT("",points,bounds,rawValues,image.width, image.height)
		callback(result)
	  }
	  .addOnFailureListener { callback(noDecodeResult()) }
	  .addOnCompleteListener { detector.close() }
	  
	} catch (error: Throwable){
		// Covers synchronous failures before the task starts, such as an unreadable file or a null
		// context. The caller still receives one empty result.
		console.error(error)
		callback(noDecodeResult())
	}
}
/**
 * Same flow as decoderUriPathToQr, but it reads straight from a content Uri and limits detection
 * to the four formats configured below. chooseImage uses it for album picks.
 */
fun decoderUriPathToQrByUri(uri: android.net.Uri, callback: (rs: SCANNING_PHOTO_RESULT) -> Unit) {
	try {
		val image = InputImage.fromFilePath(UTSAndroid.getAppContext()!!, uri)
	    
		// Only QR, EAN-13, Code 128 and Codabar are detected, so other symbologies in the image
		// give empty arrays.
		val options = BarcodeScannerOptions.Builder()
	    .setBarcodeFormats(
	        Barcode.FORMAT_QR_CODE,
	        Barcode.FORMAT_EAN_13,
	        Barcode.FORMAT_CODE_128,
	        Barcode.FORMAT_CODABAR
	    )
	    .build()
	  
	  // Get an instance of the detector
	  val detector: BarcodeScanner = BarcodeScanning.getClient(options)
	  detector.process(image)
	  .addOnSuccessListener { res ->
		val points: UTSArray<UTSArray<UTSArray<Number>>> = UTSArray<UTSArray<UTSArray<Number>>>()
	    val bounds: UTSArray<SCANNING_PHOTO_RESULT_BOUND> = UTSArray<SCANNING_PHOTO_RESULT_BOUND>()
	    val rawValues: UTSArray<String?> = UTSArray<String?>()
		for (barcode in resolveUTSKeyIterator(res)) {
		  val rect = barcode.boundingBox;
		  val corners = barcode.cornerPoints;
		  val data = barcode.rawValue;
		  if(data != null && rect != null && corners != null){
		  	val bound = SCANNING_PHOTO_RESULT_BOUND(rect.width(), rect.height(), rect.centerX(), rect.centerY());
		  	val cornerPoints: UTSArray<UTSArray<Number>> = UTSArray<UTSArray<Number>>()
		  	for (corner in resolveUTSKeyIterator(corners)) {
		        cornerPoints.push(_uA(corner!!.x, corner.y));
		      }
			 points.push(cornerPoints);
			 bounds.push(bound);
			 rawValues.push(data)
		  }
		}
		val result = SCANNING_PHOTO_RESULT("",points,bounds,rawValues,image.width, image.height);
		callback(result)
	  }
	  .addOnFailureListener { callback(noDecodeResult()) }
	  .addOnCompleteListener { detector.close() }
	  
	} catch (error: Throwable){
		console.error(error)
		callback(noDecodeResult())
	}
}

/** What a decode that could not read the picture gives: no codes, and a size of 0. */
fun noDecodeResult(): SCANNING_PHOTO_RESULT {
	return SCANNING_PHOTO_RESULT("", UTSArray(), UTSArray(), UTSArray(), 0, 0)
}
/**
 * Decodes one raw frame. The bytes must be NV21 laid out for the given width and height, and ML
 * Kit accepts rotation only as 0, 90, 180 or 270 degrees. Unlike the callback decoders, a failed
 * detection resolves null instead of an empty result.
 */
fun decoderBuffToQr(bitmap: ByteArray, width: Number, height: Number, rotation: Number): UTSPromise<SCANNING_PHOTO_RESULT?> {
     
    return UTSPromise<SCANNING_PHOTO_RESULT?>{ resolve, reject ->
    	val options = BarcodeScannerOptions.Builder()
    	.setBarcodeFormats(
    	    Barcode.FORMAT_QR_CODE,
    	    Barcode.FORMAT_EAN_13,
    	    Barcode.FORMAT_CODE_128,
    	    Barcode.FORMAT_CODABAR
    	)
    	.build()
      
      // Get an instance of the detector
	  val image = InputImage.fromByteArray(bitmap, width.toInt(), height.toInt(), rotation.toInt(), InputImage.IMAGE_FORMAT_NV21)
      // A new client is created for each frame and closed in the complete listener, so repeated
      // frames do not share a detector.
      val detector: BarcodeScanner = BarcodeScanning.getClient(options)
      detector.process(image)
      .addOnSuccessListener { res ->
    	val points: UTSArray<UTSArray<UTSArray<Number>>> = UTSArray<UTSArray<UTSArray<Number>>>()
        val bounds: UTSArray<SCANNING_PHOTO_RESULT_BOUND> = UTSArray<SCANNING_PHOTO_RESULT_BOUND>()
        val rawValues: UTSArray<String?> = UTSArray<String?>()
    	for (barcode in resolveUTSKeyIterator(res)) {
    	  val rect = barcode.boundingBox;
    	  val corners = barcode.cornerPoints;
    	  val data = barcode.rawValue;
    	  if(data != null && rect != null && corners != null){
    		  	val bound = SCANNING_PHOTO_RESULT_BOUND(rect.width(), rect.height(), rect.centerX(), rect.centerY());
    		  	val cornerPoints: UTSArray<UTSArray<Number>> = UTSArray<UTSArray<Number>>()
    		  	for (corner in resolveUTSKeyIterator(corners)) {
    		        cornerPoints.push(_uA(corner!!.x, corner.y));
    		      }
    			 points.push(cornerPoints);
    			 bounds.push(bound);
    			 rawValues.push(data)
    		  }
    	}
    	val result = SCANNING_PHOTO_RESULT("",points,bounds,rawValues,image.width, image.height);
    	// Resolves with empty arrays, not null, when the frame decodes but holds no readable code.
    	resolve(result)
      }
      
    	.addOnFailureListener {resolve(null)}
    	.addOnCompleteListener { detector.close() }
    	
    }
   
}

fun urlPathDecoderQr(url: String, callback: (rs: SCANNING_PHOTO_RESULT) -> Unit) {
   var newPath = url
   // strip the "file://" prefix from decoded file URLs
   if (newPath.indexOf("file://") > -1) {
	   newPath = Uri.decode(newPath).substring(7 as Number)
   }
	decoderUriPathToQr(newPath, callback)
}

/**
 * Resolves true at once if the camera permission is already granted. Otherwise it requests the
 * permission and resolves from whichever of the grant or deny callbacks fires. The promise never
 * rejects.
 */
fun checkPermissions(): UTSPromise<Boolean> {
	val permissions = _uA("android.permission.CAMERA");
		
	return UTSPromise<Boolean>{resolve, reject ->
		if (UTSAndroid.checkSystemPermissionGranted(UTSAndroid.getUniActivity()!!, permissions)) {
			
			resolve(true)
		} else {
			console.log("当前不具备指定权限");
			
			UTSAndroid.requestSystemPermission(UTSAndroid.getUniActivity()!!, permissions, { allow, _ ->
				
				resolve(true)
			}, { denied, _ ->
				resolve(false)
			})
		}
	}
}

/**
 * Delivers one scan outcome per session through callFunEvent. The flag is cleared only by
 * openScanner, so every later result or cancel is dropped until a new session starts.
 */
fun emitScanResult(str: String) {
	// only the first result or cancel of a scan session is delivered
	if (hasResultCallback) {
		return
	}
	hasResultCallback = true
	callFunEvent(str)
}

/**
 * An empty string is the cancel signal. It goes through the same one-shot guard, so a cancel after
 * a result in the same session is dropped, and the reverse is also true.
 */
fun emitScanCancel() {
	emitScanResult("")
}

/**
 * Multiplies by the screen density without rounding. For example, 16 at density 2.75 gives 44.
 */
fun dp2px(n: Number): Number {
	val resources = UTSAndroid.getAppContext()!!.resources!!
	return resources.displayMetrics.density * n
}

/**
 * Starts a new scan session and always returns true, whether or not the UI work later succeeds.
 */
fun openScanner(call: (str: String) -> Unit, onlyCameras : Boolean): Boolean {
	// The callback and the flag are reset before IntentRunable is posted, so any result it emits
	// goes to this call's callback and is not dropped by a previous session's flag.
	callFunEvent = call
	hasResultCallback = false
	onlyCamera = onlyCameras
	
	// IntentRunable is posted with runOnUiThread, so it runs on the main thread even when
	// openScanner is called from another thread.
	UTSAndroid.getUniActivity()!!.runOnUiThread(IntentRunable());
	return true
}

/**
 * Skips the consent dialog when storage already holds "on". Otherwise it shows a modal. If the
 * user dismisses the modal without confirming, call is never invoked for this attempt.
 */
fun openCameraApi(call: (str: String) -> Unit, onlyCamera: Boolean) {
	// Storage persists across app launches, so one granted consent means later calls go straight
	// to openScanner.
	val isPrivacyAgreeCamera = getStorageSync("isPrivacyAgreeCamreaByTmui")
	if (isPrivacyAgreeCamera != "on") {
		
		showModal(ShowModalOptions(title = "提醒", content = "将授权你的设备相机使用权限进行拍摄识别功能，是否允许？", success = { success: ShowModalSuccess ->
			if (success.confirm) {
				// Permission is checked only after the user confirms the modal.
				checkPermissions().then(fun(granted: Boolean) {
					if (!granted) {
						// A denied permission stores "off", so the modal appears again on the next
						// call.
						setStorageSync("isPrivacyAgreeCamreaByTmui", "off");
						return
					}
					// The scanner is opened before "on" is stored. Consent is recorded only once
					// permission has been granted.
					openScanner(call, onlyCamera)
					setStorageSync("isPrivacyAgreeCamreaByTmui", "on");
				}).`catch`(fun() {
					setStorageSync("isPrivacyAgreeCamreaByTmui", "off");
				})
			}
		}, fail = { e: IPromptError ->
			showToast(ShowToastOptions("未授权相机使用权","none"))
		}));
	}else {
		// Consent is already recorded, so the scanner opens without the dialog or a new permission
		// check.
		openScanner(call, onlyCamera)
	}
	
}
/**
 * Wraps chooseImage as a Deferred for script callers; a cancelled pick still completes with null.
 */
suspend fun chooseImageByJs(): Deferred<SCANNING_PHOTO_RESULT?> {
	return chooseImage().toDeferred()
}
fun decoderUriPathToQrByJs(filePath: String, callback: UTSCallback) {
	// Creates the Kotlin wrapper that forwards results to callback.invoke on the first use and
	// stores it in fnJS. Later calls with the same UTSCallback reuse that stored function.
	decoderUriPathToQr(filePath, (if (callback.fnJS != null) callback.fnJS else { callback.fnJS = fun(result: SCANNING_PHOTO_RESULT) { callback.invoke(result) }; callback.fnJS }) as (rs: SCANNING_PHOTO_RESULT) -> Unit)
}
fun decoderUriPathToQrByUriByJs(uri: android.net.Uri, callback: UTSCallback) {
	// Uses the same fnJS wrapper caching as decoderUriPathToQrByJs.
	decoderUriPathToQrByUri(uri, (if (callback.fnJS != null) callback.fnJS else { callback.fnJS = fun(result: SCANNING_PHOTO_RESULT) { callback.invoke(result) }; callback.fnJS }) as (rs: SCANNING_PHOTO_RESULT) -> Unit)
}
/**
 * Exposes the frame decoder as a Deferred that completes with null on detection failure.
 */
suspend fun decoderBuffToQrByJs(bitmap: ByteArray, width: Number, height: Number, rotation: Number): Deferred<SCANNING_PHOTO_RESULT?> {
	return decoderBuffToQr(bitmap,width,height,rotation).toDeferred()
}
fun urlPathDecoderQrByJs(url: String, callback: UTSCallback) {
	// Uses the same fnJS caching. The wrapper receives the result of the file-URL handling in
	// urlPathDecoderQr.
	urlPathDecoderQr(url, (if (callback.fnJS != null) callback.fnJS else { callback.fnJS = fun(result: SCANNING_PHOTO_RESULT) { callback.invoke(result) }; callback.fnJS }) as (rs: SCANNING_PHOTO_RESULT) -> Unit)
}
/**
 * Exposes the permission check as a Deferred that completes with true or false and never fails.
 */
suspend fun checkPermissionsByJs(): Deferred<Boolean> {
	return checkPermissions().toDeferred()
}
fun openCameraApiByJs(call: UTSCallback, onlyCamera: Boolean) {
	// Wraps the string callback once in fnJS. Each scan outcome, or "" on cancel, reaches the
	// script through call.invoke.
	openCameraApi((if (call.fnJS != null) call.fnJS else { call.fnJS = fun(s: String) { call.invoke(s) }; call.fnJS }) as (str: String) -> Unit, onlyCamera)
}
fun closeCameraByJs() {
	closeCamera()
}
/**
 * Posts closeScanner to the UI thread so that it runs on the main thread whatever thread calls
 * closeCamera.
 */
fun closeCamera() {
	UTSAndroid.getUniActivity()!!.runOnUiThread { closeScanner() }
}
