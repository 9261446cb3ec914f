package uts.sdk.modules.alexAppUpgrade

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

/**
 * UpgradeOptions as JS hands it over: versionType is required, force defaults to false, the rest
 * stay null until set.
 */
open class UpgradeOptionsJSONObject : UTSJSONObject() {
    lateinit var versionType: Number
    var force: Boolean = false
    var version: String? = null
    var title: String? = null
    var headerImage: String? = null
    var features: UTSArray<UpgradeFeature>? = null
    var content: String? = null
    var apkUrl: String? = null
    var jump: Boolean? = null
    var jumpUrl: String? = null
    var wgtUrl: String? = null
    var wgtSavePath: String? = null
    var wgtInstallPath: String? = null
    var confirmText: String? = null
    var cancelText: String? = null
}
