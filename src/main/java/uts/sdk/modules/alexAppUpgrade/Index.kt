/*
 * Builds and runs a native Android upgrade dialog. showUpgrade stores the options and callback in
 * top-level state, increments the download generation and creates an UpgradeDialog on the main
 * dispatcher. buildContentView lays out the panel and saves its view references into globals,
 * which the main-thread helpers later update. startUpgradeFlow branches on versionType: it either
 * opens an external link, installs a cached or freshly downloaded APK, or downloads a .wgt
 * package. Downloads run on the "io" dispatcher through downloadTo and compare generations so that
 * stale ones are dropped. Every event reaches the caller as a hand-built JSON string through emit,
 * and dismissDialog clears the view references and the downloading flag.
 */
package uts.sdk.modules.alexAppUpgrade

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uA
import io.dcloud.uts.includes
import io.dcloud.uts.times
import io.dcloud.uts.toLowerCase
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

// 主题色
val THEME = "#FE4F53"

/**
 * 版本更新弹窗 — 原生实现, 提供:
 * - 自绘圆角弹窗, 头部图片(原生加载)
 * - 原生进度条(已填充段 + 未填充段按权重分配)
 * - 确定 / 取消按钮
 * - 进度 / 状态事件回调(JSON 字符串)
 * - wgt 路径时由原生下载 .wgt, 完成后 emit wgtReady
 * - apk 路径时原生下载并拉起系统安装, 完成后关闭弹窗
 */

var currentCallback: ((eventJson: String) -> Unit)? = null
/**
 * showUpgrade replaces currentCallback and currentOptions each time, and dismissDialog never
 * clears them. Events emitted after dismissal still reach the last callback. startUpgradeFlow
 * returns early only while no options have ever been set.
 */
var currentOptions: UpgradeOptions? = null

/**
 * 活动中的弹窗实例。
 */
var dialog: UpgradeDialog? = null

/**
 * 进度条相关视图引用(替换确定按钮区域)。
 */
var progressWrap: LinearLayout? = null
/**
 * The fill and spacer views share one horizontal LinearLayout, and their weights always sum to 100
 * through setFillPercent.
 */
var progressFill: View? = null
var progressSpacer: View? = null
/**
 * These references are assigned at the end of buildContentView and nulled in dismissDialog. Every
 * helper uses ?., so UI updates after dismissal do nothing.
 */
var percentLabel: TextView? = null
var statusLabel: TextView? = null
var actionButton: TextView? = null
var buttonRow: LinearLayout? = null

/**
 * 是否正在下载/更新中。
 */
var downloading: Boolean = false
/**
 * The value -1 is a sentinel that lets the first progress value, even 0, be emitted. It is reset
 * before each download or cached install.
 */
var lastEmittedPercent: Int = -1

/**
 * 下载代次: 每次 showUpgrade 加一, 旧弹窗发起的下载随即停止, 不再写文件也不再上报。
 */
@Volatile
var downloadGeneration: Int = 0

/**
 * The result is truncated, not rounded. For example, at density 2.75, dp(13) gives 35.75, which
 * becomes 35. The application context must be non-null.
 */
fun dp(n: Number): Int {
	val context = UTSAndroid.getAppContext()!!
	return (n * context.getResources().getDisplayMetrics().density).toInt()
}

/**
 * Backslashes are escaped first so that the backslashes added for quotes and newlines are not
 * doubled. For example, a"b becomes a\"b, and carriage returns are dropped.
 */
fun jsonEscape(s: String): String {
	return s.replace("\\", "\\\\").replace("\"", "\\\"")
		.replace("\n", "\\n")
		.replace("\r", "")
}

fun emit(json: String) {
	currentCallback?.invoke(json)
}

/**
 * This only suppresses repeats of the last value. Many 8 KB chunks that all map to 42% produce a
 * single event.
 */
fun emitProgress(percent: Int) {
	if (percent == lastEmittedPercent) return
	lastEmittedPercent = percent
	emit("{\"type\":\"progress\",\"percent\":" + percent + "}")
}

fun emitStatus(status: String, message: String) {
	emit("{\"type\":\"status\",\"status\":\"" + status + "\",\"message\":\"" + jsonEscape(message) + "\"}")
}

fun emitWgtReady(path: String) {
	emit("{\"type\":\"wgtReady\",\"path\":\"" + jsonEscape(path) + "\"}")
}

/**
 * The radius is given in dp and converted with dp(), so 18 becomes 18 * density pixels.
 */
fun roundedBg(colorInt: Int, radiusDp: Number): GradientDrawable {
	val d = GradientDrawable()
	d.setColor(colorInt)
	d.setCornerRadius(dp(radiusDp).toFloat())
	return d
}

/**
 * 从左到右的珊瑚渐变,用于版本标签/进度条。
 */
fun coralGradientBg(radiusDp: Number): GradientDrawable {
	val d = GradientDrawable()
	d.orientation = GradientDrawable.Orientation.LEFT_RIGHT
	d.colors = intArrayOf(Color.parseColor("#FFA374"), Color.parseColor(THEME))
	d.cornerRadius = dp(radiusDp).toFloat()
	return d
}

fun normalizeImagePath(path: String): String {
	if (path == "") return ""
	if (path.indexOf("file://") == 0
		|| path.indexOf("content://") == 0
		|| path.indexOf("http://") == 0
		|| path.indexOf("https://") == 0) return path
	if (path.indexOf("/") == 0) return "file://" + path
	return path
}

fun buildContentView(
	context: Context,
	decorView: ViewGroup,
	opts: UpgradeOptions
) {
	val THEME_COLOR = Color.parseColor(THEME)
	val PANEL_WIDTH = dp(320)

	// ---- 弹窗主体 ----
	val panel = FrameLayout(context)
	panel.setBackground(roundedBg(Color.parseColor("#FEF9ED"), 18))
	// Clipping to the outline makes the header image and children follow the rounded corners of
	// the background drawable.
	panel.setClipToOutline(true)

	// ---- 头部装饰图(原生加载) ----
	val headerPath = normalizeImagePath(opts.headerImage ?: "")
	if (headerPath != "") {
		val header = ImageView(context)
		header.setScaleType(ImageView.ScaleType.FIT_XY)
		// A failed image load is swallowed, and the header area is simply left empty.
		try {
			header.setImageURI(Uri.parse(headerPath))
		} catch (e: Throwable) { }
		// The header uses MATCH_PARENT in both directions, so its height follows the panel, which
		// wraps the content column; FIT_XY stretches the image to fill it.
		panel.addView(header, FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
	}

	// ---- 内容区 ----
	val scroll = LinearLayout(context)
	scroll.orientation = LinearLayout.VERTICAL
	// The 128dp top padding reserves space for the header image above the features box. The
	// version tag at a 96dp top margin sits inside this gap.
	scroll.setPadding(dp(22), dp(128), dp(22), dp(20))
	scroll.setClipToPadding(false)
	scroll.setClipChildren(false)
	val scrollLp = FrameLayout.LayoutParams(
		ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

	// ---- 版本号标签 ----
	var versionTagView: TextView? = null
	// The tag is created only for a non-empty version; it is added to the panel later so that it
	// draws on top.
	if ((opts.version ?: "") != "") {
		val versionTag = TextView(context)
		versionTag.text = (opts.version ?: "") + " 版本更新"
		versionTag.setTextColor(Color.parseColor("#FFFFFF"))
		versionTag.textSize = 15f
		versionTag.typeface = Typeface.DEFAULT_BOLD
		versionTag.setBackground(coralGradientBg(16))
		versionTag.setPadding(dp(20), dp(5), dp(20), dp(5))
		versionTag.elevation = dp(2).toFloat()
		versionTagView = versionTag
	}

	// ---- 更新内容(白色圆角更新内容框) ----
	val featuresBox = LinearLayout(context)
	featuresBox.orientation = LinearLayout.VERTICAL
	featuresBox.setBackground(roundedBg(Color.parseColor("#FFFFFF"), 18))
	featuresBox.setClipToOutline(true)
	featuresBox.elevation = dp(0).toFloat()
	featuresBox.setPadding(dp(16), dp(20), dp(16), dp(16))
	val featuresBoxLp = LinearLayout.LayoutParams(
		ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
	featuresBoxLp.topMargin = dp(15)
	val features = opts.features
	if (features != null) {
		for (i in 0 until features.length.toInt()) {
			val feature = features[i]
			val item = LinearLayout(context)
			item.orientation = LinearLayout.HORIZONTAL
			item.gravity = Gravity.CENTER_VERTICAL

			val itemLp = LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
			// Only the second and later items get a 16dp top margin, so spacing appears between
			// items and not above the first one.
			itemLp.topMargin = if (i == 0) dp(0) else dp(16)

			// 图标: 原生 ImageView, 保留原始位图色彩(不着色)
			val iconView = ImageView(context)
			iconView.scaleType = ImageView.ScaleType.FIT_CENTER
			val iconPath = normalizeImagePath(feature.icon ?: "")
			if (iconPath != "") {
				try {
					iconView.setImageURI(Uri.parse(iconPath))
				} catch (e: Throwable) { }
			}
			item.addView(iconView, LinearLayout.LayoutParams(dp(44), dp(44)))

			// 右侧文字: 第一行(标题,深灰大字) + 第二行(描述,灰色小字),左对齐
			val textCol = LinearLayout(context)
			textCol.orientation = LinearLayout.VERTICAL
			// A width of 0 with weight 1 lets the text column take all the width left after the
			// 44dp icon and the 12dp margin.
			val textLp = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT)
			textLp.weight = 1f
			textLp.leftMargin = dp(12)

			val titleView = TextView(context)
			titleView.text = feature.title
			titleView.setTextColor(Color.parseColor("#222222"))
			titleView.textSize = 15.5f
			titleView.typeface = Typeface.DEFAULT_BOLD
			textCol.addView(titleView, LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

			val descText = feature.desc ?: ""
			if (descText != "") {
				val descView = TextView(context)
				descView.text = descText
				descView.setTextColor(Color.parseColor("#9A9A9A"))
				descView.textSize = 12.5f
				val descLp = LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
				descLp.topMargin = dp(3)
				textCol.addView(descView, descLp)
			}

			item.addView(textCol, textLp)
			featuresBox.addView(item, itemLp)
		}
	}

	// ---- 下载进度区(默认隐藏, 点击更新后显示, 替换按钮) ----
	val progressBlock = LinearLayout(context)
	progressBlock.orientation = LinearLayout.VERTICAL
	// The block stays GONE until showProgressUi makes it VISIBLE and hides the button row.
	progressBlock.visibility = View.GONE
	val progressBlockLp = LinearLayout.LayoutParams(
		ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
	progressBlockLp.topMargin = dp(18)

	// 第一行: "正在下载新版本…" + 百分比
	val progressTop = LinearLayout(context)
	progressTop.orientation = LinearLayout.HORIZONTAL
	val progressStatusText = TextView(context)
	progressStatusText.text = "正在下载新版本…"
	progressStatusText.setTextColor(Color.parseColor("#9A9A9A"))
	progressStatusText.textSize = 13f
	val progressStatusTextLp = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT)
	progressStatusTextLp.weight = 1f
	progressTop.addView(progressStatusText, progressStatusTextLp)

	val percentText = TextView(context)
	percentText.text = "0%"
	percentText.setTextColor(THEME_COLOR)
	percentText.textSize = 13f
	percentText.typeface = Typeface.DEFAULT_BOLD
	progressTop.addView(percentText, LinearLayout.LayoutParams(
		ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
	progressBlock.addView(progressTop, LinearLayout.LayoutParams(
		ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

	// 第二行: 圆角进度条(左→右逐步填充珊瑚渐变,右侧为未填充底色)
	val barHeight = dp(13)
	// This radius is in dp and is used for both the track and the fill, so the bar ends keep
	// matching corners.
	val trackRadius = 6 // 进度条圆角方块,并非胶囊
	val barTrack = LinearLayout(context)
	barTrack.orientation = LinearLayout.HORIZONTAL
	barTrack.setBackground(roundedBg(Color.parseColor("#F0EDF0"), trackRadius)) // 未填充区底色
	barTrack.setClipToOutline(true)
	val barTrackLp = LinearLayout.LayoutParams(
		ViewGroup.LayoutParams.MATCH_PARENT, barHeight)
	barTrackLp.topMargin = dp(10)

	// 已填充段(从左侧开始, 权重由 setFillPercent 更新决定)
	val fill = View(context)
	fill.setBackground(coralGradientBg(trackRadius))
	// The fill starts at weight 0 and the spacer at 100, so the bar begins empty.
	val fillLp = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT)
	fillLp.weight = 0f
	barTrack.addView(fill, fillLp)

	// 未填充段(右侧空白, 权重=100-进度)
	val spacer = View(context)
	val spacerLp = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT)
	spacerLp.weight = 100f
	barTrack.addView(spacer, spacerLp)
	progressBlock.addView(barTrack, barTrackLp)

	// The progress block sits inside the white features box, below the feature items.
	featuresBox.addView(progressBlock, progressBlockLp)
	scroll.addView(featuresBox, featuresBoxLp)

	val buttonsBox = LinearLayout(context)
	buttonsBox.orientation = LinearLayout.VERTICAL
	val buttonsBoxLp = LinearLayout.LayoutParams(
		ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
	buttonsBoxLp.topMargin = dp(18)

	// 确认按钮
	val confirmBtn = TextView(context)
	confirmBtn.text = opts.confirmText ?: "立即更新"
	confirmBtn.setTextColor(Color.parseColor("#FFFFFF"))
	confirmBtn.textSize = 16.5f
	confirmBtn.typeface = Typeface.DEFAULT_BOLD
	confirmBtn.gravity = Gravity.CENTER
	confirmBtn.setBackground(roundedBg(THEME_COLOR, 24))
	confirmBtn.setPadding(0, dp(12), 0, dp(12))
	confirmBtn.setOnClickListener(ActionClickListener())
	buttonsBox.addView(confirmBtn, LinearLayout.LayoutParams(
		ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

	// 取消按钮(force 模式隐藏)
	if (!opts.force) {
		val cancelBtn = TextView(context)
		cancelBtn.text = opts.cancelText ?: "稍后再说"
		cancelBtn.setTextColor(Color.parseColor("#9A9A9A"))
		cancelBtn.textSize = 14f
		cancelBtn.gravity = Gravity.CENTER
		cancelBtn.setOnClickListener(CancelClickListener())
		val cancelLp = LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
		cancelLp.topMargin = dp(10)
		buttonsBox.addView(cancelBtn, cancelLp)
	}

	scroll.addView(buttonsBox, buttonsBoxLp)

	// versionType 为 0 时隐藏底部确定/取消按钮区
	if (opts.versionType == 0) {
		buttonsBox.visibility = View.GONE
	}

	panel.addView(scroll, scrollLp)
	// 版本号标签浮在头部图之上,位于 panel 最后添加 → z 轴在头部图之上
	if (versionTagView != null) {
		val tagLp = FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
		tagLp.gravity = Gravity.TOP or Gravity.START
		tagLp.topMargin = dp(96)
		tagLp.leftMargin = dp(45)
		panel.addView(versionTagView, tagLp)
	}

	val panelLp = FrameLayout.LayoutParams(PANEL_WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT)
	panelLp.gravity = Gravity.CENTER

	// The panel is attached directly to decorView, centred, with a fixed width of 320dp.
	decorView.addView(panel, panelLp)

	// 保存引用, 供进度/状态更新
	progressWrap = progressBlock
	progressFill = fill
	progressSpacer = spacer
	percentLabel = percentText
	statusLabel = progressStatusText
	actionButton = confirmBtn
	buttonRow = buttonsBox
}

/**
 * A percent of 37 gives the fill weight 37 and the spacer weight 63, so the fill covers 37% of the
 * track. Callers pass values from 0 to 100. This must run on the main thread, which the dispatcher
 * blocks ensure.
 */
fun setFillPercent(percent: Int) {
	val fill = progressFill
	if (fill != null) {
		val lp = fill.getLayoutParams() as LinearLayout.LayoutParams
		lp.weight = percent.toFloat()
		fill.setLayoutParams(lp)
	}
	val spacer = progressSpacer
	if (spacer != null) {
		val lp = spacer.getLayoutParams() as LinearLayout.LayoutParams
		lp.weight = (100 - percent).toFloat()
		spacer.setLayoutParams(lp)
	}
}

/**
 * 显示下载进度区(替换按钮)。
 */
fun showProgressUi(label: String) {
	// The UI work is posted to the main dispatcher, so this can be called from the io thread.
	UTSAndroid.getDispatcher("main").async({ _ ->
		statusLabel?.setText(label)
		percentLabel?.setText("0%")
		setFillPercent(0)
		progressWrap?.setVisibility(View.VISIBLE)
		buttonRow?.setVisibility(View.GONE)
	})
}

/**
 * 关闭进度区并恢复按钮, actionText 作为按钮文字(如"重新下载"/"立即安装")。
 */
fun resetToButtons(actionText: String) {
	// The flag is cleared at once on the calling thread, before the posted UI block runs. A new
	// startUpgradeFlow is accepted immediately.
	downloading = false
	UTSAndroid.getDispatcher("main").async({ _ ->
		progressWrap?.setVisibility(View.GONE)
		actionButton?.setText(actionText)
		buttonRow?.setVisibility(View.VISIBLE)
	})
}

/**
 * 更新进度显示 + emit progress。
 */
fun updateProgressUi(percent: Int) {
	// Only the view update is posted. emitProgress runs on the calling thread, so progress
	// callbacks may arrive on the io thread.
	UTSAndroid.getDispatcher("main").async({ _ ->
		setFillPercent(percent)
		percentLabel?.setText("" + percent + "%")
	})
	emitProgress(percent)
}

fun updateProgressStatus(label: String) {
	UTSAndroid.getDispatcher("main").async({ _ ->
		statusLabel?.setText(label)
	})
}

/**
 * 用户点击更新按钮: 按 versionType 分支。
 * versionType=1: jump=true 时跳转外部链接, 否则原生下载 apk 并拉起系统安装。
 * 其它: 原生下载 .wgt -> emit wgtReady(路径)。
 */
fun startUpgradeFlow() {
	val opts = currentOptions
	// While a download or install is running, repeated taps are ignored until resetToButtons or
	// dismissDialog clears the flag.
	if (opts == null || downloading) return
	if (opts.versionType == 1) {
		// 外部更新: jump=true 时跳转外部链接(jumpUrl),否则原生下载 apkUrl
		val storeJumped = opts.jump == true
		if (storeJumped) {
			openStore(opts.jumpUrl ?: "")
		} else {
			startApkFlow(opts)
		}
	} else {
		startWgtDownload(opts.wgtUrl ?: "")
	}
}

/**
 * 按设备品牌返回同品牌的应用商店包名。
 * 找不到同品牌时返回空数组。
 */
fun marketPackagesForDevice(): UTSArray<String> {
	// Manufacturer and brand are lower-cased and matched by substring, and the first matching
	// branch wins. For example, "honor honor" yields the Honor store followed by the Huawei store
	// as a fallback.
	val b: String = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase()
	// 小米系 -> 小米应用商店
	if (b.includes("xiaomi") || b.includes("redmi") || b.includes("poco")) return _uA("com.xiaomi.market")
	// 华为/荣耀 -> 华为应用市场
	if (b.includes("huawei")) return _uA("com.huawei.appmarket")
	if (b.includes("honor")) return _uA("com.hihonor.appmarket", "com.huawei.appmarket")
	// OPPO/OnePlus/Realme -> OPPO 软件商店
	if (b.includes("oppo") || b.includes("oneplus") || b.includes("realme")) return _uA("com.heytap.market", "com.oppo.market")
	// vivo -> vivo 应用商店
	if (b.includes("vivo") || b.includes("iqoo")) return _uA("com.bbk.appstore")
	// 三星 -> Galaxy Store
	if (b.includes("samsung")) return _uA("com.sec.android.app.samsungapps")
	// 其它 -> 空
	return UTSArray<String>()
}

/**
 * 打开外部更新地址。
 * - market: 开头时按品牌依次尝试对应商店包名, 都失败则用系统默认方式打开。
 * - 其它 http/https 等: 用系统默认方式打开(不原生下载)。
 * 打开失败时 emit failed。
 */
fun openStore(url: String) {
	if (url == "") {
		emitStatus("failed", "外部更新地址为空")
		return
	}
	val activity = UTSAndroid.getUniActivity()!!
	val uri = Uri.parse(url)
	// For market: URIs, each candidate package is tried in turn. startActivity throws when the
	// package cannot handle the intent; the catch skips to the next candidate.
	if (url.startsWith("market:")) {
		val candidates = marketPackagesForDevice()
		for (i in 0 until candidates.length.toInt()) {
			try {
				val intent = Intent(Intent.ACTION_VIEW)
				intent.setData(uri)
				intent.setPackage(candidates[i])
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				activity.startActivity(intent) // 用户离开应用去应用商店更新
				emitStatus("storeJumped", candidates[i])
				dismissDialog()
				return
			} catch (e: Throwable) { }
		}
	}
	// 其它直接走系统默认
	try {
		val intent = Intent(Intent.ACTION_VIEW)
		intent.setData(uri)
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		activity.startActivity(intent) // 用户离开应用处理更新,关闭弹窗
		emitStatus("storeJumped", "")
		dismissDialog()
	} catch (e: Throwable) {
		emitStatus("failed", "打开更新地址失败")
	}
}

/**
 * apk 包缓存身份: 版本号 + 安装包地址任一变化即视为新安装包
 */
fun apkIdentity(opts: UpgradeOptions): String {
	// Version 2.1.0 with address u gives "2.1.0|u". A change to either part yields a new identity
	// and bypasses the cache.
	return (opts.version ?: "") + "|" + (opts.apkUrl ?: "")
}

/**
 * 私有目录固定存放安装包
 */
fun apkDestination(): File {
	val context = UTSAndroid.getAppContext()!!
	// Every download uses the same file in the app-specific external directory, so each new APK
	// overwrites the previous one.
	return File(context.getExternalFilesDir(null), "alex_upgrade/update.apk")
}

/**
 * apk 流程: 命中缓存(同一安装包已下载)直接安装, 否则下载
 */
fun startApkFlow(opts: UpgradeOptions) {
	val id = apkIdentity(opts)
	// Any non-empty path returned for this identity is treated as a cache hit. installApk still
	// validates the file before installing.
	val cached = AlexUpgradeInstaller.cachedApk(id)
	if (cached != null && cached != "") {
		// 复用已下载的安装包,直接进入安装, 不再重复下载
		downloading = true
		lastEmittedPercent = -1
		showProgressUi("正在准备安装…")
		updateProgressUi(100)
		emitStatus("installing", "复用已下载的安装包")
		UTSAndroid.getDispatcher("io").async({ _ ->
			installApk(File(cached))
		})
		return
	}
	startApkDownload(opts)
}

/**
 * 原生下载 apk 到私有目录, 完成记下缓存身份后拉起系统安装, 失败显示"重新下载"按钮
 */
fun startApkDownload(opts: UpgradeOptions) {
	val url = opts.apkUrl ?: ""
	if (url == "") {
		emitStatus("failed", "安装包地址为空")
		return
	}
	downloading = true
	lastEmittedPercent = -1
	showProgressUi("正在下载新版本…")
	emitStatus("downloading", "")

	// The generation is captured before the async hop. If showUpgrade runs in the meantime, the
	// counter differs and the result is discarded with no UI update or event.
	val generation = downloadGeneration
	UTSAndroid.getDispatcher("io").async({ _ ->
		val dest = apkDestination()
		val ok = downloadTo(url, dest, generation)
		if (generation != downloadGeneration) return@async
		// A completed download still has to pass isValidApk before its identity is remembered and
		// installation starts.
		if (ok && AlexUpgradeInstaller.isValidApk(dest.getAbsolutePath())) {
			// 记下已下完的安装包缓存身份, 下次版本号+地址一致直接复用, 免重复下载
			AlexUpgradeInstaller.rememberApk(apkIdentity(opts), dest.getAbsolutePath())
			updateProgressUi(100)
			updateProgressStatus("下载完成，正在准备安装…")
			installApk(dest)
		} else {
			// 下载失败或不是有效安装包: 删除文件并显示重新下载
			try { dest.delete() } catch (e: Throwable) { }
			AlexUpgradeInstaller.clearCachedApk(false)
			emitStatus("failed", "安装包下载失败")
			resetToButtons("重新下载")
		}
	})
}

/**
 * wgt: 下载完成即 emit wgtReady。
 */
fun startWgtDownload(url: String) {
	if (url == "") {
		emitStatus("failed", "更新地址为空")
		return
	}
	downloading = true
	lastEmittedPercent = -1
	showProgressUi("正在下载新版本…")
	emitStatus("downloading", "")

	val generation = downloadGeneration
	UTSAndroid.getDispatcher("io").async({ _ ->
		val context = UTSAndroid.getAppContext()!!
		val dest = File(context.getExternalFilesDir(null), "alex_upgrade/update.wgt")
		val ok = downloadTo(url, dest, generation)
		if (generation != downloadGeneration) return@async
		// On success the order is 100% progress, then wgtReady with the path, then dismissal. The
		// caller receives the path before the main-thread cleanup runs.
		if (ok) {
			updateProgressUi(100)
			emitWgtReady(dest.getAbsolutePath())
			// 热更新包已就绪: emit wgtReady 后关闭弹窗
			dismissDialog()
		}
		else {
			// wgt 下载失败: 提示 + 显示"重新下载"按钮
			emitStatus("failed", "热更新包下载失败,请重新打开应用或安装最新版")
			resetToButtons("重新下载")
		}
	})
}

/**
 * 下载完成返回 true, 失败返回 false; 过程中进度回调(0~99); generation 过期(已打开新弹窗)即停止。
 */
fun downloadTo(urlStr: String, dest: File, generation: Int): Boolean {
	// Both timeouts are 30 seconds. Redirects are followed by HttpURLConnection itself, which does
	// not switch between http and https.
	var conn: HttpURLConnection? = null
	try {
		val url = URL(urlStr)
		conn = url.openConnection() as HttpURLConnection
		conn.setConnectTimeout(30000)
		conn.setReadTimeout(30000)
		conn.setInstanceFollowRedirects(true)
		conn.connect()

		val code = conn.getResponseCode()
		// Any status outside 200–299 counts as failure before any file is touched.
		if (code < 200 || code >= 300) return false

		// getContentLength returns -1 when the length is unknown. In that case no progress is
		// emitted until a caller reports 100 after completion.
		val total = conn.getContentLength()
		val parent = dest.getParentFile()
		if (parent != null && !parent.exists()) parent.mkdirs()
		// Deleting an existing file first prevents a leftover from an earlier run from passing the
		// final non-empty check.
		if (dest.exists()) dest.delete()

		val input = conn.getInputStream()
		val output = FileOutputStream(dest)
		try {
			val buffer = ByteArray(8192)
			var downloaded: Long = 0
			var read: Int
			while (true) {
				read = input.read(buffer)
				// The generation is checked on every chunk. On a mismatch the loop stops early and
				// the partial file can still return true, but each caller rechecks the generation
				// and drops the result.
				if (read == -1 || generation != downloadGeneration) break

				output.write(buffer, 0, read)
				downloaded += read
				if (total > 0) {
					// For example, 5,000,000 of 10,000,000 bytes gives 50. Values are capped at
					// 99, so 100 comes only from callers after a successful download.
					var percent = (downloaded * 100.0 / total).toInt()
					if (percent > 99) percent = 99
					updateProgressUi(percent)
				}
			}
			output.flush()
		} finally {
			output.close()
			input.close()
		}
		// Success means only that a non-empty file exists. APK validity is checked separately by
		// the caller.
		return dest.exists() && dest.length() > 0
	} catch (e: Throwable) {
		return false
	} finally {
		conn?.disconnect()
	}
}

/**
 * 安装 apk: 先校验安装包, 无效则清除缓存并提示重新下载;
 * 有效则拉起系统安装, 安装成功后关闭弹窗。
 */
fun installApk(file: File) {
	// Validation also runs for cached files, so a corrupted cached APK is reported and the button
	// offers a new download.
	if (!AlexUpgradeInstaller.isValidApk(file.getAbsolutePath())) {
		AlexUpgradeInstaller.clearCachedApk(true)
		emitStatus("failed", "安装包校验失败，请重新下载")
		resetToButtons("重新下载")
		return
	}
	// The installer's status selects the button text. "submitted" keeps the progress UI; pending,
	// cancelled and permissionRequired show 立即安装; invalid shows 重新下载; any other status shows 重新安装.
	AlexUpgradeInstaller.install(file.getAbsolutePath(), fun(status: String, message: String) {
		if (status == "success") {
			emitStatus("installed", "")
			dismissDialog()
			return
		}
		if (status == "pending") {
			emitStatus("installing", message)
			resetToButtons("立即安装")
			return
		}
		if (status == "submitted") {
			updateProgressStatus("正在拉起系统安装界面…")
			emitStatus("installing", message)
			return
		}
		if (status == "cancelled") {
			emitStatus("failed", message)
			resetToButtons("立即安装")
			return
		}
		if (status == "permissionRequired") {
			emitStatus("failed", "请先允许安装未知应用，授权后点「立即安装」重试")
			resetToButtons("立即安装")
			return
		}
		if (status == "invalid") {
			emitStatus("failed", message)
			resetToButtons("重新下载")
			return
		}
		emitStatus("failed", if (message == "") "系统安装失败" else message)
		resetToButtons("重新安装")
	})
}

/**
 * The installer is disposed synchronously. View cleanup and the downloading reset happen later, on
 * the main dispatcher.
 */
fun dismissDialog() {
	AlexUpgradeInstaller.dispose()
	UTSAndroid.getDispatcher("main").async({ _ ->
		try {
			dialog?.dismiss()
		} catch (e: Throwable) { }
		dialog = null
		progressWrap = null
		progressFill = null
		progressSpacer = null
		percentLabel = null
		statusLabel = null
		actionButton = null
		buttonRow = null
		downloading = false
	})
}

/**
 * 显示弹窗。
 */
fun showUpgrade(options: UpgradeOptions, callback: (eventJson: String) -> Unit) {
	// Incrementing the generation makes any running download stop writing and drop its result. The
	// previous installer is disposed before the new state is stored.
	AlexUpgradeInstaller.dispose()
	currentCallback = callback
	currentOptions = options
	lastEmittedPercent = -1
	downloading = false
	downloadGeneration++

	UTSAndroid.getDispatcher("main").async({ _ ->
		try {
			// The old dialog is dismissed in the same main-thread block, before the replacement is
			// created, so only one dialog is ever shown.
			dialog?.dismiss()
		} catch (e: Throwable) { }

		val activity = UTSAndroid.getUniActivity()!!
		val newDialog = UpgradeDialog(activity, options)
		dialog = newDialog
		newDialog.show()
	})
}

/**
 * 取消关闭
 */
fun dismissUpgrade() {
	// "closed" is emitted before dismissal, while the callback is still set.
	emitStatus("closed", "")
	dismissDialog()
}

/**
 * JS 入口
 */
fun showUpgradeByJs(options: UpgradeOptionsJSONObject, callback: UTSCallback) {
	val opts = UpgradeOptions(
		options.versionType, options.force, options.version, options.title, options.headerImage, options.features,
		options.content, options.apkUrl, options.jump, options.jumpUrl, options.wgtUrl, options.wgtSavePath,
		options.wgtInstallPath, options.confirmText, options.cancelText)
	// A missing fnJS is filled with a wrapper that forwards to callback.invoke, so showUpgrade
	// always receives a Kotlin function.
	if (callback.fnJS == null) {
		callback.fnJS = fun(json: String) {
			callback.invoke(json)
		}
	}
	@Suppress("UNCHECKED_CAST")
	showUpgrade(opts, callback.fnJS as (eventJson: String) -> Unit)
}

/**
 * JS 入口
 */
fun dismissUpgradeByJs() {
	dismissUpgrade()
}
