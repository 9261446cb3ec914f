// Stand-in for the live push SDK's push mode (see ../pusher/AlivcLivePusher.kt).
package com.alivc.live.annotations

enum class AlivcLiveMode { AlivcLiveBasicMode, AlivcLiveInteractiveMode }
