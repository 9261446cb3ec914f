package uts.sdk.modules.alexAppUpgrade

import io.dcloud.uts.UTSObject

/**
 * One line of the dialog's feature list: an icon path, a title and a description.
 */
open class UpgradeFeature (
    var icon: String? = null,
    var title: String? = null,
    var desc: String? = null,
) : UTSObject()
