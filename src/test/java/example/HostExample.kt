/*
 * A single Robolectric test acts as the host: it sets up a page activity, hands it to UTSAndroid,
 * then calls each module's JS-facing entry in turn. Callbacks made by callback print their name
 * and JSON-stringified arguments, so the output is a printed trace, not assertions. Work posted to
 * the main looper runs only when the test idles it, so calls are followed by idle or idleFor.
 * Calls that answer from other threads are waited for with latches or polling. Every step shares
 * the one activity.
 */
package example

import android.app.Activity
import android.os.Looper
import io.dcloud.uniapp.HostPageActivity
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The start: does the host's part (its page Activity handed to UTSAndroid) and calls the modules as a page would. */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    /** A JS function as the host hands it over: prints what it is called with. */
    private fun callback(name: String) = object : UTSCallback() {
        // Each argument prints as JSON, or as undefined where JSON.stringify returns null;
        // returning null stands for a JS function that returns nothing.
        override fun invoke(vararg args: Any?): Any? {
            println(name + "(" + args.joinToString { JSON.stringify(it) ?: "undefined" } + ")")
            return null
        }
    }

    /**
     * Robolectric's main looper is paused, so runnables the modules post run only when this drains
     * the queue; delayed ones also need idleFor to advance the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun run() {
        // setup takes the activity through create, start and resume, so it has a window and a
        // decor view.
        val activity = Robolectric.buildActivity(HostPageActivity::class.java).setup().get()
        // Must come before the module calls, which find the activity through UTSAndroid;
        // IntentRunable.run, for one, returns at once without it.
        UTSAndroid.setUniActivity(activity)

        println("alexAlivcSdk.getAliVcSdkVersionByJs() = " + uts.sdk.modules.alexAlivcSdk.getAliVcSdkVersionByJs())
        println("alexAlivcSdk.ensureAliVcSdkLinkedByJs() = " + uts.sdk.modules.alexAlivcSdk.ensureAliVcSdkLinkedByJs())
        uts.sdk.modules.xWindowGrey.setWindowGreyByJs()
        println("xWindowGrey.setWindowGreyByJs(): decor view layer type = " + activity.window.decorView.layerType)
        uts.sdk.modules.xWindowGrey.removeWindowGreyByJs()
        println("xWindowGrey.removeWindowGreyByJs(): decor view layer type = " + activity.window.decorView.layerType)

        // The same store object goes to the set, get and stats calls, so all three use the store
        // with id example.
        val store = uts.sdk.modules.alexMmkv.MMKVOptionsJSONObject().also { it.id = "example" }
        println("alexMmkv.initializeByJs() = " + uts.sdk.modules.alexMmkv.initializeByJs() + ", version " + uts.sdk.modules.alexMmkv.versionByJs())
        uts.sdk.modules.alexMmkv.setStringByJs("greeting", "hello", store)
        println("alexMmkv.getStringByJs(\"greeting\") = " + uts.sdk.modules.alexMmkv.getStringByJs("greeting", null, store))
        println("alexMmkv.statsByJs() = " + JSON.stringify(uts.sdk.modules.alexMmkv.statsByJs(store)))

        // Camera is in checkPermissionStatus's name list, so its status comes from the Android
        // permissions behind it. There, a name outside that list maps to no permissions and is
        // reported as 1, granted.
        uts.sdk.modules.permissionHandler.checkPermissionByJs("Camera", callback("permissionHandler.checkPermissionByJs(\"Camera\") complete"))
        uts.sdk.modules.permissionHandler.requestPermissionsByJs(uts.sdk.modules.permissionHandler.PermissionAndroidObjectJSONObject().also {
            it.names = io.dcloud.uts._uA("Camera", "Contacts")
            it.success = callback("permissionHandler.requestPermissionsByJs success")
            it.fail = callback("permissionHandler.requestPermissionsByJs fail")
        })
        // Runs the permission callbacks the module posted to the main looper.
        idle()

        // a page's request, answered by a small server on this machine
        val server = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0)
        // Answers /hello with the two bytes of hi and their length. Port 0 at creation lets the
        // system pick a free port, which is read back from server.address.
        server.createContext("/hello") { ex -> val b = "hi".toByteArray(); ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) } }
        server.start()
        // The latch takes two count-downs from the protocol log or the answer in any mix, so the
        // wait ends after any two such callbacks.
        val done = java.util.concurrent.CountDownLatch(2)
        val log = callback("quicRequest protocol log")
        uts.sdk.modules.quicRequest.setProtocolLogByJs(true, object : UTSCallback() {
            override fun invoke(vararg args: Any?): Any? { log(*args); done.countDown(); return null }
        })
        val answer = object : UTSCallback() {
            override fun invoke(vararg args: Any?): Any? { println("quicRequest.requestByJs answered " + args[0]); done.countDown(); return null }
        }
        // answer is passed as both success and fail, so a failed request also prints and counts
        // down.
        uts.sdk.modules.quicRequest.requestByJs("{\"url\":\"http://127.0.0.1:${server.address.port}/hello\"}", answer, answer)
        // Waits at most 10 s and goes on either way. The short sleep then gives late log lines
        // time before stop(0) closes the server at once.
        done.await(10, java.util.concurrent.TimeUnit.SECONDS)
        Thread.sleep(200)
        server.stop(0)

        uts.sdk.modules.alexToast.showToastByJs(uts.sdk.modules.alexToast.XTOAST_TYPEJSONObject().also {
            it.title = "Saved"
            it.iconCode = "success"
            it.duration = 500
            it.close = callback("alexToast close")
        })
        idle()
        // getLatestDialog is null when no dialog was shown, hence the safe call.
        println("alexToast.showToastByJs(): dialog showing = " + ShadowDialog.getLatestDialog()?.isShowing)
        // Advances the looper clock one second and runs what the toast scheduled by then, so the
        // next print shows whether its 500 duration closed it.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        println("alexToast after its duration: dialog showing = " + ShadowDialog.getLatestDialog()?.isShowing)
        uts.sdk.modules.alexLoading.showLoadingByJs(uts.sdk.modules.alexLoading.XLOADINGS_TYPEJSONObject().also { it.title = "Loading" })
        idle()
        println("alexLoading.showLoadingByJs(): dialog showing = " + ShadowDialog.getLatestDialog()?.isShowing)
        uts.sdk.modules.alexLoading.hideLoadingByJs()
        idle()
        println("alexLoading.hideLoadingByJs(): dialog showing = " + ShadowDialog.getLatestDialog()?.isShowing)

        // the GPS device: Robolectric's location shadow gives a fix
        shadowOf(activity.application).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION")
        val locationManager = activity.getSystemService(android.location.LocationManager::class.java)
        // With both location permissions granted and the GPS provider enabled, the module's checks
        // can pass under Robolectric.
        shadowOf(locationManager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true)
        uts.sdk.modules.supGpslocation.isProviderEnabledByJs(callback("supGpslocation.isProviderEnabledByJs"))
        // The fix callback can run only after simulateLocation hands the shadow manager a location
        // and idle runs what follows.
        uts.sdk.modules.supGpslocation.onStartLocsByJs(uts.sdk.modules.supGpslocation.LocDataJSONObject().also { it.gps = true; it.onlyOnce = true }, callback("supGpslocation.onStartLocsByJs fix"))
        idle()
        shadowOf(locationManager).simulateLocation(android.location.Location("gps").also { it.latitude = 39.9; it.longitude = 116.4 })
        idle()

        // a caller's UTS code picks an image; the system picker's answer is played by Robolectric
        uts.sdk.modules.alexMediaPicker.AlexMediaPicker.pick("{\"mediaType\":\"image\"}") { println("alexMediaPicker.pick complete " + it) }
        val picker = Robolectric.buildActivity(uts.sdk.modules.alexMediaPicker.AlexMediaPickerActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        // Plays the picker's answer: RESULT_OK with one Uri and no clipData. onActivityResult
        // takes the data branch and ends the session with one item holding that uri, plus mimeType
        // and size only if the resolver reports them.
        shadowOf(picker).receiveResult(shadowOf(picker).nextStartedActivityForResult.intent, Activity.RESULT_OK, android.content.Intent().setData(android.net.Uri.parse("file:///sdcard/DCIM/photo.jpg")))

        // a page with an <alex-svga> tag: the host creates the component, mounts it and sets its props
        val svgaFile = java.io.File(activity.cacheDir, "gift.svga")
        // Written as a zip holding only movie.spec, with a 100×100 viewBox and 10 frames at 20
        // fps, so one loop lasts 10 / 20 = 0.5 s.
        java.util.zip.ZipOutputStream(svgaFile.outputStream()).use {
            it.putNextEntry(java.util.zip.ZipEntry("movie.spec"))
            it.write("{\"movie\":{\"viewBox\":{\"width\":100,\"height\":100},\"fps\":20,\"frames\":10}}".toByteArray())
        }
        val svga = uts.sdk.modules.alexSvga.AlexSvgaComponent(io.dcloud.feature.uniapp.UniSDKInstance(activity), io.dcloud.feature.uniapp.ui.component.AbsVContainer<android.widget.FrameLayout>(), io.dcloud.feature.uniapp.ui.action.AbsComponentData<Any>())
        // Listeners go on before mounting and props, so events fired while loading are printed.
        for (event in listOf("loaded", "finished", "error")) svga.hostOn(event) { println("alexSvga event: " + event + " " + it.map { a -> JSON.stringify(a) }) }
        activity.addContentView(svga.hostMount(), android.view.ViewGroup.LayoutParams(200, 200))
        svga.hostSetProp("loops", 1)
        svga.hostSetProp("src", svgaFile.absolutePath)
        // 100 steps of 50 ms advance 5 s of looper time, ten times the single 0.5 s loop. The real
        // 5 ms sleeps let other threads progress between steps.
        for (i in 0 until 100) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); Thread.sleep(5) }
        svga.hostUnmount()

        uts.sdk.modules.alexAppUpgrade.showUpgradeByJs(uts.sdk.modules.alexAppUpgrade.UpgradeOptionsJSONObject().also {
            it.versionType = 1
            it.version = "2.0.0"
            it.jump = true
            it.jumpUrl = "https://store.example/app"
        }, callback("alexAppUpgrade event"))
        idle()
        println("alexAppUpgrade.showUpgradeByJs(): dialog showing = " + ShadowDialog.getLatestDialog()?.isShowing)
        uts.sdk.modules.alexAppUpgrade.dismissUpgradeByJs()
        idle()

        uts.sdk.modules.alicloudPush.startByJs("333", "secret", callback("alicloudPush.startByJs success"), callback("alicloudPush.startByJs fail"))
        // Runs what start scheduled on the main looper in the next two seconds before the alias
        // calls.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        uts.sdk.modules.alicloudPush.addAliasByJs("alex", callback("alicloudPush.addAliasByJs success"), callback("alicloudPush.addAliasByJs fail"))
        uts.sdk.modules.alicloudPush.listAliasesByJs(callback("alicloudPush.listAliasesByJs success"), callback("alicloudPush.listAliasesByJs fail"))

        // a page with an <alex-aliplayer> tag playing a one-second WAV clip
        val clip = java.io.File(activity.cacheDir, "clip.wav")
        // A 44-byte WAV header and then 8000 zero bytes: PCM format 1, one channel, 8000 Hz, 8
        // bits. The byte rate is 8000 × 1 × 1 = 8000, so 8000 data bytes last one second, and the
        // RIFF size 8036 is 36 + 8000.
        clip.writeBytes(java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(8036).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8).put("data".toByteArray()).putInt(8000).array() + ByteArray(8000))
        val player = uts.sdk.modules.alexAliplayer.AlexAliplayerComponent(io.dcloud.feature.uniapp.UniSDKInstance(activity), io.dcloud.feature.uniapp.ui.component.AbsVContainer<android.widget.FrameLayout>(), io.dcloud.feature.uniapp.ui.action.AbsComponentData<Any>())
        for (event in listOf("loadedmetadata", "play", "ended", "error")) player.hostOn(event) { println("alexAliplayer event: " + event + " " + it.map { a -> JSON.stringify(a) }) }
        activity.addContentView(player.hostMount(), android.view.ViewGroup.LayoutParams(320, 180))
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        player.hostSetProp("autoplay", true)
        player.hostSetProp("src", clip.absolutePath)
        // 40 steps of 50 ms make 2 s of looper time, twice the clip, so ended has time to be
        // reported.
        for (i in 0 until 40) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); Thread.sleep(5) }
        player.hostUnmount()

        // a page with an <alex-alipusher> tag: its push is refused, since no licence can be had
        val pusher = uts.sdk.modules.alexAlipusher.AlexAlipusherComponent(io.dcloud.feature.uniapp.UniSDKInstance(activity), io.dcloud.feature.uniapp.ui.component.AbsVContainer<android.widget.FrameLayout>(), io.dcloud.feature.uniapp.ui.action.AbsComponentData<Any>())
        for (event in listOf("license", "error", "statechange")) pusher.hostOn(event) { println("alexAlipusher event: " + event + " " + it.map { a -> JSON.stringify(a) }) }
        activity.addContentView(pusher.hostMount(), android.view.ViewGroup.LayoutParams(180, 320))
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        pusher.startPush("rtmp://live.example/app/stream")
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
        // Printed after 200 ms of looper time past startPush, to show whether streaming began.
        println("alexAlipusher.isStreaming() = " + pusher.isStreaming())
        pusher.hostUnmount()

        // a page with an <alex-camera> tag: what the camera sees is an image the host's side sets
        androidx.camera.core.CameraDevice.image = android.graphics.Bitmap.createBitmap(320, 240, android.graphics.Bitmap.Config.ARGB_8888).also { it.eraseColor(android.graphics.Color.rgb(40, 120, 200)) }
        val camera = uts.sdk.modules.alexCamera.AlexCameraComponent(io.dcloud.feature.uniapp.UniSDKInstance(activity), io.dcloud.feature.uniapp.ui.component.AbsVContainer<android.widget.FrameLayout>(), io.dcloud.feature.uniapp.ui.action.AbsComponentData<Any>())
        // Each printed argument is cut to its first 160 characters.
        for (event in listOf("ready", "photo", "error")) camera.hostOn(event) { println("alexCamera event: " + event + " " + it.map { a -> JSON.stringify(a).take(160) }) }
        activity.addContentView(camera.hostMount(), android.view.ViewGroup.LayoutParams(320, 240))
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        camera.takePhoto()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        camera.hostUnmount()

        // alexMlkitScannig decodes a QR code in a picture the page points at
        val matrix = com.google.zxing.qrcode.QRCodeWriter().encode("https://example.com/hello", com.google.zxing.BarcodeFormat.QR_CODE, 200, 200)
        val code = android.graphics.Bitmap.createBitmap(200, 200, android.graphics.Bitmap.Config.ARGB_8888)
        // BitMatrix is read at (x, y); set modules become black and the rest white.
        for (x in 0 until 200) for (y in 0 until 200) code.setPixel(x, y, if (matrix[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
        // PNG is lossless, so the quality 100 has no effect and the pixels stay exact for the
        // decoder.
        val codeFile = java.io.File(activity.filesDir, "code.png").also { f -> f.outputStream().use { code.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) } }
        val decoded = java.util.concurrent.CountDownLatch(1)
        uts.sdk.modules.alexMlkitScannig.decoderUriPathToQrByJs(codeFile.absolutePath, object : UTSCallback() {
            override fun invoke(vararg args: Any?): Any? { println("alexMlkitScannig.decoderUriPathToQrByJs " + JSON.stringify(args[0])); decoded.countDown(); return null }
        })
        // Polls up to 100 times, idling the main looper and sleeping 20 ms each time, about two
        // seconds, and stops once the callback has run.
        for (i in 0 until 100) { if (decoded.count == 0L) break; idle(); Thread.sleep(20) }

        uts.sdk.modules.alexLaunchAd.showLaunchAdByJs(uts.sdk.modules.alexLaunchAd.X_LAUNCH_AD_OPTIONSJSONObject().also {
            it.skipText = "Skip"
            it.backgroundColor = "#202020"
            it.onClose = callback("alexLaunchAd onClose")
        })
        idle()
        println("alexLaunchAd.showLaunchAdByJs(): dialog showing = " + ShadowDialog.getLatestDialog()?.isShowing)
        uts.sdk.modules.alexLaunchAd.hideLaunchAdByJs()
        // Runs whatever hide posted before the last print.
        idle()
        println("alexLaunchAd.hideLaunchAdByJs(): dialog showing = " + ShadowDialog.getLatestDialog()?.isShowing)
    }
}
