/*
 * Holds the settings for one app-upgrade request as a UTS object; versionType must be supplied,
 * force defaults to false, and every other field may stay null.
 */
package uts.sdk.modules.alexAppUpgrade

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class UpgradeOptions (
    @JsonNotNull
    var versionType: Number,
    @JsonNotNull
    var force: Boolean = false,
    var version: String? = null,
    var title: String? = null,
    var headerImage: String? = null,
    var features: UTSArray<UpgradeFeature>? = null,
    var content: String? = null,
    var apkUrl: String? = null,
    var jump: Boolean? = null,
    var jumpUrl: String? = null,
    var wgtUrl: String? = null,
    var wgtSavePath: String? = null,
    var wgtInstallPath: String? = null,
    var confirmText: String? = null,
    var cancelText: String? = null,
) : UTSObject()
