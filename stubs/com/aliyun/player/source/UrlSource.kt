// Stand-in for the AliPlayer SDK's URL source (see ../AliPlayer.kt).
package com.aliyun.player.source

class UrlSource {
    var uri: String? = null
}
